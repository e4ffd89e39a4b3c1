/*
 * Generates the injector subcomponent for Casa, scoped per activity and built from CasaModule and
 * FactoryModule.
 */
package app.core.di;

import dagger.Module;
import dagger.android.ContributesAndroidInjector;
import veldenia.ambi.ui.Casa;

@Module
public abstract class ActivityBindingModule {
    @ActivityScope
    @ContributesAndroidInjector(modules = {CasaModule.class, FactoryModule.class})
    abstract Casa contributeCasa();
}
