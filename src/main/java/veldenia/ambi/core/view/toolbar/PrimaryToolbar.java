/*
 * Toolbar view that inflates its layout into itself and binds a Toolbar, a title view and a left
 * and a right ToolbarMenu. One click listener is shared by both menus, and the background and
 * title pass straight to the bound views. populateMenu fills any given menu from a list of items.
 */
package veldenia.ambi.core.view.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.R;
import app.util.FontFitTextView;

import app.common.ui.views.toolbar.ToolbarMenuItem;

public class PrimaryToolbar extends FrameLayout {
    @BindView(R.id.toolbar) public Toolbar toolbar;
    @BindView(R.id.toolbarTitle) public FontFitTextView toolbarTitle;
    @BindView(R.id.menuLeft) public ToolbarMenu toolbarLeftMenu;
    @BindView(R.id.menuRight) public ToolbarMenu toolbarRightMenu;


    public PrimaryToolbar(Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflating with attachToRoot true makes this view the parent; binding must follow so the four
     * fields are set before any setter runs.
     */
    public final void init(Context context) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_toolbar_primary, this, true);
        ButterKnife.bind(this, view);
    }

    public void setOnItemClickListener(ToolbarMenu.OnItemClickListener listener) {
        toolbarLeftMenu.setOnItemClickListener(listener);
        toolbarRightMenu.setOnItemClickListener(listener);
    }

    public void setToolbarBackground(Drawable background) {
        toolbar.setBackground(background);
    }

    public void setToolbarTitle(CharSequence title) {
        // A null or empty title leaves the previous text showing instead of clearing it.
        if (!TextUtils.isEmpty(title)) {
            toolbarTitle.setText(title);
        }
    }

    /**
     * Removes every existing view, then adds only the visible items in iteration order; an empty
     * collection leaves the menu empty.
     */
    public static void populateMenu(
            ToolbarMenu menu, Iterable<ToolbarMenuItem> itemCollection) {
        menu.removeAllViews();
        for (ToolbarMenuItem item : itemCollection) {
            if (item.isVisible()) {
                menu.addItem(item);
            }
        }
    }
}
