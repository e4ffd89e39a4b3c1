/*
 * Provides app-wide singletons. The config is loaded once from the classpath, VariantConfig is
 * built from that config, the primary variant is picked from VariantConfig, and an analytics
 * tracker is created.
 */
package app.core.di;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import javax.inject.Provider;
import javax.inject.Singleton;

import app.model.VariantConfig;
import app.provider.PrimaryVariantProvider;
import dagger.Module;
import dagger.Provides;
import veldenia.ambi.CasaApplication;

/**
 * Application-wide bindings: the variant configuration (application.conf) and the analytics
 * tracker.
 */
@Module
public class AppModule {
    @Provides
    static Application application(CasaApplication application) {
        // Exposes CasaApplication as Application, so the tracker provider depends on the base type
        // only.
        return application;
    }

    @Provides
    @Singleton
    static Config config() {
        return ConfigFactory.load(AppModule.class.getClassLoader());
    }

    @Provides
    @Singleton
    static VariantConfig variantConfig(Config config) {
        return new VariantConfig(config);
    }

    @Provides
    @Singleton
    static VariantConfig.VariantEntry primaryVariant(Provider<VariantConfig> config) {
        // A Provider is passed so PrimaryVariantProvider builds VariantConfig only when it asks
        // for it; the chosen entry is then kept as a singleton.
        return new PrimaryVariantProvider(config).get();
    }

    @Provides
    @Singleton
    static Tracker tracker(Application application) {
        // The tracker is created with the package name as its argument.
        return GoogleAnalytics.getInstance(application).newTracker(application.getPackageName());
    }
}
