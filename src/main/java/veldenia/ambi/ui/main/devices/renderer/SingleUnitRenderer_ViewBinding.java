/*
 * Binds a SingleUnitRenderer to its inflated item view. The base binding first fills in resource
 * values from the view's context. Then each required child is looked up by id and cast to its
 * widget type, and only unitImage is stored on the renderer. unbind clears that field and can run
 * only once per binding.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.R;
import com.makeramen.roundedimageview.RoundedImageView;
import app.util.FontFitTextView;

import butterknife.internal.Utils;

public class SingleUnitRenderer_ViewBinding extends UnitRenderer_ViewBinding {
    public SingleUnitRenderer target;

    public SingleUnitRenderer_ViewBinding(SingleUnitRenderer target, View source) {
        // The base constructor reads the tint colour, padding and column count, so these are set
        // before any view lookup.
        super(target, source.getContext());
        this.target = target;

        // Only unitImage is kept; the other views are looked up so that a missing view still fails here.
        ViewGroup verticalContainer = Utils.castView(Utils.findRequiredView(source, R.id.vertical_container, "field 'verticalContainer'"), R.id.vertical_container, "field 'verticalContainer'", ViewGroup.class);
        // findRequiredView throws if the id is absent and castView throws if the view is not a
        // RoundedImageView, so a mismatched layout fails at bind time rather than in render.
        target.unitImage = Utils.castView(Utils.findRequiredView(source, R.id.unit_image, "field 'unitImage'"), R.id.unit_image, "field 'unitImage'", RoundedImageView.class);
        TextView infoBanner = Utils.castView(Utils.findRequiredView(source, R.id.unit_activation, "field 'infoBanner'"), R.id.unit_activation, "field 'infoBanner'", TextView.class);
        ImageView automationIcon = Utils.castView(Utils.findRequiredView(source, R.id.unit_automation, "field 'automationIcon'"), R.id.unit_automation, "field 'automationIcon'", ImageView.class);
        ImageView deleteButton = Utils.castView(Utils.findRequiredView(source, R.id.unit_delete, "field 'deleteButton'"), R.id.unit_delete, "field 'deleteButton'", ImageView.class);
        LinearLayout dotContainer = Utils.castView(Utils.findRequiredView(source, R.id.unit_dots, "field 'dotContainer'"), R.id.unit_dots, "field 'dotContainer'", LinearLayout.class);
        ProgressBar unitLevel = Utils.castView(Utils.findRequiredView(source, R.id.unit_level, "field 'unitLevel'"), R.id.unit_level, "field 'unitLevel'", ProgressBar.class);
        FontFitTextView unitLabel = Utils.castView(Utils.findRequiredView(source, R.id.unit_label, "field 'unitLabel'"), R.id.unit_label, "field 'unitLabel'", FontFitTextView.class);
    }

    @Override
    public void unbind() {
        SingleUnitRenderer target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes a second unbind hit the check above and throw.
        this.target = null;

        target.unitImage = null;
    }
}
