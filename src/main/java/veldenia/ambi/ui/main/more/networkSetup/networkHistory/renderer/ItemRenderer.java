/*
 * Renders one history entry into the platform's two-line row, with the label on top and the detail
 * below.
 */
package veldenia.ambi.ui.main.more.networkSetup.networkHistory.renderer;

import android.widget.TextView;

import app.core.screens.more.setup.history.list.entries.NetworkHistoryEntry;
import app.core.ui.list.adapter.renderer.BaseRenderer;

/**
 * A backup, snapshot or action row: label and detail; a tap hands the entry to its listener.
 */
public class ItemRenderer extends BaseRenderer {
    @Override
    public int getLayoutRes() {
        return android.R.layout.simple_list_item_2;
    }

    @Override
    public void render(Object item) {
        NetworkHistoryEntry entry = (NetworkHistoryEntry) item;
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(entry.label);
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(entry.detail);
        // The click listener is replaced on every render, so a recycled row always reports the
        // entry it currently shows, passing the tapped view along.
        holder.itemView.setOnClickListener(view -> entry.listener.onEntrySelected(entry, view));
    }
}
