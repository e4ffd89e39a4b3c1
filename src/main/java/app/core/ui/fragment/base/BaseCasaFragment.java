/*
 * Gives each page a fixed setup order. onCreate picks dialog or embedded display from the
 * arguments and builds the view model through the subclass. onCreateView asks the subclass for its
 * content view and binds the fragment's annotated views to it, and onDestroyView undoes that
 * binding.
 */
package app.core.ui.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModel;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of the fragment pages: builds the content view, binds its views with ButterKnife and holds
 * the page's view model. A page opened with ARG_SHOW_AS_DIALOG set shows as a dialog.
 */
public abstract class BaseCasaFragment<T extends ViewModel> extends DialogFragment {
    public static final String ARG_SHOW_AS_DIALOG = "BaseFragment.ARG_SHOW_AS_DIALOG";

    public T viewModel;
    public Unbinder unbinder;

    public abstract T createViewModel();

    public abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments or a missing flag mean an embedded page, not a dialog.
        setShowsDialog(args != null && args.getBoolean(ARG_SHOW_AS_DIALOG, false));
        viewModel = createViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = onCreateContentView(inflater, container);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the bound view fields so they stop pointing into the destroyed view.
        unbinder.unbind();
        unbinder = null;
    }
}
