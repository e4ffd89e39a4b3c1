/*
 * Decides per row, from the row's view type, whether it gets a divider. getItemOffsets reserves
 * space after the row and onDraw paints the divider into it; both go through hasDivider so they
 * stay in step.
 */
package app.core.widget.recycler.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Draws the theme's list divider after each row (below it when vertical, right of it when
 * horizontal), except after rows of the hidden view types.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Any other orientation value is treated as horizontal.
     */
    public static final int VERTICAL = 1;

    public final Drawable divider;
    public final int orientation;
    public final List<Integer> hiddenViewTypes;

    public DividerDecoration(Context context, int orientation, List<Integer> hiddenViewTypes) {
        // Read from the context's theme; the TypedArray is recycled right after, as the platform
        // expects.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
        this.hiddenViewTypes = hiddenViewTypes;
    }

    public boolean hasDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        // A theme without a list divider gives null, and then no row gets one.
        return divider != null && !hiddenViewTypes.contains(holder.getItemViewType());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            // Rows without a divider reserve no space.
            outRect.setEmpty();
        } else if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            if (orientation == VERTICAL) {
                // Adding the translation keeps the divider with the row while it is animated or
                // dragged: bottom 200 and translationY 10.4 put the top at 210.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                // Spans the list's width inside its side padding, and is as tall as the divider's
                // intrinsic height.
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }
}
