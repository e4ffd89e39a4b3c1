/*
 * Shows the placeholder page used when there are no units. render checks that the item is an
 * EmptyUnitItem, colors the button with the highlight color, makes it visible and sets the
 * empty-lamps note as the label text. inject passes the renderer to Dagger.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import dagger.android.AndroidInjector;

import veldenia.ambi.R;

import app.core.feature.devices.units.items.EmptyUnitItem;
import app.core.ui.list.adapter.renderer.BaseRenderer;
import app.util.UiUtils;

import java.util.Objects;

public class EmptyViewRenderer extends BaseRenderer {
    @BindView(R.id.unit_empty_button)
    public TextView button;

    @BindView(R.id.unit_empty_label)
    public TextView label;

    @Override
    public int getLayoutRes() {
        return R.layout.unit_empty_page;
    }

    @Override
    public void render(Object item) {
        // The cast throws for any other item type and requireNonNull rejects a null item; no item
        // data is read.
        Objects.requireNonNull((EmptyUnitItem) item);

        button.setTextColor(UiUtils.getColor(getContext(), R.color.highlightColor));
        button.setVisibility(View.VISIBLE);
        label.setText(R.string.lamps_emptyNote);
    }

    @Override
    public void inject(AndroidInjector visitor) {
        visitor.inject(this);
    }
}
