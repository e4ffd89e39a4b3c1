/*
 * Application entry that fills androidInjector from the dependency graph and hands it out through
 * HasAndroidInjector.
 */
package veldenia.ambi;

import android.app.Application;

import javax.inject.Inject;

import app.core.di.DaggerAppComponent;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

/**
 * The application: builds the DI graph, whose injector Casa takes in onCreate.
 */
public class CasaApplication extends Application implements HasAndroidInjector {
    @Inject
    public DispatchingAndroidInjector<Object> androidInjector;

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection runs in onCreate, before any activity is created, so androidInjector is set by
        // the time one asks for it.
        DaggerAppComponent.factory().create(this).inject(this);
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        return androidInjector;
    }
}
