/*
 * Dialog click handler that sends the feedback captured when the no-email warning was shown.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * Confirmed sending without an e-mail address; detailed diagnostics are then not requested.
 */
public final class SendWithoutEmailListener implements DialogInterface.OnClickListener {
    public final FeedbackFragment page;
    public final boolean diagnostics;
    public final String email;
    public final String message;

    public SendWithoutEmailListener(FeedbackFragment page, boolean diagnostics, String email, String message) {
        this.page = page;
        this.diagnostics = diagnostics;
        this.email = email;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The second argument is always false, whatever was chosen, while the diagnostics flag
        // passes through unchanged; the email and message are the values held since construction.
        this.page.sendFeedback(this.diagnostics, false, this.email, this.message);
    }
}
