/*
 * Lets the devices list's item touch helper reorder tiles: every move the helper reports is
 * applied to the fragment's adapter at once.
 */
package app.core.ui.main.devices.presentation;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;

/**
 * Tiles are dragged in every direction to a new place in the list; they are never swiped. Drags
 * are started by the tiles' long press (DeviceItemListener), not by the helper itself.
 */
public class DeviceTouchCallback extends ItemTouchHelper.Callback {
    public final DeviceRootFragment fragment;

    public DeviceTouchCallback(DeviceRootFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so onSwiped is never called.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // A long drag arrives as several single-step moves, each with the holders' current adapter
        // positions; moveItem reorders the list and notifies the move.
        fragment.adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // True tells the helper the move was applied.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }
}
