/*
 * Fills two class-keyed maps, one of view models and one of fragments. @Multibinds declares both
 * maps, so each can be injected even with no entries. None of these bindings is scoped, so every
 * Provider.get() makes a new instance.
 */
package app.core.di;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import java.util.Map;

import app.core.base.lifecycle.factory.DeviceViewModelFactory;
import app.core.main.AppViewModel;
import app.model.VariantConfig;
import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;
import dagger.multibindings.Multibinds;
import veldenia.ambi.ui.help.view.HelpDialogFragment;
import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;

/**
 * The view models the ViewModelFactory makes and the fragments the AppFragmentFactory makes with
 * constructor arguments.
 */
@Module
public abstract class FactoryModule {
    @Multibinds
    abstract Map<Class<?>, ViewModel> viewModels();

    @Multibinds
    abstract Map<Class<?>, Fragment> fragments();

    @Binds
    @IntoMap
    @ClassKey(AppViewModel.class)
    abstract ViewModel appViewModel(AppViewModel model);

    @Provides
    @IntoMap
    @ClassKey(HelpDialogFragment.class)
    static Fragment helpDialogFragment(VariantConfig.VariantEntry variant) {
        return new HelpDialogFragment(variant);
    }

    @Provides
    @IntoMap
    @ClassKey(DeviceRootFragment.class)
    static Fragment deviceRootFragment(DeviceViewModelFactory viewModelFactory) {
        // Each fragment made here receives the DeviceViewModelFactory injected into this method.
        return new DeviceRootFragment(viewModelFactory);
    }
}
