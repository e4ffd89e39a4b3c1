/*
 * Adds a view to the activity's android.R.id.content frame at full width and wrapped height, or
 * removes it again. Showing takes the view from any other parent, brings it to the front, and
 * either starts the ObjectAnimator kept in its tag or sets full opacity. Hiding cancels that
 * animator, sets alpha to 0 and detaches the view.
 */
package app.ui.pages;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;

import veldenia.ambi.ui.Casa;

/**
 * Puts a feedback view (such as the sync indicator) over the activity's content and takes it
 * away again, fading in with the animator the view carries as its tag.
 */
public class FeedbackPresenter {
    public final Casa activity;

    public FeedbackPresenter(Casa activity) {
        this.activity = activity;
    }

    /**
     * Must run on the UI thread.
     */
    public void showView(View view, boolean on, boolean animate) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (on) {
            // A view already in the content frame is not added again, so repeated calls only bring
            // it to the front and fade it in.
            if (view.getParent() != content) {
                if (view.getParent() != null) {
                    ((ViewManager) view.getParent()).removeView(view);
                }
                // When the activity has no content frame, a view taken from another parent stays
                // detached.
                if (content == null) {
                    return;
                }
                content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.bringToFront();
            // Without animation, or without an animator in the tag, the view appears at once at
            // alpha 1.
            if (animate && view.getTag() instanceof ObjectAnimator) {
                ((ObjectAnimator) view.getTag()).start();
            } else {
                view.setAlpha(1.0f);
            }
        } else {
            if (view.getTag() instanceof ObjectAnimator) {
                ((ObjectAnimator) view.getTag()).cancel();
            }
            // cancel leaves alpha wherever the animation stopped, so it is set to 0 explicitly.
            view.setAlpha(0.0f);
            if (view.getParent() != null) {
                ((ViewManager) view.getParent()).removeView(view);
            }
        }
    }
}
