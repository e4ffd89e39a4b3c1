/*
 * Base type of the device list items, holding only a long-press callback that each subclass passes
 * up or leaves null.
 */
package app.core.feature.devices.units.items;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the device list items. Items built with a callback get touch handling from their
 * renderer; items without one have none.
 */
public abstract class UnitItemData {
    public final Callback callback;

    public UnitItemData(Callback callback) {
        this.callback = callback;
    }

    /**
     * Receives the view holder of the pressed tile, as UnitTouchListener passes it.
     */
    public interface Callback {
        void onLongPress(RecyclerView.ViewHolder holder);
    }
}
