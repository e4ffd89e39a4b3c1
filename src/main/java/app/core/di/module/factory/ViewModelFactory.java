/*
 * Looks up a provider by the requested class. When there is no exact match, it scans for a bound
 * class the requested type can hold, and it throws when nothing fits.
 */
package app.core.di.module.factory;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates the view models bound in the DI graph, by their class.
 */
public class ViewModelFactory implements ViewModelProvider.Factory {
    public final Map<Class<?>, Provider<ViewModel>> creators;

    @Inject
    public ViewModelFactory(Map<Class<?>, Provider<ViewModel>> creators) {
        this.creators = creators;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        Provider<ViewModel> creator = creators.get(modelClass);
        if (creator == null) {
            // A subclass of a bound class is created by the bound class's provider.
            for (Map.Entry<Class<?>, Provider<ViewModel>> entry : creators.entrySet()) {
                // modelClass.isAssignableFrom(key) holds when the bound key is modelClass or one
                // of its subtypes. Asking for ViewModel.class therefore takes the first matching
                // entry, such as AppViewModel, and when several entries match, the map's iteration
                // order decides which one is used.
                if (modelClass.isAssignableFrom(entry.getKey())) {
                    creator = entry.getValue();
                    break;
                }
            }
        }
        if (creator == null) {
            throw new IllegalArgumentException("unknown model class " + modelClass);
        }
        // The cast is unchecked; the provider's result is an instance of its key class, which the
        // match above makes assignable to T.
        return (T) creator.get();
    }
}
