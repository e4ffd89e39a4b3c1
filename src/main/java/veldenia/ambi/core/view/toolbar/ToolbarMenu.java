/*
 * Horizontal menu built at runtime from ToolbarMenuItem entries. addItem wraps an item's optional
 * title and icon in a container that carries the item's id and tag, tints both by the item's
 * enabled state and attaches a click handler only to enabled items. Clicks pass through
 * ItemClickHandler to one listener, read at click time, so it may be set after items are added.
 * onMeasure spreads leftover width evenly over the children when they fit.
 */
package veldenia.ambi.core.view.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import veldenia.ambi.R;

import androidx.appcompat.widget.AppCompatTextView;

import app.common.ToolbarStyleable;
import app.common.ui.views.toolbar.ToolbarMenuItem;
import app.util.UiUtils;

public class ToolbarMenu extends LinearLayout {

    /**
     * Read from the first attribute of ToolbarStyleable.toolbarMenu; it is only compared with
     * Gravity.END to decide which side of the title the icon goes on.
     */
    public int gravity = Gravity.START; // Start-aligned by default.
    public OnItemClickListener itemClickListener;

    public ToolbarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The recycle in finally runs even if reading the attribute throws.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, ToolbarStyleable.toolbarMenu, 0, 0);
        try {
            gravity = attributes.getInteger(0, Gravity.START);
        } finally {
            attributes.recycle();
        }
    }

    public void addItem(ToolbarMenuItem item) {
        Context context = getContext();
        LinearLayout itemContainer = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        itemContainer.setLayoutParams(lp);
        itemContainer.setGravity(item.alignment.gravity);
        itemContainer.setId(item.id);
        itemContainer.setTag(item.tag);
        // Holds a color resource id, not a color; it is resolved through getColor for both the
        // text and the icon.
        int color = item.enabled ? R.color.navenabled : R.color.navdisabled;

        if (!TextUtils.isEmpty(item.title)) {
            TextView title = new AppCompatTextView(context, null);
            title.setLayoutParams(
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            title.setTextColor(getResources().getColor(color));
            title.setTextSize(18f);
            title.setText(item.title);
            itemContainer.addView(title);
        }

        if (item.icon().isPresent()) {
            // Converts the 18dp icon bounds and 4dp padding to pixels for the display density.
            int iconSize = UiUtils.dpToPx(context, 18f);
            int iconPadding = UiUtils.dpToPx(context, 4f);

            AppCompatImageView icon = new AppCompatImageView(context, null);
            icon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            Drawable iconDrawable = item.icon().get();
            iconDrawable.setBounds(0, 0, iconSize, iconSize);
            // mutate keeps the tint off other users of the drawable; a multiply of 0 plus an added
            // color turns every pixel that color while keeping its alpha.
            iconDrawable.mutate().setColorFilter(new LightingColorFilter(0, getResources().getColor(color)));
            icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            icon.setImageDrawable(iconDrawable);
            // End-aligned menus put the icon after the title, others before it.
            itemContainer.addView(icon, gravity == Gravity.END ? -1 : 0);
        }

        // Disabled items get no click listener, so the menu listener never hears about them.
        if (item.enabled) {
            itemContainer.setOnClickListener(new ItemClickHandler());
        }
        // Passing true for preventRequestLayout means adding an item does not by itself request a
        // new layout pass.
        addViewInLayout(itemContainer, -1, itemContainer.getLayoutParams(), true);
    }

    /**
     * Sums the measured width plus horizontal margins of each non-GONE child, then adds this
     * view's own horizontal padding; it is only meaningful after super.onMeasure has measured the
     * children.
     */
    private int getChildViewWidth() {
        int childCount = getChildCount();

        int width = 0;
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView == null || childView.getVisibility() == View.GONE) {
                continue;
            }
            LayoutParams childLayoutParams = (LayoutParams)childView.getLayoutParams();
            width += childView.getMeasuredWidth() + childLayoutParams.leftMargin + childLayoutParams.rightMargin;
        }

        return width + getPaddingLeft() + getPaddingRight();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxWidth = getMeasuredWidth();
        int childViewWidth = getChildViewWidth();

        if (childViewWidth > maxWidth) {
            // This layout cannot wrap contents so we give up the justification
            // when the parent's width is less than child views'.
            return;
        }
        int childCount = getChildCount();
        if (childCount <= 1) {
            return; // No need to justify children when count <= 1.
        }

        // Example: a 300px menu whose children total 240px with 3 children leaves 60px, so
        // marginWidth is 20 and each child is remeasured 20px wider.
        int extraMarginWidth = maxWidth - childViewWidth;
        // Divide
        int marginWidth = Math.round((float) extraMarginWidth / childCount);

        // Widen the children by their share of the extra width.
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView == null || childView.getVisibility() == View.GONE) {
                continue;
            }

            // Create a MeasureSpec that can accommodate the new width.
            int newWidth = childView.getMeasuredWidth() + marginWidth;
            int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
            int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(childView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            // EXACTLY specs pin each child to its widened width and keep its measured height.
            childView.measure(widthMeasureSpec2, heightMeasureSpec2);
        }
    }

    public final OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {

        void onItemClick(View view, int id);

    }

    /**
     * Forwards the clicked container and its id, which addItem set from item.id; with no listener
     * set, the click is ignored.
     */
    public class ItemClickHandler implements OnClickListener {

        @Override
        public void onClick(View v) {
            OnItemClickListener listener = itemClickListener;
            if (listener != null) {
                listener.onItemClick(v, v.getId());
            }
        }
    }
}
