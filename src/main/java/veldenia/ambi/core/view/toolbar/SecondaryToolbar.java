/*
 * Toolbar view that inflates its layout into itself with one Toolbar and one ToolbarMenu. setMenu
 * rebuilds that menu from items, and the click listener and background pass straight to the bound
 * views.
 */
package veldenia.ambi.core.view.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.R;

import app.common.ui.views.toolbar.ToolbarMenuItem;

public class SecondaryToolbar extends FrameLayout {
    @BindView(R.id.toolbar) public Toolbar toolbar;
    @BindView(R.id.secondaryToolbarMenu) public ToolbarMenu toolbarMenu;

    /**
     * Clears the menu and adds only visible items in order, so hidden items get no view and cannot
     * be clicked.
     */
    public void setMenu(Iterable<ToolbarMenuItem> itemCollection) {
        ToolbarMenu menu = toolbarMenu;
        menu.removeAllViews();
        for (ToolbarMenuItem item : itemCollection) {
            if (item.isVisible()) {
                menu.addItem(item);
            }
        }
    }

    public SecondaryToolbar(Context context) {
        super(context);
        init(context);
    }

    /**
     * Every setter depends on the fields that bind sets here, so init must run first; the
     * constructor calls it.
     */
    public final void init(Context context) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_toolbar_secondary, this, true);
        ButterKnife.bind(this, view);
    }

    public void setOnItemClickListener(ToolbarMenu.OnItemClickListener listener) {
        toolbarMenu.setOnItemClickListener(listener);
    }

    public void setToolbarBackground(Drawable background) {
        toolbar.setBackground(background);
    }
}
