/*
 * Posted work that attaches the help view to its container.
 */
package app.core.pages;

import android.view.View;
import android.view.ViewGroup;

/**
 * Puts a new help icon into its page container once the container is laid out.
 */
public final class HelpLayoutListener implements Runnable {
    public final ViewGroup container;
    public final View help;

    public HelpLayoutListener(ViewGroup container, View help) {
        this.container = container;
        this.help = help;
    }

    @Override
    public void run() {
        // Skips addView when the view already has a parent, since adding a view twice throws.
        // bringToFront runs either way.
        if (help.getParent() == null) {
            container.addView(help);
        }
        help.bringToFront();
    }
}
