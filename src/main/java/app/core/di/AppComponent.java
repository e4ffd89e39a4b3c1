/*
 * This is the singleton root component. AndroidInjectionModule supplies the injector maps, which
 * ActivityBindingModule fills for Casa, and AppModule adds the bindings shared by the whole app.
 */
package app.core.di;

import javax.inject.Singleton;

import dagger.Component;
import dagger.android.AndroidInjectionModule;
import dagger.android.AndroidInjector;
import veldenia.ambi.CasaApplication;

/**
 * The app's DI graph: the application-wide bindings, and the injector of the main activity.
 */
@Singleton
@Component(modules = {AndroidInjectionModule.class, AppModule.class, ActivityBindingModule.class})
public interface AppComponent extends AndroidInjector<CasaApplication> {
    // The factory takes the CasaApplication instance as the seed of the graph.
    @Component.Factory
    interface Factory extends AndroidInjector.Factory<CasaApplication> {
    }
}
