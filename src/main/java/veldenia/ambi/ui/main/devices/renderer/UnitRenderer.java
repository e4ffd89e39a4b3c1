/*
 * Base renderer for unit tiles that pads each new holder and sizes it as a square one column wide,
 * taken from the parent's inner width. Subclasses inherit getSpanCount and getChildUnitPadding,
 * which read the bound fields.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ui.list.adapter.renderer.BaseRenderer;

/**
 * Base of the unit tiles: each tile is a square, one grid column wide, padded by the child unit
 * padding. The colour, padding and column count are bound by UnitRenderer_ViewBinding.
 */
public abstract class UnitRenderer extends BaseRenderer {
    public int unitImageColor;
    public int contentPadding;
    public int columnCount;

    public int getSpanCount() {
        return columnCount;
    }

    public int getChildUnitPadding() {
        return contentPadding;
    }

    @Override
    public void onViewHolderCreated(RecyclerView.ViewHolder holder) {
        super.onViewHolderCreated(holder);
        int padding = getChildUnitPadding();
        holder.itemView.setPadding(padding, padding, padding, padding);
        // Before the grid is measured the tile keeps its own height.
        int size = (parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) / getSpanCount();
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        params.height = size > 0 ? size : ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.itemView.setLayoutParams(params);
    }
}
