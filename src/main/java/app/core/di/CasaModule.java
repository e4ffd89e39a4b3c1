/*
 * Provides the main activity's graph. Android services and the fragment manager are taken from
 * Casa, while the Domain, the three connectors, the push registration and the UI are made once per
 * activity through @ActivityScope. Unscoped providers run again on every injection. The Bluetooth
 * and NFC adapters can be null, and both connectors that take the Bluetooth adapter are declared
 * to accept null.
 */
package app.core.di;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.analytics.Tracker;

import app.core.util.DirProvider;
import app.model.VariantConfig;
import dagger.Module;
import dagger.Provides;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * What the main activity is injected with. The connectors, the push registration and the UI
 * follow the activity's lifecycle.
 */
@Module
public class CasaModule {
    /**
     * Casa itself serves as the Context, so anything holding it lives no longer than the activity.
     */
    @Provides
    static Context context(Casa casa) {
        return casa;
    }

    /**
     * The lifecycle of the same Casa instance is handed to the connectors, Gcm and UI, so they all
     * follow the activity.
     */
    @Provides
    static Lifecycle lifecycle(Casa casa) {
        return casa.getLifecycle();
    }

    @Provides
    static FragmentManager fragmentManager(Casa casa) {
        return casa.getSupportFragmentManager();
    }

    /**
     * The app's default preferences file, so every reader sees the same values.
     */
    @Provides
    static SharedPreferences preferences(Casa casa) {
        return casa.getSharedPreferences(casa.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    @Provides
    static ConnectivityManager connectivityManager(Casa casa) {
        // getSystemService returns Object, so the result is cast to the manager type.
        return (ConnectivityManager) casa.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Null on a device without Bluetooth.
     */
    @Provides
    @Nullable
    static BluetoothAdapter bluetoothAdapter(Casa casa) {
        BluetoothManager manager = (BluetoothManager) casa.getSystemService(Context.BLUETOOTH_SERVICE);
        // The manager itself can be null, so it is checked before its adapter is read.
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Null on a device without NFC.
     */
    @Provides
    @Nullable
    static NfcAdapter nfcAdapter(Casa casa) {
        return NfcAdapter.getDefaultAdapter(casa);
    }

    /**
     * There is one Domain per activity instance, and every connector, Gcm and UI made in that
     * activity shares it.
     */
    @Provides
    @ActivityScope
    static Domain domain(Casa casa) {
        return new Domain(casa);
    }

    @Provides
    @ActivityScope
    static CloudConnector cloudConnector(Lifecycle lifecycle, Casa casa, @Nullable BluetoothAdapter adapter,
            ConnectivityManager connectivityManager, Domain domain) {
        // CloudConnector and BluetoothConnector receive the same adapter, which may be null.
        return new CloudConnector(lifecycle, casa, adapter, connectivityManager, domain);
    }

    @Provides
    @ActivityScope
    static BluetoothConnector bluetoothConnector(Lifecycle lifecycle, Casa casa, @Nullable BluetoothAdapter adapter, Domain domain) {
        return new BluetoothConnector(lifecycle, casa, adapter, domain);
    }

    @Provides
    @ActivityScope
    static HueConnector hueConnector(Lifecycle lifecycle, Domain domain, VariantConfig.VariantEntry variant) {
        // HueConnector takes the app-wide primary variant chosen in AppModule.
        return new HueConnector(lifecycle, domain, variant);
    }

    @Provides
    static DirProvider dirProvider() {
        // This provider is unscoped, so every injection point gets its own DirProvider.
        return new DirProvider();
    }

    @Provides
    @ActivityScope
    static Gcm gcm(Lifecycle lifecycle, Casa casa, Domain domain, DirProvider dirProvider) {
        return new Gcm(lifecycle, casa, domain, dirProvider);
    }

    @Provides
    @ActivityScope
    static UI ui(Lifecycle lifecycle, Casa casa, FragmentManager fragmentManager, SharedPreferences preferences,
            Gcm gcm, Domain domain, CloudConnector cloudConnector, BluetoothConnector bluetoothConnector,
            HueConnector hueConnector, Tracker tracker) {
        // UI depends on every activity-scoped object, so making it builds the whole graph: the
        // Domain, the three connectors and Gcm.
        return new UI(lifecycle, casa, fragmentManager, preferences, gcm, domain, cloudConnector,
                bluetoothConnector, hueConnector, tracker);
    }
}
