/*
 * Holds the values of one toolbar entry. The id, title, icon, tag and enabled flag are fixed when
 * the item is built, while alignment and visibility stay public and can change afterwards.
 */
package app.common.ui.views.toolbar;

import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.google.common.base.Optional;

/**
 * One toolbar menu entry: a title and/or an icon, reported to the menu's listener by its id.
 */
public class ToolbarMenuItem {
    public final int id;
    public final String title;
    public final Drawable iconDrawable;
    public final String tag;
    public final boolean enabled;
    public Alignment alignment = Alignment.CENTER;
    public boolean visible = true;

    /**
     * Builds an item that is always enabled.
     */
    public ToolbarMenuItem(int id, String title, Drawable icon, String tag) {
        this(id, title, icon, tag, true);
    }

    public ToolbarMenuItem(int id, String title, Drawable icon, String tag, boolean enabled) {
        this.id = id;
        this.title = title;
        this.iconDrawable = icon;
        this.tag = tag;
        this.enabled = enabled;
    }

    /**
     * Wraps the nullable icon, so callers test whether it is present instead of checking for null.
     */
    public Optional<Drawable> icon() {
        return Optional.fromNullable(iconDrawable);
    }

    public boolean isVisible() {
        return visible;
    }

    public enum Alignment {
        /**
         * Each constant carries the matching Gravity flag for layout, so START gives
         * Gravity.START.
         */
        START(Gravity.START), CENTER(Gravity.CENTER), END(Gravity.END);

        public final int gravity;

        Alignment(int gravity) {
            this.gravity = gravity;
        }
    }
}
