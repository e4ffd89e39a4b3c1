package veldenia.ambi.ui.main.devices.renderer;

import butterknife.BindView;

import veldenia.ambi.R;
import veldenia.ambi.core.view.roundedimage.RoundedImageView;

import app.core.ui.main.devices.items.ChildUnitItem;
import app.core.ui.main.devices.touch.UnitTouchListener;

import j.a.a;

public class SingleUnitRenderer extends UnitRenderer {

    @BindView(R.id.unit_image) public RoundedImageView unitImage;

    @Override
    public void bindItem(Object unit) {
        ChildUnitItem item = (ChildUnitItem) unit;
        // Items built without a listener leave the image's touch handling as it was. Only items
        // that carry one get a UnitTouchListener.
        if (item.listener != null) {
            unitImage.setOnTouchListener(new UnitTouchListener(this, item.listener));
        }
    }

    @Override
    public void accept(a visitor) {
        visitor.a(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.unit_item;
    }
}
