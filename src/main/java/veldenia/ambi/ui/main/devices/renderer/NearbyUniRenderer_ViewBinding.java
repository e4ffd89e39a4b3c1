/*
 * Binds the nearby-units tile. It passes the renderer and context to the base binding, then looks
 * up the container, image, nearby count, level bar and label in the source view, storing only the
 * unit image on the renderer. unbind nulls that image and rejects a second call.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import veldenia.ambi.R;
import com.makeramen.roundedimageview.RoundedImageView;
import app.util.FontFitTextView;

public class NearbyUniRenderer_ViewBinding extends UnitRenderer_ViewBinding {
    public NearbyUniRenderer target;

    public NearbyUniRenderer_ViewBinding(NearbyUniRenderer target, View source) {
        super(target, source.getContext());
        this.target = target;

        // Each lookup throws when its id is missing or has another type, so all five views must
        // exist in the source layout.
        ViewGroup verticalContainer = Utils.castView(Utils.findRequiredView(source, R.id.vertical_container, "field 'verticalContainer'"), R.id.vertical_container, "field 'verticalContainer'", ViewGroup.class);
        target.unitImage = Utils.castView(Utils.findRequiredView(source, R.id.unit_image, "field 'unitImage'"), R.id.unit_image, "field 'unitImage'", RoundedImageView.class);
        // near_count must be a TextView in this layout, which other unit tiles do not require.
        TextView nearbyCount = Utils.castView(Utils.findRequiredView(source, R.id.near_count, "field 'nearbyCount'"), R.id.near_count, "field 'nearbyCount'", TextView.class);
        ProgressBar unitLevel = Utils.castView(Utils.findRequiredView(source, R.id.unit_level, "field 'unitLevel'"), R.id.unit_level, "field 'unitLevel'", ProgressBar.class);
        FontFitTextView unitLabel = Utils.castView(Utils.findRequiredView(source, R.id.unit_label, "field 'unitLabel'"), R.id.unit_label, "field 'unitLabel'", FontFitTextView.class);
    }

    @Override
    public void unbind() {
        NearbyUniRenderer target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // Clearing target first makes any repeated unbind throw.
            this.target = null;
            target.unitImage = null;
        }
    }
}
