/*
 * Sets SecondaryToolbar's toolbar and menu fields from views found by id and cast to their types,
 * and nulls them on unbind. Lookups and casts throw with the field name when a view is missing or
 * of the wrong type.
 */
package veldenia.ambi.core.view.toolbar;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import veldenia.ambi.R;

import butterknife.internal.Utils;

public class SecondaryToolbar_ViewBinding implements Unbinder {
    public SecondaryToolbar target;

    public SecondaryToolbar_ViewBinding(SecondaryToolbar target, View view) {
        this.target = target;

        target.toolbar = Utils.castView(Utils.findRequiredView(view, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.toolbarMenu = Utils.castView(Utils.findRequiredView(view, R.id.secondaryToolbarMenu, "field 'toolbarMenu'"), R.id.secondaryToolbarMenu, "field 'toolbarMenu'", ToolbarMenu.class);
    }

    @Override
    public void unbind() {
        // A second unbind finds target already null and throws.
        SecondaryToolbar target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.toolbar = null;
            target.toolbarMenu = null;
        }
    }
}
