/*
 * Copies resource values into a UnitRenderer: a tint colour, an item padding in pixels and a
 * column count, all read from the given context's resources.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;

import veldenia.ambi.R;

import androidx.core.content.ContextCompat;

public class UnitRenderer_ViewBinding implements Unbinder {

    @Deprecated
    public UnitRenderer_ViewBinding(UnitRenderer target, View source) {
        // Delegates with the view's context, so binding from a view gives the same values as
        // binding from that context.
        this(target, source.getContext());
    }

    public UnitRenderer_ViewBinding(UnitRenderer target, Context source) {
        Resources res = source.getResources();

        target.unitImageColor = ContextCompat.getColor(source, R.color.controlbuttontint);

        target.contentPadding = res.getDimensionPixelSize(R.dimen.padding_unit_item);
        target.columnCount = res.getInteger(R.integer.number_of_unit_columns);
    }

    /**
     * Only plain values were copied and no views are held, so there is nothing to clear.
     */
    @Override
    public void unbind() {
    }
}
