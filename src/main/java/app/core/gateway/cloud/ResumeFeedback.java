/*
 * A shared, stateless feedback callback that reloads the domain's init data when the connection
 * check succeeded.
 */
package app.core.gateway.cloud;

import veldenia.ambi.ui.Casa;

import app.cloud.FeedbackCallback;

/**
 * The app came to the front: with internet the server's init data is fetched again.
 */
public final class ResumeFeedback implements FeedbackCallback {
    public static final ResumeFeedback INSTANCE = new ResumeFeedback();

    @Override
    public void onFeedback(boolean ok) {
        // Nothing happens without a Casa instance.
        if (ok && Casa.instance != null) {
            Casa.instance.domain.loadInit(null);
        }
    }
}
