/*
 * A one-entry attribute list used to obtain the menu gravity from a layout.
 */
package app.common;

/**
 * Attributes ToolbarMenu reads from its layout: index 0 is the menu gravity.
 */
public final class ToolbarStyleable {
    public static final int[] toolbarMenu = {android.R.attr.gravity};
}
