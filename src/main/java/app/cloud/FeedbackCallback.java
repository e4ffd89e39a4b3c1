/*
 * A single boolean callback; the request classes here go on only on true.
 */
package app.cloud;

/**
 * A yes/no answer: whether the internet is there (CloudConnector.requireNetwork) or a sync went
 * through.
 */
public interface FeedbackCallback {
    void onFeedback(boolean ok);
}
