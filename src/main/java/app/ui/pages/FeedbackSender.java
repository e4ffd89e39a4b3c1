/*
 * Packs the feedback form's email, text and diagnostics flag into a Runnable that calls
 * postFeedback.
 */
package app.ui.pages;

/**
 * Sends the feedback off the UI thread, without network details.
 */
public final class FeedbackSender implements Runnable {
    public final FeedbackFragment page;
    public final String email;
    public final String text;
    public final boolean diagnostics;

    public FeedbackSender(FeedbackFragment page, String email, String text, boolean diagnostics) {
        this.page = page;
        this.email = email;
        this.text = text;
        this.diagnostics = diagnostics;
    }

    @Override
    public final void run() {
        // The data argument is the slot that DiagnosticsRequestListener fills with collected JSON.
        // Here it is null, so no diagnostics data goes with the post, although the flag is still
        // passed.
        this.page.postFeedback(this.email, this.text, this.diagnostics, null);
    }
}
