/*
 * Binds the all-units tile. It passes the renderer and the source view's context to the base
 * binding, then looks up the tile's views in the source view and stores the unit image on the
 * renderer. unbind nulls that image and rejects a second call.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import veldenia.ambi.R;
import com.makeramen.roundedimageview.RoundedImageView;
import app.util.FontFitTextView;

public class AllUnitRenderer_ViewBinding extends UnitRenderer_ViewBinding {
    public AllUnitRenderer target;

    public AllUnitRenderer_ViewBinding(AllUnitRenderer target, View source) {
        // The base constructor receives only the context, not the view itself.
        super(target, source.getContext());
        this.target = target;

        // Each lookup throws when its id is missing, so the source layout must contain the
        // container, image, level bar and label views.
        ViewGroup verticalContainer = Utils.castView(Utils.findRequiredView(source, R.id.vertical_container, "field 'verticalContainer'"), R.id.vertical_container, "field 'verticalContainer'", ViewGroup.class);
        target.unitImage = Utils.castView(Utils.findRequiredView(source, R.id.unit_image, "field 'unitImage'"), R.id.unit_image, "field 'unitImage'", RoundedImageView.class);
        ProgressBar unitLevel = Utils.castView(Utils.findRequiredView(source, R.id.unit_level, "field 'unitLevel'"), R.id.unit_level, "field 'unitLevel'", ProgressBar.class);
        FontFitTextView unitLabel = Utils.castView(Utils.findRequiredView(source, R.id.unit_label, "field 'unitLabel'"), R.id.unit_label, "field 'unitLabel'", FontFitTextView.class);
    }

    @Override
    public void unbind() {
        AllUnitRenderer target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // Clearing target first makes any repeated unbind throw.
            this.target = null;
            target.unitImage = null;
        }
    }
}
