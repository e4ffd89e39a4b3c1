/*
 * Binds the help fragment's cancel icon, list and footer after the base binding runs, and attaches
 * two click handlers. The footer pops the back stack down through the entry named popup, while the
 * help container pops only the top entry. unbind removes both listeners and nulls every field
 * before it delegates to the base unbind.
 */
package veldenia.ambi.ui.help.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import veldenia.ambi.R;
import veldenia.ambi.ui.base.fragment.CasaFragmentV2_ViewBinding;

public class HelpDialogFragment_ViewBinding extends CasaFragmentV2_ViewBinding {
    /**
     * Cleared on unbind; a null value marks these bindings as already released.
     */
    public HelpDialogFragment target2;

    public View footerView;
    public View containerView;

    public HelpDialogFragment_ViewBinding(final HelpDialogFragment target, View source) {
        super(target, source);
        this.target2 = target;

        target.cancelView = Utils.castView(Utils.findRequiredView(source, R.id.cancel_icon, "field 'cancelView'"), R.id.cancel_icon, "field 'cancelView'", ImageView.class);
        target.listView = Utils.castView(Utils.findRequiredView(source, R.id.help_list_items, "field 'listView'"), R.id.help_list_items, "field 'listView'", RecyclerView.class);
        View view = Utils.findRequiredView(source, R.id.footer, "field 'footer' and method 'onFooterClicked'");
        target.footer = Utils.castView(view, R.id.footer, "field 'footer'", FrameLayout.class);
        footerView = view;
        // DebouncingOnClickListener ignores further clicks until its re-enable is posted to the
        // main thread, so a fast double tap triggers one pop.
        footerView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // POP_BACK_STACK_INCLUSIVE removes the entry named popup along with every entry
                // above it; if no entry has that name, nothing is popped.
                target.getParentFragmentManager().popBackStackImmediate("popup", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        view = Utils.findRequiredView(source, R.id.help_container, "method 'onContainerClicked'");
        containerView = view;
        containerView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Pops only the topmost back-stack entry, unlike the footer, which unwinds down to
                // popup.
                target.getParentFragmentManager().popBackStackImmediate();
            }
        });
    }

    @Override
    public void unbind() {
        HelpDialogFragment target = this.target2;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target2 = null;
            target.cancelView = null;
            target.listView = null;
            target.footer = null;
            // The listeners are removed before the view references are dropped, so the views no
            // longer hold the captured fragment.
            footerView.setOnClickListener(null);
            footerView = null;
            containerView.setOnClickListener(null);
            containerView = null;
            // The base binding is unbound last, after this class's own fields are cleared.
            super.unbind();
        }
    }
}
