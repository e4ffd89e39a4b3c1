/*
 * Bundles the toolbar contents a page supplies as a set of final references. The lists are kept as
 * given, so later changes the caller makes to them show through.
 */
package app.core.ui.toolbar;

import android.graphics.drawable.Drawable;

import java.util.List;

import app.common.ui.views.toolbar.ToolbarMenuItem;
import veldenia.ambi.core.view.toolbar.ToolbarMenu;

/**
 * What a page shows in its primary toolbar: background, title, left and right menu items and the
 * listener their clicks go to.
 */
public class ToolbarData {
    public final Drawable background;
    public final String title;
    /**
     * One listener handles clicks on the items of both menus.
     */
    public final ToolbarMenu.OnItemClickListener itemClickListener;
    public final List<ToolbarMenuItem> leftMenuItems;
    public final List<ToolbarMenuItem> rightMenuItems;

    public ToolbarData(Drawable background, String title, ToolbarMenu.OnItemClickListener itemClickListener,
            List<ToolbarMenuItem> leftMenuItems, List<ToolbarMenuItem> rightMenuItems) {
        this.background = background;
        this.title = title;
        this.itemClickListener = itemClickListener;
        this.leftMenuItems = leftMenuItems;
        this.rightMenuItems = rightMenuItems;
    }
}
