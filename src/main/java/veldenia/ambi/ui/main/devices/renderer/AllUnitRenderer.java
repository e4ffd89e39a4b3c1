/*
 * Draws the all-units tile. render takes an AllUnitItem, attaches a UnitTouchListener when the
 * item carries a callback, and shows a decoded bitmap recolored with the inherited unitImageColor
 * through a lighting filter, with no border. inject passes this renderer to a Dagger
 * AndroidInjector.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;

import butterknife.BindView;

import dagger.android.AndroidInjector;

import veldenia.ambi.R;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core.feature.devices.units.items.AllUnitItem;
import app.core.feature.devices.units.items.UnitItemData;
import app.core.feature.devices.units.touch.UnitTouchListener;

public class AllUnitRenderer extends UnitRenderer {
    @BindView(R.id.unit_image)
    public RoundedImageView unitImage;

    @Override
    public int getLayoutRes() {
        return R.layout.unit_item;
    }

    @Override
    public void render(Object item) {
        AllUnitItem allUnitItem = (AllUnitItem) item;
        UnitItemData.Callback routeData = allUnitItem.callback;

        // When the item has no callback, this call attaches no touch listener.
        if (routeData != null) {
            this.unitImage.setOnTouchListener(new UnitTouchListener(this, routeData));
        }

        Resources resources = getContext().getResources();

        Bitmap bmpolder = BitmapFactory.decodeResource(resources, R.drawable.all_lamps);
        // A LightingColorFilter with multiply 0 and add unitImageColor sets every pixel's RGB to
        // that color while keeping alpha, so the bitmap acts as a silhouette. Example: a gray
        // pixel becomes exactly unitImageColor.
        LightingColorFilter colorFilter = new LightingColorFilter(0, this.unitImageColor);

        // A border width of zero removes the rounded image's outline.
        this.unitImage.setBorderWidth(0.0F);
        this.unitImage.setColorFilter(colorFilter);

        this.unitImage.setImageBitmap(bmpolder);
    }

    @Override
    public void inject(AndroidInjector visitor) {
        visitor.inject(this);
    }
}
