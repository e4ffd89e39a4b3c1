/*
 * Makes a new DeviceViewModel on each create call, with nothing taken from the DI graph.
 */
package app.core.base.lifecycle.factory;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import javax.inject.Inject;

import app.core.ui.main.devices.presentation.DeviceViewModel;

/**
 * Makes the devices screen's view model.
 */
public class DeviceViewModelFactory implements ViewModelProvider.Factory {
    @Inject
    public DeviceViewModelFactory() {
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // This passes when modelClass is DeviceViewModel or one of its supertypes, so asking for
        // ViewModel.class returns a DeviceViewModel, while any subclass or unrelated class throws.
        if (!modelClass.isAssignableFrom(DeviceViewModel.class)) {
            throw new IllegalArgumentException("Unknown view model " + modelClass);
        }
        return modelClass.cast(new DeviceViewModel());
    }
}
