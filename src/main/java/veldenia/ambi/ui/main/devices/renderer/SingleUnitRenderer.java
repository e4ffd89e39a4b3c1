/*
 * Renders a child unit into the unit_item layout; a touch listener goes on the rounded image only
 * when the item has a callback.
 */
package veldenia.ambi.ui.main.devices.renderer;

import butterknife.BindView;

import veldenia.ambi.R;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core.feature.devices.units.items.ChildUnitItem;
import app.core.feature.devices.units.touch.UnitTouchListener;

import dagger.android.AndroidInjector;

public class SingleUnitRenderer extends UnitRenderer {

    @BindView(R.id.unit_image) public RoundedImageView unitImage;

    @Override
    public void render(Object unit) {
        // Only a ChildUnitItem is accepted here; any other type fails at this cast.
        ChildUnitItem item = (ChildUnitItem) unit;
        // Without a callback the image gets no touch listener.
        if (item.callback != null) {
            unitImage.setOnTouchListener(new UnitTouchListener(this, item.callback));
        }
    }

    @Override
    public void inject(AndroidInjector visitor) {
        visitor.inject(this);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.unit_item;
    }
}
