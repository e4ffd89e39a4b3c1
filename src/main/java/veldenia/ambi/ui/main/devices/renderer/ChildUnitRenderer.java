/*
 * Renders one child tile inside a group grid, with the unit_child_item layout and a fixed span
 * count of three. Its padding dimension is exposed through getChildUnitPadding, and inject passes
 * it to Dagger.
 */
package veldenia.ambi.ui.main.devices.renderer;

import butterknife.BindDimen;

import veldenia.ambi.R;

import app.core.feature.devices.units.items.ChildUnitItem;

import dagger.android.AndroidInjector;

public class ChildUnitRenderer extends UnitRenderer {
    /**
     * Pixel size of padding_child_unit_item; ChildUnitRenderer_ViewBinding also assigns it
     * directly.
     */
    @BindDimen(R.dimen.padding_child_unit_item)
    public int childUnitPadding;

    @Override
    public int getLayoutRes() {
        return R.layout.unit_child_item;
    }

    @Override
    public void render(Object item) {
        ChildUnitItem childUnitItem = (ChildUnitItem) item;
    }

    @Override
    public void inject(AndroidInjector visitor) {
        visitor.inject(this);
    }


    @Override
    public int getSpanCount() {
        return 3;
    }

    @Override
    public int getChildUnitPadding() {
        return this.childUnitPadding;
    }
}
