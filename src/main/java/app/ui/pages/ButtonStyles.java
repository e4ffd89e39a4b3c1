/*
 * Enables or disables a button row, together with its children down to a set depth, and dims it
 * when it is disabled.
 */
package app.ui.pages;

import android.view.View;
import android.view.ViewGroup;

/**
 * Enabled look of a button row: a disabled row is dimmed and, with its children down to the
 * given depth, takes no input.
 */
public final class ButtonStyles {
    private ButtonStyles() {
    }

    public static void setButtonEnabled(View button, boolean enabled, int depth) {
        // A disabled button is drawn at half opacity.
        button.setAlpha(enabled ? 1.0f : 0.5f);
        setEnabled(button, enabled, depth);
    }

    /**
     * Depth counts levels below the given view. At 0 only the view changes; at 1 its direct
     * children change too, but not their children.
     */
    public static void setEnabled(View view, boolean enabled, int depth) {
        view.setEnabled(enabled);
        if (depth > 0 && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled, depth - 1);
            }
        }
    }
}
