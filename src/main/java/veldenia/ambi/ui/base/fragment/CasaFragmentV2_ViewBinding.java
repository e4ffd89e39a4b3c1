/*
 * Wires CasaFragmentV2's view fields and click handlers to an inflated view, and undoes that in
 * unbind. The constructor looks up the required toolbar and help views and makes a help-icon click
 * show the fragment's stored helpDialog. Only if the tree contains popup_window does a click there
 * pop the "popup" back-stack entry.
 */
package veldenia.ambi.ui.base.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import veldenia.ambi.R;
import veldenia.ambi.core.view.toolbar.PrimaryToolbar;
import veldenia.ambi.core.view.toolbar.SecondaryToolbar;
import veldenia.ambi.ui.help.view.HelpDialogFragment;

public class CasaFragmentV2_ViewBinding implements Unbinder {

  public CasaFragmentV2 target;

  public View helpIconView;

  public View popupWindowView;

  public CasaFragmentV2_ViewBinding(final CasaFragmentV2 target, View source) {
    this.target = target;

    target.primaryToolbar = Utils.castView(Utils.findRequiredView(source, R.id.toolbarPrimary, "field 'primaryToolbar'"), R.id.toolbarPrimary, "field 'primaryToolbar'", PrimaryToolbar.class);
    target.secondaryToolbar = Utils.castView(Utils.findRequiredView(source, R.id.toolbarSecondary, "field 'secondaryToolbar'"), R.id.toolbarSecondary, "field 'secondaryToolbar'", SecondaryToolbar.class);
    // findRequiredView throws when the id is missing, so every layout bound here must contain all
    // three views.
    target.help = Utils.castView(helpIconView = Utils.findRequiredView(source, R.id.helpIcon, "field 'help' and method 'onHelpClicked'"), R.id.helpIcon, "field 'help'", ImageView.class);
    helpIconView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        HelpDialogFragment helpDialog = target.helpDialog;
        // helpDialog stays null until onViewCreated sets it, and remains null when the subclass
        // has no help; such clicks do nothing.
        if (helpDialog != null) {
          target.showAsFullscreenDialog(helpDialog);
        }
      }
    });
    View view;
    // Optional lookup: popup_window exists only when onCreateContentView wrapped the content in a
    // popup.
    view = source.findViewById(R.id.popup_window);
    if (view != null) {
      popupWindowView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          // The inclusive pop removes the entry named "popup" added by showAsFullscreenDialog,
          // along with any entries above it.
          target.getParentFragmentManager().popBackStackImmediate("popup", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
      });
    }

    target.isTablet = source.getContext().getResources().getBoolean(R.bool.is_tablet);
  }

  @Override
  public void unbind() {
    CasaFragmentV2 target = this.target;
    // A second unbind throws IllegalStateException because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.primaryToolbar = null;
    target.secondaryToolbar = null;
    target.help = null;

    helpIconView.setOnClickListener(null);
    helpIconView = null;

    // Cleared only when it was found during binding.
    if (popupWindowView != null) {
      popupWindowView.setOnClickListener(null);
      popupWindowView = null;
    }
  }
}
