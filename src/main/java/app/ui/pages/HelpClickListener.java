/*
 * One click handler for two places, picked by the constructor. The overlay form keeps the dialog
 * and takes the UI from the dialog's activity; the icon form keeps the UI and the help and box
 * views. In the overlay form the dialog handles the click first, and then the about page opens. In
 * the icon form the page is read from the box's tag at click time, so it follows whichever page is
 * current.
 */
package app.ui.pages;

import android.view.View;

import veldenia.ambi.pages.UI;

/**
 * The help link of a help overlay (opens the app's help page), or the help icon over a page
 * (shows the help of the page stored in the icon box's tag).
 */
public final class HelpClickListener implements View.OnClickListener {
    public final HelpDialogFragment2 dialog;
    public final UI ui;
    public final View help;
    public final View box;

    public HelpClickListener(HelpDialogFragment2 dialog) {
        this.dialog = dialog;
        this.ui = dialog.activity.mainUi;
        this.help = null;
        this.box = null;
    }

    public HelpClickListener(UI ui, View help, View box) {
        this.dialog = null;
        this.ui = ui;
        this.help = help;
        this.box = box;
    }

    @Override
    public void onClick(View view) {
        if (dialog != null) {
            dialog.onClick(view);
            ui.openAbout();
            return;
        }
        // setCurrentPage keeps the tag on the page that shows the icon, or null.
        Object page = box.getTag();
        // A tag that is null or not a MenuListener means the page offers no help, and the click
        // does nothing.
        if (page instanceof MenuListener) {
            ((MenuListener) page).showHelp();
        }
    }
}
