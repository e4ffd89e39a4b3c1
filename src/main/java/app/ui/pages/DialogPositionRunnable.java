/*
 * Defers a HelpDialogFragment2's arrow placement to a Runnable. The dialog's anchor fragment gets
 * the dialog's content view, anchor view and anchor rectangle through positionArrow.
 */
package app.ui.pages;

import android.view.ViewGroup;

/**
 * Places a popup's help dialog content at its anchor: the content is padded to the popup's
 * rectangle next to the anchor view, with the arrow pointing at it.
 */
public final class DialogPositionRunnable implements Runnable {
    public final HelpDialogFragment2 dialog;

    public DialogPositionRunnable(HelpDialogFragment2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // contentView is cast to ViewGroup, so it must be one by the time this runs.
        dialog.anchorFragment.positionArrow((ViewGroup) dialog.contentView, dialog.anchorView, dialog.anchorRect);
    }
}
