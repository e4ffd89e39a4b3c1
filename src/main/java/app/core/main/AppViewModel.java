/*
 * An empty view model with an injectable no-argument constructor, so the dependency injector can
 * create it.
 */
package app.core.main;

import androidx.lifecycle.ViewModel;

import javax.inject.Inject;

/**
 * The main activity's view model, created by the ViewModelFactory and kept in the activity's store.
 */
public class AppViewModel extends ViewModel {
    @Inject
    public AppViewModel() {
    }
}
