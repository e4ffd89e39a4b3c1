/*
 * Binds a child tile. It requires the unit image and level bar in the source view, then resolves
 * the child padding dimension into the renderer's childUnitPadding field. unbind clears only the
 * target reference and throws on a second call.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import veldenia.ambi.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class ChildUnitRenderer_ViewBinding extends UnitRenderer_ViewBinding {
    public ChildUnitRenderer target;

    public ChildUnitRenderer_ViewBinding(ChildUnitRenderer target, View source) {
        super(target, source.getContext());
        this.target = target;

        // Both lookups throw if the id is missing or the view has another type, even though the
        // results are not stored.
        RoundedImageView unitImage = Utils.castView(Utils.findRequiredView(source, R.id.unit_image, "field 'unitImage'"), R.id.unit_image, "field 'unitImage'", RoundedImageView.class);
        ProgressBar unitLevel = Utils.castView(Utils.findRequiredView(source, R.id.unit_level, "field 'unitLevel'"), R.id.unit_level, "field 'unitLevel'", ProgressBar.class);

        Context context = source.getContext();
        // getDimensionPixelSize rounds to whole pixels, with at least one pixel for a nonzero
        // size. Example: 4dp at density 2.5 gives 10.
        target.childUnitPadding = context.getResources().getDimensionPixelSize(R.dimen.padding_child_unit_item);
    }

    @Override
    public void unbind() {
        ChildUnitRenderer target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
        }
    }
}
