/*
 * Reports progress in collecting feedback info to a FeedbackFragment and, once the info object
 * exists, sends the feedback. All inputs are fixed at construction. Each run updates the progress
 * text first and then posts only when info is present.
 */
package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.Objects;

import org.json.JSONObject;

import app.util.UiUtils;

public final class RetrieveInfoTask implements Runnable {
    public final FeedbackFragment fragment;
    /**
     * A fraction from 0 to 1; run shows it as a whole percent, e.g. 0.456 becomes 45 after
     * truncation.
     */
    public final float progress;
    public final JSONObject info;
    public final String subject;
    public final String message;
    public final boolean extended;

    public RetrieveInfoTask(FeedbackFragment feedbackFragment, float progress, JSONObject info, String subject, String message, boolean extended) {
        this.fragment = feedbackFragment;
        this.progress = progress;
        this.info = info;
        this.subject = subject;
        this.message = message;
        this.extended = extended;
    }

    @Override
    public final void run() {
        FeedbackFragment feedbackFragment = this.fragment;
        float progress = this.progress;
        JSONObject info = this.info;
        String subject = this.subject;
        String message = this.message;
        boolean extended = this.extended;
        // Fails at once with NullPointerException if no fragment was supplied.
        Objects.requireNonNull(feedbackFragment);
        feedbackFragment.showSendingProgress(UiUtils.formatString(Casa.instance, R.string.feedback_retrievingInfo, (int) (progress * 100.0f)));
        // A null info object means collection is still running, so only the progress text changes.
        if (info != null) {
            feedbackFragment.postFeedback(subject, message, extended, info);
        }
    }
}
