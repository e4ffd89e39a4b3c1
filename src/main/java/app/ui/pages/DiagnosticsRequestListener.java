/*
 * Follows a RequestTask and keeps the feedback form's progress text current. It carries the email,
 * the text and the diagnostics flag, so that when the task delivers its JSON, postFeedback gets
 * all of them together with that data.
 */
package app.ui.pages;

import org.json.JSONObject;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.RequestTask;
import app.util.UiUtils;

/**
 * Follows the collection of the network's diagnostics: the progress is shown, and once the data is
 * in, the feedback is sent with it.
 */
public final class DiagnosticsRequestListener implements RequestTask.Listener {
    public final FeedbackFragment page;
    public final String email;
    public final String text;
    public final boolean diagnostics;

    public DiagnosticsRequestListener(FeedbackFragment page, String email, String text, boolean diagnostics) {
        this.page = page;
        this.email = email;
        this.text = text;
        this.diagnostics = diagnostics;
    }

    @Override
    public final void onProgress(int percent) {
        // The percent is filled into the feedback_retrievingInfo string, so a report of 40 shows
        // that text with 40 in it.
        this.page.showSendingProgress(UiUtils.formatString(Casa.instance, R.string.feedback_retrievingInfo, percent));
    }

    @Override
    public final void onDone(JSONObject data) {
        // The label changes to sending before postFeedback is called, so it is visible while the
        // post runs.
        this.page.showSendingProgress(UiUtils.getString(Casa.instance, R.string.feedback_sending));
        this.page.postFeedback(this.email, this.text, this.diagnostics, data);
    }
}
