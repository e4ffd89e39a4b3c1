/*
 * Dialog click handler shared by the yes and no buttons, which it tells apart by the button index.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * Both buttons of the resume-automation question: only "yes" resumes the automation.
 */
public final class ResumeConfirmListener implements DialogInterface.OnClickListener {
    public final UnitGridPage page;

    public ResumeConfirmListener(UnitGridPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any other button, negative or neutral, does nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            page.resumeAutomation();
        }
    }
}
