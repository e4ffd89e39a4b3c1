/*
 * Looks up the three required views of an icon help row in the inflated source view, casts each to
 * its widget type and stores it on the renderer. unbind later nulls those fields again. Each
 * binding object can be unbound once only.
 */
package veldenia.ambi.ui.help.renderer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.ambi.R;

public class IconHelpRenderer_ViewBinding implements Unbinder {
    public IconHelpRenderer target;

    public IconHelpRenderer_ViewBinding(IconHelpRenderer target, View source) {
        this.target = target;

        // findRequiredView throws when the id is absent from the source view, and castView throws
        // when the view has another type; the quoted field names appear in those error messages.
        target.iconContainer = Utils.castView(Utils.findRequiredView(source, R.id.help_icon_container, "field 'iconContainer'"), R.id.help_icon_container, "field 'iconContainer'", FrameLayout.class);
        target.iconView = Utils.castView(Utils.findRequiredView(source, R.id.help_icon, "field 'iconView'"), R.id.help_icon, "field 'iconView'", ImageView.class);
        target.contentView = Utils.castView(Utils.findRequiredView(source, R.id.help_content, "field 'contentView'"), R.id.help_content, "field 'contentView'", TextView.class);
    }

    @Override
    public void unbind() {
        IconHelpRenderer target = this.target;
        // A second call finds target already null and throws, so callers must unbind exactly once.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.iconContainer = null;
            target.iconView = null;
            target.contentView = null;
        }
    }
}
