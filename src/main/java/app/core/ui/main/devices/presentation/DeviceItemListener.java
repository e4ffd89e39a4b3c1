/*
 * Turns a tile's long press into a drag by handing its view holder to the fragment's item touch
 * helper.
 */
package app.core.ui.main.devices.presentation;

import androidx.recyclerview.widget.RecyclerView;

import app.core.feature.devices.units.items.UnitItemData;

import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;

/**
 * A long press on a tile starts dragging it through the list's touch helper.
 */
public class DeviceItemListener implements UnitItemData.Callback {
    public final DeviceRootFragment fragment;

    public DeviceItemListener(DeviceRootFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLongPress(RecyclerView.ViewHolder holder) {
        // itemTouchHelper must already be attached to the list when a long press arrives.
        fragment.itemTouchHelper.startDrag(holder);
    }
}
