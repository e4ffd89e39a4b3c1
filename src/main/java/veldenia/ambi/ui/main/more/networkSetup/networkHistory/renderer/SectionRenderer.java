/*
 * Renders a section entry's title as a bold header in the platform's single-line row.
 */
package veldenia.ambi.ui.main.more.networkSetup.networkHistory.renderer;

import android.graphics.Typeface;
import android.widget.TextView;

import app.core.screens.more.setup.history.list.entries.SectionEntry;
import app.core.ui.list.adapter.renderer.BaseRenderer;

/**
 * A section header of the network history list.
 */
public class SectionRenderer extends BaseRenderer {
    @Override
    public int getLayoutRes() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    public void render(Object item) {
        TextView title = holder.itemView.findViewById(android.R.id.text1);
        // Bold is applied on each bind rather than once when the view is created.
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(((SectionEntry) item).title);
    }
}
