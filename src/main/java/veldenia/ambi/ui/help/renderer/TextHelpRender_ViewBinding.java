/*
 * Assigns the label and content TextViews of a text help row from the inflated source view. unbind
 * clears them again and throws if it is called a second time.
 */
package veldenia.ambi.ui.help.renderer;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.ambi.R;

public class TextHelpRender_ViewBinding implements Unbinder {
    public TextHelpRender target;

    public TextHelpRender_ViewBinding(TextHelpRender target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from the source view or if the view found is not
        // a TextView.
        target.labelView = Utils.castView(Utils.findRequiredView(source, R.id.help_label, "field 'labelView'"), R.id.help_label, "field 'labelView'", TextView.class);
        target.contentView = Utils.castView(Utils.findRequiredView(source, R.id.help_content, "field 'contentView'"), R.id.help_content, "field 'contentView'", TextView.class);
    }

    @Override
    public void unbind() {
        TextHelpRender target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // Clearing this.target before the fields makes any later unbind take the exception
            // branch.
            this.target = null;
            target.labelView = null;
            target.contentView = null;
        }
    }
}
