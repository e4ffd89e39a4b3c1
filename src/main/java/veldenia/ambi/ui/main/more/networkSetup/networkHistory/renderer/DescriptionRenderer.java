/*
 * Renders one description entry of the network history list into the platform's single-line list
 * row.
 */
package veldenia.ambi.ui.main.more.networkSetup.networkHistory.renderer;

import android.widget.TextView;

import app.core.screens.more.setup.history.list.entries.DescriptionEntry;
import app.core.ui.list.adapter.renderer.BaseRenderer;

/**
 * An explanatory text row of the network history list.
 */
public class DescriptionRenderer extends BaseRenderer {
    @Override
    public int getLayoutRes() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    public void render(Object item) {
        // The platform layout keeps its text view under android.R.id.text1.
        TextView text = holder.itemView.findViewById(android.R.id.text1);
        text.setText(((DescriptionEntry) item).text);
    }
}
