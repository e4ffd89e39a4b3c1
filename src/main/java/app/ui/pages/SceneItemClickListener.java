/*
 * Row click handler created for one adapter position. It reads the name field when the row is
 * clicked and forwards the name with the type index.
 */
package app.ui.pages;

import android.view.View;

/**
 * Tap on a scene type in the new-scene dialog: the adapter's listener gets the type and the name
 * typed above the list.
 */
public final class SceneItemClickListener implements View.OnClickListener {
    public final SceneNameAdapter adapter;
    public final int position;

    public SceneItemClickListener(SceneNameAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // With no listener set, the tap does nothing.
        if (adapter.listener != null) {
            // If the name field is missing, an empty name is sent.
            String name = adapter.nameInput != null ? adapter.nameInput.getText().toString() : "";
            // Row 0 is the name editor, so adapter position p is type p - 1.
            adapter.listener.onItemSelected(position - 1, name);
        }
    }
}
