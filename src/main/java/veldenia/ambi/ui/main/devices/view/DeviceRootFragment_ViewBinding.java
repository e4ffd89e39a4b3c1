/*
 * Binds the fragment's unit_grid RecyclerView into deviceList after the base fragment binding has
 * run. On unbind it clears that field before handing over to the base unbind.
 */
package veldenia.ambi.ui.main.devices.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import veldenia.ambi.R;
import veldenia.ambi.ui.base.fragment.CasaFragmentV2_ViewBinding;

import butterknife.internal.Utils;

public class DeviceRootFragment_ViewBinding extends CasaFragmentV2_ViewBinding {
    public DeviceRootFragment target3;

    public DeviceRootFragment_ViewBinding(DeviceRootFragment target3, View source) {
        super(target3, source);
        this.target3 = target3;

        // A missing unit_grid or a view that is not a RecyclerView throws here, while binding.
        target3.deviceList = Utils.castView(Utils.findRequiredView(source, R.id.unit_grid, "field 'deviceList'"), R.id.unit_grid, "field 'deviceList'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        DeviceRootFragment target3 = this.target3;
        if (target3 == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target3 first makes a repeated unbind throw at the check above instead of
        // touching the fragment again.
        this.target3 = null;

        target3.deviceList = null;

        super.unbind();
    }
}
