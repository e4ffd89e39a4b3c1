/*
 * Gives list rows one interface whose default methods forward down chains to a null or zero end.
 * An implementor overrides only the link it actually has.
 */
package app.model;

import android.graphics.Bitmap;

/**
 * An item shown in a list: a name, an icon, a detail line, a colour and an identifier line.
 * Implementors override what they show; the chained defaults make a detail given under any of
 * its names (subtitle, title, label, extra text) and an icon given as icon or icon bitmap reach
 * getDescription and getBitmap.
 */
public interface Displayable {
    String name();

    default Bitmap getBitmap() {
        return getIcon();
    }

    default Bitmap getIcon() {
        return getIconBitmap();
    }

    default Bitmap getIconBitmap() {
        return null;
    }

    default String getDescription() {
        // Overriding a link in the middle answers for it and for every link above it. An item that
        // overrides getTitle also answers getSubtitle and getDescription, while getLabel still
        // falls through to getExtraText.
        return getSubtitle();
    }

    default String getSubtitle() {
        return getTitle();
    }

    default String getTitle() {
        return getLabel();
    }

    default String getLabel() {
        return getExtraText();
    }

    default String getExtraText() {
        return null;
    }

    default int getColor() {
        return getOpaqueColor();
    }

    default int getOpaqueColor() {
        return 0;
    }

    default String getIdentifier() {
        return null;
    }

    /**
     * Indent level in a tree list.
     */
    default int getDepth() {
        return 0;
    }
}
