/*
 * Renders a help row made of a short label and HTML-formatted content, taking both string
 * resources and an optional minimum label width from a TextHelpItem.
 */
package veldenia.ambi.ui.help.renderer;

import android.text.Html;
import android.widget.TextView;

import butterknife.BindView;

import veldenia.ambi.R;
import veldenia.ambi.ui.help.items.TextHelpItem;

import app.core.ui.list.adapter.renderer.BaseRenderer;

public class TextHelpRender extends BaseRenderer {
    @BindView(R.id.help_label)
    public TextView labelView;

    @BindView(R.id.help_content)
    public TextView contentView;

    @Override
    public int getLayoutRes() {
        return R.layout.help_item_text_label;
    }

    @Override
    public void render(Object item) {
        TextHelpItem data = (TextHelpItem) item;

        int labelWidth = data.minWidth;
        int labelStrRes = data.labelRes;

        labelView.setText(labelStrRes);
        // -1 means no width was set; any other value is applied as a width in pixels.
        if (labelWidth != -1) {
            labelView.setMinWidth(labelWidth);
        }

        int htmlRes = data.contentRes;
        // The content resource is read as a string and parsed with Html.fromHtml before it is
        // displayed.
        contentView.setText(Html.fromHtml(getContext().getString(htmlRes)));
    }
}
