/*
 * Renders one help row made of an icon and formatted text. render casts the list item to
 * IconHelpItem, loads its drawable and tints it when a color is given, and widens the icon
 * container when a width is given. It then shows the content string parsed as HTML. The three view
 * fields it uses are assigned by IconHelpRenderer_ViewBinding.
 */
package veldenia.ambi.ui.help.renderer;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import veldenia.ambi.R;
import veldenia.ambi.ui.help.items.IconHelpItem;

import app.core.ui.list.adapter.renderer.BaseRenderer;
import app.util.UiUtils;

public class IconHelpRenderer extends BaseRenderer {
    @BindView(R.id.help_icon)
    public ImageView iconView;

    @BindView(R.id.help_content)
    public TextView contentView;

    @BindView(R.id.help_icon_container)
    public FrameLayout iconContainer;

    @Override
    public int getLayoutRes() {
        return R.layout.help_item_icon_label;
    }

    @Override
    public void render(Object item) {
        // The cast throws ClassCastException if this renderer is handed any other item type.
        IconHelpItem data = (IconHelpItem) item;

        int iconSpace = data.minWidth;
        int iconRes = data.iconRes;
        int iconColor = data.iconColorRes;

        Drawable icon = UiUtils.getDrawable(getContext(), iconRes);
        iconView.setImageDrawable(icon);
        // -1 means no tint, so the drawable keeps its own colors.
        if (iconColor != -1) {
            iconView.setColorFilter(UiUtils.getColor(getContext(), iconColor));
        }

        // -1 leaves the container's own minimum width; any other value is applied as a width in
        // pixels.
        if (iconSpace != -1) {
            iconContainer.setMinimumWidth(iconSpace);
        }

        int htmlRes = data.contentRes;
        // Html.fromHtml turns markup in the string resource, such as bold tags, into styled text.
        contentView.setText(Html.fromHtml(getContext().getString(htmlRes)));
    }
}
