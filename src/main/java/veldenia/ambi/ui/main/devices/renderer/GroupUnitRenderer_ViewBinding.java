/*
 * Binds a group tile. It passes the renderer and context to the base binding, then requires the
 * container, grid, level bar and label views in the source. Only the grid is stored on the
 * renderer, where its nested adapter is set. unbind nulls the grid and throws on a repeat call.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import veldenia.ambi.R;
import app.util.FontFitTextView;

public class GroupUnitRenderer_ViewBinding extends UnitRenderer_ViewBinding {
    public GroupUnitRenderer target;

    public GroupUnitRenderer_ViewBinding(GroupUnitRenderer target, View source) {
        super(target, source.getContext());
        this.target = target;

        ViewGroup verticalContainer = Utils.castView(Utils.findRequiredView(source, R.id.vertical_container, "field 'verticalContainer'"), R.id.vertical_container, "field 'verticalContainer'", ViewGroup.class);
        // castView throws if group_grid is not a RecyclerView.
        target.groupGrid = Utils.castView(Utils.findRequiredView(source, R.id.group_grid, "field 'groupGrid'"), R.id.group_grid, "field 'groupGrid'", RecyclerView.class);
        ProgressBar unitLevel = Utils.castView(Utils.findRequiredView(source, R.id.unit_level, "field 'unitLevel'"), R.id.unit_level, "field 'unitLevel'", ProgressBar.class);
        FontFitTextView unitLabel = Utils.castView(Utils.findRequiredView(source, R.id.unit_label, "field 'unitLabel'"), R.id.unit_label, "field 'unitLabel'", FontFitTextView.class);
    }

    @Override
    public void unbind() {
        GroupUnitRenderer target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // Clearing target first makes a second unbind throw.
            this.target = null;
            target.groupGrid = null;
        }
    }
}
