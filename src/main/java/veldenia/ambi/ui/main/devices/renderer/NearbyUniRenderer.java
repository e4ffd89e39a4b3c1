/*
 * Draws the nearby-units tile. render takes a NearbyUnitItem, attaches a NearbyTouchListener when
 * the item carries a callback, and shows the nearby bitmap recolored with the inherited
 * unitImageColor through a lighting filter, with no border. inject passes this renderer to a
 * Dagger AndroidInjector.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;

import butterknife.BindView;

import veldenia.ambi.R;
import com.makeramen.roundedimageview.RoundedImageView;

import app.core.feature.devices.units.items.NearbyUnitItem;
import app.core.feature.devices.units.items.UnitItemData;
import app.core.feature.devices.units.touch.NearbyTouchListener;

import dagger.android.AndroidInjector;

public class NearbyUniRenderer extends UnitRenderer {
    @BindView(R.id.unit_image)
    public RoundedImageView unitImage;

    @Override
    public int getLayoutRes() {
        return R.layout.unit_item;
    }

    @Override
    public void render(Object item) {
        // The cast throws unless this renderer is only given NearbyUnitItem objects.
        NearbyUnitItem allUnitItem = (NearbyUnitItem) item;
        UnitItemData.Callback routeData = allUnitItem.callback;

        if (routeData != null) {
            // When there is no callback, this call attaches no touch listener.
            this.unitImage.setOnTouchListener(new NearbyTouchListener(this, routeData));
        }

        Resources resources = getContext().getResources();

        Bitmap bmpolder = BitmapFactory.decodeResource(resources, R.drawable.nearby_lamps);
        // Multiply 0 discards the bitmap's own colors and add unitImageColor paints every pixel
        // that color, with alpha unchanged. Example: a white pixel becomes exactly unitImageColor.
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
