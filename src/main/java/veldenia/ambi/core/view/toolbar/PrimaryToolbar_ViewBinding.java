/*
 * Fills PrimaryToolbar's four view fields by looking up each id in the inflated view and casting
 * it to the field's type, and clears the fields again on unbind. The butterknife Utils helpers
 * throw when a view is missing or has the wrong type, naming the field in the message.
 */
package veldenia.ambi.core.view.toolbar;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import veldenia.ambi.R;
import app.util.FontFitTextView;

import butterknife.internal.Utils;

public class PrimaryToolbar_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until the first unbind.
     */
    public PrimaryToolbar target;

    public PrimaryToolbar_ViewBinding(PrimaryToolbar target, View view) {
        this.target = target;

        target.toolbar = Utils.castView(Utils.findRequiredView(view, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.toolbarTitle = Utils.castView(Utils.findRequiredView(view, R.id.toolbarTitle, "field 'toolbarTitle'"), R.id.toolbarTitle, "field 'toolbarTitle'", FontFitTextView.class);
        target.toolbarLeftMenu = Utils.castView(Utils.findRequiredView(view, R.id.menuLeft, "field 'toolbarLeftMenu'"), R.id.menuLeft, "field 'toolbarLeftMenu'", ToolbarMenu.class);
        target.toolbarRightMenu = Utils.castView(Utils.findRequiredView(view, R.id.menuRight, "field 'toolbarRightMenu'"), R.id.menuRight, "field 'toolbarRightMenu'", ToolbarMenu.class);
    }

    @Override
    public void unbind() {
        // Unbinding is allowed once; a second call finds target null and throws.
        PrimaryToolbar target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.toolbar = null;
            target.toolbarTitle = null;
            target.toolbarLeftMenu = null;
            target.toolbarRightMenu = null;
        }
    }
}
