/*
 * Base for indicator classes, where fade is the single place that shows or hides an indicator
 * view, recording lastShown on each show. A view may carry an ObjectAnimator as its tag: showing
 * starts it, hiding cancels it, and without one the alpha is set directly. Views are attached to
 * the current page container on their first show. They are never removed here, only made
 * transparent.
 */
package app.ui.pages;

import android.animation.ObjectAnimator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import veldenia.ambi.ui.Casa;

/**
 * Shows and hides status indicator views, fading them in with the animator each view carries as
 * its tag. A view shown for the first time goes to the bottom of the page container.
 */
public class IndicatorBase {
    public final Casa activity;
    /**
     * When an indicator was last shown, in ms; 0 before the first time.
     */
    public long lastShown;

    public IndicatorBase(Casa activity) {
        this.activity = activity;
    }

    /**
     * The activity's content view when content is set, otherwise the container of the current
     * page (see PopupFragment.findContainer).
     */
    public ViewGroup findContainer(boolean content) {
        // The page container can be null, which fade checks for.
        return content ? (ViewGroup) activity.findViewById(android.R.id.content) : PopupFragment.findContainer(activity);
    }

    /**
     * Must run on the UI thread. immediate skips the fade-in.
     */
    public void fade(View view, boolean show, boolean immediate) {
        if (show) {
            this.lastShown = System.currentTimeMillis();
            if (view.getParent() == null) {
                ViewGroup container = findContainer(false);
                // When no container is found the view stays unattached, its alpha still changes,
                // and the next show tries to attach it again.
                if (container != null) {
                    container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                }
            }
            // bringToFront keeps the indicator above views added to the container after it.
            view.bringToFront();
            // An immediate show, or a view without an animator tag, is set to full opacity at
            // once.
            if (!immediate && view.getTag() instanceof ObjectAnimator) {
                ((ObjectAnimator) view.getTag()).start();
            } else {
                view.setAlpha(1.0f);
            }
        } else {
            // Cancelling before setting alpha 0 keeps a running fade-in from raising the alpha
            // again.
            if (view.getTag() instanceof ObjectAnimator) {
                ((ObjectAnimator) view.getTag()).cancel();
            }
            view.setAlpha(0.0f);
        }
    }
}
