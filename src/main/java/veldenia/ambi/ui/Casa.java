/*
 * Main Android activity that wires injected gateway connectors, the domain model and the UI
 * together and drives them from activity lifecycle and system events. On create it resets static
 * UI flags, builds a default cloud stream plus one stream per enabled foreign gateway, and asks
 * for permissions through a stored callback that the permission result later completes. Start and
 * stop register and unregister the connectivity and power-off receivers, and each start re-runs
 * the launch intent through the intent handler. That handler either opens a scene from a deep link
 * or reads and rewrites an NFC tag for the page currently shown. Network selection is saved to and
 * restored from the instance state bundle.
 */
package veldenia.ambi.ui;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gateway.remote.CloudStream;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;

import com.google.android.gms.vision.barcode.Barcode;

import com.google.android.gms.analytics.HitBuilders;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;


import app.bluetooth.device.ResultCallback;
import app.core.di.module.factory.AppFragmentFactory;
import app.core.di.module.factory.ViewModelFactory;
import app.core.main.AppViewModel;
import app.crash.CrashHandler;
import app.core.main.OpenSceneListener;
import app.core.main.PermissionCallback;
import app.core.main.base.CrashActivity2;
import app.model.NetworkMode;
import app.model.Scene;
import app.core.model.Unit;
import app.model.VariantConfig;
import app.ui.pages.AboutPage;
import app.ui.pages.ActionMenuDialog;
import app.ui.pages.DolphinNfcPage;
import app.ui.pages.HelpDialogFragment2;
import app.ui.pages.PopupFragment;
import app.core.pages.SensorBarcodeListener;
import app.ui.pages.SensorListPage;

import app.core.util.InvocationResponseHandler;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity of the app.
 */
public class Casa extends CrashActivity2 implements HasAndroidInjector, FragmentManager.OnBackStackChangedListener {
    /**
     * Static reference to the most recently constructed activity, set in the constructor and later
     * passed to UiUtils.closePage after an NFC pairing.
     */
    public static Casa instance;
    @Inject
    public UI mainUi;
    @Inject
    public VariantConfig navigator;
    @Inject
    public VariantConfig.VariantEntry appMode;
    @Inject
    public ViewModelFactory modelStoreOwner;
    @Inject
    public AppFragmentFactory appFactory;
    /**
     * Injected members below are filled by AndroidInjection.inject in onCreate, so they are null
     * in the constructor and before that call.
     */
    public Object pending;
    /** Runs posted tasks on the main thread, after the current one. */
    public final Handler taskRunner = new Handler(Looper.getMainLooper());
    @Inject
    public InvocationResponseHandler permissionHelper;
    /**
     * Holds the caller of checkPermissions between requestPermissions and
     * onRequestPermissionsResult; it is cleared once that result arrives.
     */
    public ResultCallback permissionCallback;
    @Inject
    public Domain domain;
    @Inject
    public ConnectivityManager connectivityManager;
    @Inject
    @Nullable
    public BluetoothAdapter bluetoothAdapter;
    @Inject
    public BluetoothConnector bluetoothConnector;
    @Inject
    public CloudConnector cloudConnector;
    @Inject
    public HueConnector hueConnector;
    @Inject
    public DispatchingAndroidInjector<Object> androidInjector;
    @Inject
    @Nullable
    public NfcAdapter nfcAdapter;
    public CloudStream cloudStream; // default stream, created without a bridge URL
    public final Map<String,CloudStream> streams = new HashMap<>(); // streams by foreign gateway key
    /**
     * Cleared in onCreate, onResume and onStop and set only in onRestart.
     */
    public boolean running;

    /**
     * Starts the Hue and cloud connectors when a connected network is found and stops them
     * otherwise, so gateway traffic follows device connectivity.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On older SDKs the network type extra picks the NetworkInfo; -1 marks a missing
            // extra.
            int type = intent.getIntExtra("networkType", -1);
            Log2.debug(this + " connectivity " + intent + " state " + type);
            try {
                NetworkInfo activeNetwork;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Walks all networks and stops at the first connected one; if none is
                    // connected, the last network seen is kept, so its disconnected state stops
                    // the connectors. With no networks at all, nothing is started or stopped.
                    activeNetwork = null;
                    for (Network network : connectivityManager.getAllNetworks()) {
                        NetworkInfo info = connectivityManager.getNetworkInfo(network);
                        activeNetwork = info;
                        if (info.isConnected()) {
                            break;
                        }
                    }
                } else {
                    activeNetwork = connectivityManager.getNetworkInfo(type);
                }
                if (activeNetwork != null) {
                    if (activeNetwork.isConnected()) {
                        Log2.debug(this + " connected ");
                        // Copied to a local before the null check so the same reference is checked
                        // and used.
                        HueConnector connectedHue = hueConnector;
                        if (connectedHue != null) {
                            connectedHue.onStart();
                        }
                        cloudConnector.onStart();
                    } else {
                        Log2.debug(this + " disconnected");
                        HueConnector disconnectedHue = hueConnector;
                        if (disconnectedHue != null) {
                            disconnectedHue.onStop();
                        }
                        cloudConnector.onStop();
                    }
                }
            } catch (Throwable e) {
                Log2.error(this + " onReceive " + e, e);
            }
        }
    };

    /**
     * On shutdown broadcasts, deselects the current network and group, as onDestroy does.
     */
    public final BroadcastReceiver powerOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.debug(this + " poweroff " + intent);
            try {
                mainUi.setSelectedNetwork(null, false);
                mainUi.setSelectedGroup(null);
            } catch (Throwable t) {
                Log2.error(this + " onReceive " + t, t);
            }
        }
    };

    public Casa() {
        instance = this;
    }

    /**
     * Returns the installed versionName, or a fixed fallback string if the package lookup fails.
     */
    public String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnf) {
            Log2.error("appVersion " + nnf, nnf);
            return "20211213";
        }
    }

    /**
     * Requests the given permissions, or InvocationResponseHandler.requiredPermissions when the
     * array is null or empty, and reports the outcome through callback exactly once. If nothing is
     * missing the callback gets true at once; otherwise it is kept in permissionCallback and
     * answered by onRequestPermissionsResult with request code 100.
     */
    public void checkPermissions(ResultCallback callback, String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] missing;
            if (permissions == null || permissions.length <= 0) {
                missing = permissionHelper.missingPermissions(
                        InvocationResponseHandler.requiredPermissions.toArray(UiUtils.EMPTY_STRINGS));
            } else {
                missing = permissionHelper.missingPermissions(permissions);
            }
            if (missing.length > 0) {
                permissionCallback = callback;
                try {
                    requestPermissions(missing, 100);
                    return;
                } catch (Exception e) {
                    Log2.error("checkPermissions " + e, e);
                }
            } else {
                callback.onResult(true);
                return;
            }
        }
        // Reached when no request is made: an older SDK, which grants permissions at install, or a
        // failed request, which gets false.
        callback.onResult(Build.VERSION.SDK_INT < 23);
    }

    /**
     * Checks the device-wide camera feature, not the front or back camera specifically.
     */
    public boolean hasCamera() {
        return getPackageManager().hasSystemFeature("android.hardware.camera");
    }

    /**
     * Masks the screen size bits of screenLayout; 3 and 4 are the large and xlarge size classes,
     * so those two count as large.
     */
    public boolean isLargeScreen() {
        return (getResources().getConfiguration().screenLayout & 15) >= 3;
    }

    /**
     * Recreating runs onSaveInstanceState and then onCreate again, which rebuilds streams and
     * resets static UI flags.
     */
    public void startOver() {
        Log2.debug("startOver");
        recreate();
    }

    public UI getMainUi () {
        return mainUi;
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        return this.androidInjector;
    }

    /**
     * Each back stack change hides open controls and redraws help overlays so they match the new
     * top fragment.
     */
    @Override
    public void onBackStackChanged() {
        mainUi.hideControls();
        mainUi.refreshHelpViews();
    }

    /**
     * Builds a CloudStream for a bridge URL and stores it in streams under path, replacing any
     * stream already stored under that key. Null path or value, a syntax error, or a scheme other
     * than http, https, ws or wss returns null and stores nothing.
     */
    public final CloudStream createStream(String path, String value) {
        if (value != null && path != null) {
            try {
                URI uri = new URI(value);
                CloudStream stream = null;
                if (!uri.isAbsolute()) {
                    uri = new URI("http://" + value);
                }
                String scheme = uri.getScheme();
                if (scheme == null || scheme.isEmpty() || (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("ws") && !scheme.equals("wss"))) {
                    return null;
                }
                Log2.debug("created stream " + path + ", " + uri);
                // The stream is bound to this activity's lifecycle.
                stream = new CloudStream(getLifecycle(), domain, uri);
                streams.put(path, stream);
                return stream;
            } catch (URISyntaxException e) {
                Log2.error("createFor(" + path + "," + value + "): " + e, e);
            }
        }
        return null;
    }

    @Override
    public void onAttachedToWindow() {
        Log2.debug("onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Re-applies the vendor theme before the superclass handles the change, so views follow
        // the new configuration.
        this.mainUi.applyThemeAndRefresh(this.domain.getVendorId(), false);
        super.onConfigurationChanged(configuration);
        Log2.debug("configuration changed " + configuration);
    }

    @Override
    public void onDetachedFromWindow() {
        // Help overlays are removed here and not in onDestroy.
        this.mainUi.removeHelpViews();
        Log2.debug("onDetachedFromWindow");
        super.onDetachedFromWindow();
        UiUtils.trace("after onDetachedFromWindow");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The UI gets the key first; the default handling runs only when it returns false.
        return this.mainUi.handleKeyDown(keyCode) || super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug("onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log2.debug("onRequestPermissions result " + requestCode);
        if (requestCode == 100 && this.permissionCallback != null) {
            try {
                int length = grantResults.length;
                int index = 0;
                boolean granted = false;
                // Once granted is true it stays true, so e.g. results {-1, 0} give true and {-1,
                // -1} give false.
                while (index < length) {
                    boolean next = granted || grantResults[index] == 0;
                    index++;
                    granted = next;
                }
                this.permissionCallback.onResult(granted);
            } catch (Exception e) {
                Log2.error("onRequestPermissionsResult: " + e, e);
            }
            this.permissionCallback = null;
        }
    }

    @Override
    public void onRestart() {
        this.running = true;
        // Re-applies the theme on return from the stopped state, as onConfigurationChanged does.
        this.mainUi.applyThemeAndRefresh(this.domain.getVendorId(), false);
        super.onRestart();
        Log2.debug("onRestart");
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        Log2.debug("onRestoreInstanceState " + bundle);
        // The saved placeId is mapped back to a network; 0 is stored by onSaveInstanceState when
        // no network was open.
        this.mainUi.setSelectedNetwork(this.domain.findNetworkByPlaceId(bundle.getInt("openedNetwork")), false);
        this.mainUi.setSelectedNetwork(null, true);
        // Restores the name also read in onCreate, since onCreate passes null to the superclass
        // and the fragment state is not restored there.
        String string = bundle.getString("previousNetwork");
        if (string != null) {
            UI.previousNetworkName = string;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug("onResume");
        this.running = false;
    }

    /**
     * Fills diagnostics with the user agent, domain, Bluetooth and Hue details and reachability
     * flags. A JSON error is logged and stops the remaining entries, leaving those already put in
     * place.
     */
    public void buildDiagnostics(JSONObject diagnostics) {
        try {
            diagnostics.put("client", buildUserAgent());
            this.domain.buildDiagnostics(diagnostics);
            if (this.bluetoothConnector != null) {
                this.bluetoothConnector.buildDiagnostics(diagnostics);
            }
            if (this.hueConnector.isStandardGateway()) {
                this.hueConnector.buildDiagnostics(diagnostics);
            }
            boolean notificationsEnabled = false;
            // Notifications count as enabled when the domain holds a push token.
            if (!(this.domain == null || this.domain.notificationToken == null)) {
                notificationsEnabled = true;
            }
            diagnostics.put("notificationsEnabled", notificationsEnabled);
            ConnectivityManager manager = (ConnectivityManager) getSystemService("connectivity");
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            // Type 1 is the Wi-Fi network type, so wifiReachability is true only for a connected
            // Wi-Fi network, while internetReachability accepts any connected network.
            boolean wifiReachable = activeNetworkInfo != null && activeNetworkInfo.getType() == 1 && activeNetworkInfo.isConnected();
            diagnostics.put("wifiReachability", wifiReachable);
            diagnostics.put("internetReachability", activeNetworkInfo != null && activeNetworkInfo.isConnected());
        } catch (JSONException e) {
            Log2.error(this + " buildDiagnostics " + e, e);
        }
    }

    /**
     * Keeps a marker file named gw in the domain data directory in step with the networks: it
     * exists when at least one network reports its gateway running on this device and is deleted
     * when none does.
     */
    public void updateGatewayFile() {
        boolean gatewayEnabled;
        File file = new File(this.domain.getDataDir(), "gw");
        // Stops at the first network with a local gateway; an empty network list leaves
        // gatewayEnabled false.
        Iterator<Unit> it = this.domain.getNetworks().iterator();
        while (true) {
            if (!it.hasNext()) {
                gatewayEnabled = false;
                break;
            }
            Unit next = it.next();
            if (next.isGatewayOnThisDevice()) {
                gatewayEnabled = true;
                break;
            }
        }
        if (gatewayEnabled) {
            try {
                // An existing file is left untouched, so calling this repeatedly is harmless.
                if (!file.exists() && file.createNewFile()) {
                    Log2.debug("created " + file);
                }
            } catch (IOException e) {
                Log2.error("failed to create " + file + ": " + e, e);
            }
        } else if (file.exists()) {
            StringBuilder sb = new StringBuilder();
            sb.append(file.delete() ? "deleted " : "failed to delete ");
            sb.append(file);
            Log2.debug(sb.toString());
        }
    }

    /**
     * Spaces in the device part become underscores, e.g. maker "Maker", model "X 1", release "12"
     * give "Maker_X_1/12", and the result is the variant key name, "/", the app version, a space
     * and that device part.
     */
    public String buildUserAgent() {
        String device = (Build.MANUFACTURER + "_" + Build.MODEL + "/" + Build.VERSION.RELEASE).replace(" ", "_");
        String userAgent = this.appMode.key.name() + "/" + appVersion() + " " + device;
        Log2.debug("userAgent=" + userAgent);
        return userAgent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log2.debug("onActivityResult request code = " + requestCode + ", intent = " + intent);
        BluetoothConnector connector = this.bluetoothConnector;
        boolean handled = false;
        if (connector != null) {
            if (requestCode == 1) {
                // Result code 0 is the canceled result; the connector records it in
                // enableRequestCanceled, while any other result re-initializes it.
                if (resultCode == 0) {
                    Log2.debug("REQUEST_ENABLE_BT canceled");
                    connector.enableRequestCanceled = true;
                } else {
                    try {
                        connector.initialize(false);
                    } catch (Throwable t) {
                        Log2.error(connector + " handleActivityResult initialize " + t, t);
                    }
                }
                handled = true;
            } else if (requestCode == 2) {
                Log2.debug(connector + " location request " + resultCode);
                handled = true;
            }
        }
        if (!handled) {
            UI ui = this.mainUi;
            if (requestCode == 10) {
                // Only a zero result code with an intent is read as a scan; a null intent or
                // another code is just logged.
                if (resultCode == 0) {
                    if (intent != null) {
                        Barcode barcode = (Barcode) intent.getParcelableExtra("Barcode");
                        String barcodeValue = null;
                        if (barcode != null) {
                            barcodeValue = barcode.rawValue;
                        }
                        Log2.debug("Barcode value: " + barcodeValue);
                        // The pending listener is expected to be a SensorBarcodeListener; its
                        // page's network receives the scanned code together with the listener's
                        // flag.
                        if (ui.listener != null) {
                            SensorBarcodeListener barcodeListener = (SensorBarcodeListener) ui.listener;
                            SensorListPage sensorListPage = barcodeListener.sensorPage;
                            boolean flag = barcodeListener.flag;
                            if (sensorListPage.network != null) {
                                Unit network = sensorListPage.network;
                                network.addUnitFromCode(barcodeValue, 0, null, flag);
                            }
                        }
                    } else {
                        Log2.debug("Barcode not read");
                    }
                } else {
                    Log2.debug("Barcode failed: 10 data: " + intent);
                }
                // The listener is cleared in every code 10 case, so each scan result is consumed
                // once.
                ui.listener = null;
                handled = true;
            }
            if (!handled) {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiUtils.trace("onCreate");
        Application application = getApplication();
        if (application instanceof HasAndroidInjector) {
            AndroidInjection.inject(this);
            FragmentManager.enableDebugLogging(false);
            // On large screens with auto-rotate switched on, orientation 4 lets the sensor choose
            // the orientation.
            if (isLargeScreen() && Settings.System.getInt(getContentResolver(), "accelerometer_rotation", 0) == 1) {
                setRequestedOrientation(4);
            }
            if (savedInstanceState != null) {
                String string = savedInstanceState.getString("previousNetwork");
                if (string != null) {
                    UI.previousNetworkName = string;
                }
            }
            // The fragment factory must be set before super.onCreate so fragments the manager
            // creates go through it.
            getSupportFragmentManager().setFragmentFactory(appFactory);
            // Passing null keeps the superclass from restoring saved fragments; the one saved
            // value needed is read by hand above.
            super.onCreate(null);
            Log2.debug("onCreate " + savedInstanceState);
            // These static flags outlive the activity, so they are reset here to match the fresh
            // UI.
            UiUtils.alertShowing = false;
            ActionMenuDialog.dialogShowing = false;
            HelpDialogFragment2.helpVisible = false;
            this.running = false;
            // Clears the static scene bitmap cache.
            Arrays.fill(Scene.sceneBitmaps, null);
            // The default stream has no bridge URL; streams for foreign gateways are rebuilt from
            // the domain below.
            cloudStream = new CloudStream(getLifecycle(), domain, null);
            streams.clear();
            // foreignGateway maps each gateway name to an object whose enabled flag decides
            // whether a stream is made from its bridgeURL; the stream is stored under "@" plus the
            // name.
            JSONObject gateways = this.domain.foreignGateway;
            if (gateways != null) {
                JSONArray names = gateways.names();
                if (names != null) {
                    int length = names.length();
                    if (length > 0) {
                        for (int index = 0; index < length; index++) {
                            String name = names.optString(index);
                            JSONObject gateway = gateways.optJSONObject(name);
                            if (gateway != null) {
                                String bridgeUrl = gateway.optString("bridgeURL");
                                if (gateway.optBoolean("enabled")) {
                                    createStream("@" + name, bridgeUrl);
                                }
                            }
                        }
                    }
                }
            }
            UiUtils.trace("onCreated");
            // The permission check starts only after streams exist, and PermissionCallback
            // receives the result.
            checkPermissions(new PermissionCallback(this), null);
            return;
        }
        throw new RuntimeException(String.format("%s does not implement %s", application.getClass().getCanonicalName(), HasAndroidInjector.class.getCanonicalName()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug("onDestroy");
        // Deselects the network and group after the superclass has finished destroying the
        // activity.
        this.mainUi.setSelectedNetwork(null, false);
        this.mainUi.setSelectedGroup(null);
        UiUtils.trace("after onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log2.debug(this + " onNewIntent: " + intent);
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            String[] parts = null;
            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                if (scheme != null) {
                    String id = data.getHost();
                    if (id != null) {
                        if (scheme.equalsIgnoreCase("lightapp")) {
                            if (id.equalsIgnoreCase("scene")) {
                                Log2.debug("deeplink to " + data);
                                String path = data.getPath();
                                if (path != null && path.startsWith("/")) {
                                    Log2.debug("path " + path);
                                    parts = path.split("/");
                                }
                            }
                        } else if (scheme.equalsIgnoreCase("http") && id.equalsIgnoreCase("lightapp.example")) {
                            String webPath = data.getPath();
                            if (webPath != null && webPath.startsWith("/scene/")) {
                                Log2.debug("deeplink to " + data);
                                parts = webPath.substring(6).split("/");
                            }
                        }
                    }
                }
            }
            // Only a network id and a scene id are accepted; a longer or shorter path is ignored.
            if (parts != null && parts.length == 3) {
                String networkId = parts[1];
                int sceneId = UiUtils.parseInt(parts[2], 10);
                byte[] bytes = UiUtils.EMPTY_BYTES;
                Unit network;
                // Network id "0" means the first known network, or nothing when the list is empty;
                // any other id is found or created in the domain.
                if (Objects.equals(networkId, "0")) {
                    network = !this.domain.getNetworks().isEmpty() ? this.domain.getNetworks().get(0) : null;
                } else {
                    network = this.domain.findOrCreateNetwork(networkId, true);
                }
                if (network != null) {
                    Log2.debug("open network " + networkId + " with scene " + sceneId);
                    // The scene is opened by a listener queued on the network after the UI returns
                    // to the splash screen, not immediately.
                    this.mainUi.returnToSplashScreen(network);
                    OpenSceneListener listener = new OpenSceneListener(network, sceneId);
                    network.pendingTasks.add(listener);
                }
            }
            return;
        }
        // The NFC flow authenticates to the tag, checks its model text and firmware version,
        // writes channel and mode settings, then builds a pairing code from the tag address and
        // key and adds it to the page's device. Every failure path closes the tag and shows an
        // error on the page.
        Tag tag = (Tag) intent.getParcelableExtra("android.nfc.extra.TAG");
        DolphinNfcPage dolphinNfcPage = this.mainUi.dolphinNfcPage;
        if (tag != null && dolphinNfcPage != null) {
            Log2.debug(dolphinNfcPage + " tag: " + tag);
            MifareUltralight mifareUltralight = MifareUltralight.get(tag);
            if (mifareUltralight != null) {
                Log2.debug(dolphinNfcPage + " mfu: " + mifareUltralight);
                Unit device = dolphinNfcPage.device;
                // Only devices in one of the two mode values can be paired this way; any other
                // mode reports incompatible.
                if (device != null && (device.mode == NetworkMode.NetworkMode2M || device.mode == NetworkMode.NetworkMode1M)) {
                    try {
                        mifareUltralight.connect();
                        // PWD_AUTH (0x1B) with the tag's password before reading and writing pages
                        byte[] authCommand = new byte[5];
                        authCommand[0] = 27;
                        authCommand[1] = 0;
                        authCommand[2] = 0;
                        // The password bytes differ for sensors and switches.
                        authCommand[3] = (byte) (dolphinNfcPage.sensor ? -27 : -30);
                        authCommand[4] = (byte) (dolphinNfcPage.sensor ? 0 : 21);
                        mifareUltralight.transceive(authCommand);
                        String model = "PTM215B";
                        String addrCount;
                        if (dolphinNfcPage.sensor) {
                            // For a sensor the hex of pages 0x1C-0x1F is kept in addrCount for the
                            // address used later.
                            addrCount = UiUtils.toHex(mifareUltralight.readPages(28));
                            Log2.debug("pages 1C-1F " + addrCount);
                            String sensorModel = new String(mifareUltralight.readPages(20), StandardCharsets.US_ASCII);
                            Log2.debug("sensor model: " + sensorModel);
                            if (!sensorModel.startsWith("+30PE6221-K515")) {
                                mifareUltralight.close();
                                dolphinNfcPage.showError(R.string.dolphin_error_invalid);
                                return;
                            }
                        } else {
                            addrCount = UiUtils.toHex(mifareUltralight.readPages(6));
                            Log2.debug("pages 6-9: " + addrCount);
                            String switchName = new String(mifareUltralight.readPages(4), StandardCharsets.US_ASCII);
                            Log2.debug("switch name: " + switchName);
                            // The switch name is accepted in three spellings.
                            if (!switchName.startsWith(model) && !switchName.startsWith("PTM 215B") && !switchName.startsWith("PTM-215B")) {
                                mifareUltralight.close();
                                dolphinNfcPage.showError(R.string.dolphin_error_invalid);
                                return;
                            }
                        }
                        byte[] versionPages = mifareUltralight.readPages(dolphinNfcPage.sensor ? 24 : 10);
                        Log2.debug("pages " + (dolphinNfcPage.sensor ? "0x18-0x1B: " : "10-13: ") + UiUtils.toHex(versionPages));
                        // Sensors skip this check; for switches, hex characters 20-24 of pages 6-9
                        // must be "03da" and characters 24-32 must be all zeros, otherwise the tag
                        // is reported invalid.
                        if (dolphinNfcPage.sensor || (addrCount.substring(20, 24).equals("03da") && addrCount.substring(24, 32).equals("00000000"))) {
                            byte[] configPage;
                            if (dolphinNfcPage.sensor) {
                                configPage = null;
                            } else {
                                configPage = mifareUltralight.readPages(14);
                            }
                            if (dolphinNfcPage.sensor) {
                                byte[] extraPages = mifareUltralight.readPages(36);
                                Log2.debug("p 0x24-0x27: " + UiUtils.toHex(extraPages));
                            } else {
                                Log2.debug("pages 14-17: " + UiUtils.toHex(configPage));
                                // For switches addrCount is replaced by the version pages, so the
                                // address and count used for the pairing code come from pages
                                // 10-13 and not from pages 6-9.
                                addrCount = UiUtils.toHex(versionPages);
                            }
                            // A sensor whose first version byte does not match falls through to
                            // the invalid-tag error below.
                            if (dolphinNfcPage.sensor && versionPages[0] != 80) {
                                mifareUltralight.close();
                            } else {
                                // Version digits are stored as ASCII
                                int tens = ((versionPages[dolphinNfcPage.sensor ? 3 : 2] & 255) - 48) * 10;
                                int ones = (versionPages[dolphinNfcPage.sensor ? 4 : 3] & 255) - 48;
                                int versionLength = dolphinNfcPage.sensor ? 5 : 4;
                                // ASCII digits minus 48 give their value, e.g. bytes "0" and "7"
                                // give 0*10 + 7 = 7. Switches need at least 4 and sensors at least
                                // 2, or the old-firmware error is shown.
                                int version = tens + ones;
                                Log2.debug("device version: " + new String(versionPages, 0, versionLength, StandardCharsets.US_ASCII) + ", v=" + version);
                                if (version < (dolphinNfcPage.sensor ? 2 : 4)) {
                                    mifareUltralight.close();
                                    dolphinNfcPage.showError(R.string.dolphin_error_old);
                                    return;
                                }
                                // Switches support the 2M mode from version 7, sensors from
                                // version 2; a 2M device with an older switch gets the
                                // incompatible error below.
                                boolean supports2M = version >= (dolphinNfcPage.sensor ? 2 : 7);
                                if (dolphinNfcPage.device.mode != NetworkMode.NetworkMode2M || supports2M) {
                                    String key = UiUtils.toHex(mifareUltralight.readPages(dolphinNfcPage.sensor ? 32 : 20));
                                    byte[] channelBytes = {0, 0, 0, 0};
                                    if (configPage != null) {
                                        System.arraycopy(configPage, 0, channelBytes, 0, 4);
                                    }
                                    // channels holds two channel numbers, one per byte; when
                                    // either byte is zero only one channel is used and the mode
                                    // byte is 3 instead of 2.
                                    short channels = dolphinNfcPage.device.channels;
                                    channelBytes[0] = 32;
                                    int high = (channels >> 8) & 255;
                                    int low = channels & 255;
                                    boolean singleChannel = low == 0 || high == 0;
                                    int channelMode = 2;
                                    if (singleChannel) {
                                        channelMode = 3;
                                    }
                                    // Adding 16 marks 2M operation, e.g. a 2M device on a
                                    // supporting tag with one channel writes 19, otherwise 3.
                                    channelBytes[1] = (byte) ((dolphinNfcPage.device.mode == NetworkMode.NetworkMode2M && supports2M) ? (byte) (channelMode + 16) : channelMode);
                                    if (!dolphinNfcPage.sensor) {
                                        Log2.debug("written1 page 14: " + UiUtils.toHex(channelBytes));
                                        mifareUltralight.writePage(14, channelBytes);
                                        Log2.debug("written page 14: " + UiUtils.toHex(channelBytes));
                                        // Switches write the mode to page 14 and clear byte 3;
                                        // sensors keep the mode byte in byte 3 for the next write.
                                        channelBytes[3] = 0;
                                    } else {
                                        channelBytes[3] = channelBytes[1];
                                    }
                                    // Each channel number is offset by 39, e.g. channels 0x0B11
                                    // gives high 11 and low 17, written as 56 and 50; a single
                                    // channel 0x000B writes 50 and a zero.
                                    if (singleChannel) {
                                        channelBytes[0] = (byte) ((low != 0 ? low : high) + 39);
                                        channelBytes[1] = 0;
                                    } else {
                                        channelBytes[0] = (byte) (low + 39);
                                        channelBytes[1] = (byte) (high + 39);
                                    }
                                    channelBytes[2] = 0;
                                    // The channel page is 24 for switches and 0x41 for sensors;
                                    // sensors also get a fixed page 0x49.
                                    mifareUltralight.writePage(dolphinNfcPage.sensor ? 65 : 24, channelBytes);
                                    Log2.debug("written page " + (dolphinNfcPage.sensor ? "0x41: " : "24: ") + UiUtils.toHex(channelBytes));
                                    if (dolphinNfcPage.sensor) {
                                        byte[] sensorConfig = {0, 0, 2, 0};
                                        mifareUltralight.writePage((byte) 73, sensorConfig);
                                        Log2.debug("written page 0x49 " + UiUtils.toHex(sensorConfig));
                                    }
                                    mifareUltralight.close();
                                    Log2.debug("new format: addrcount=" + addrCount + " key=*** channels=" + UiUtils.toHex(channelBytes));
                                    // For sensors the address is the first eight hex characters of
                                    // pages 0x1C-0x1F; for switches it is characters 16-24 of the
                                    // version pages.
                                    String address = dolphinNfcPage.sensor ? addrCount.substring(0, 8) : addrCount.substring(16, 24);
                                    String dmcCode = (dolphinNfcPage.sensor ? "EMDCB" : model) + "ID" + address + "OOB" + key;
                                    Log2.debug("dmcCode: " + dmcCode.replace(key, "***"));
                                    // The pairing code is the model prefix, "ID", the address,
                                    // "OOB" and the key read from the tag. The count argument is
                                    // the last eight hex characters of addrCount parsed as hex for
                                    // switches, and 0 for sensors.
                                    dolphinNfcPage.device.addUnitFromCode(dmcCode, dolphinNfcPage.sensor ? 0 : Integer.parseInt(addrCount.substring(24, 32), 16), dolphinNfcPage.nfcSettings, dolphinNfcPage.sensor);
                                    UiUtils.closePage(instance, dolphinNfcPage.parentPage, dolphinNfcPage);
                                    return;
                                }
                                mifareUltralight.close();
                                dolphinNfcPage.showError(R.string.dolphin_error_incompatible);
                                return;
                            }
                        } else {
                            mifareUltralight.close();
                        }
                        dolphinNfcPage.showError(R.string.dolphin_error_invalid);
                    } catch (Exception e) {
                        Log2.error("handle nfc tag: " + e, e);
                        dolphinNfcPage.showError(R.string.dolphin_error_failed);
                    }
                } else {
                    dolphinNfcPage.showError(R.string.dolphin_error_incompatible);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable t) {
            Log2.error("Casa.onSaveInstanceState " + t, t);
        }
        Unit unit = this.domain.currentNetwork;
        // placeId is stored so onRestoreInstanceState can look the network up; 0 marks no open
        // network.
        outState.putInt("openedNetwork", unit != null ? unit.placeId : 0);
        outState.putString("previousNetwork", UI.previousNetworkName);
        Log2.debug("onSaveInstanceState " + outState);
        this.mainUi.clearNotifications();
    }

    @Override
    public void onStart() {
        Log2.debug("onStart");
        IntentFilter intentFilter = new IntentFilter();
        // Registered on each start and unregistered in onStop, so the receivers only run while the
        // activity is started.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(this.connectivityReceiver, intentFilter);
        IntentFilter powerOffFilter = new IntentFilter();
        powerOffFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        powerOffFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
        registerReceiver(this.powerOffReceiver, powerOffFilter);
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // If the default handler is already a CrashHandler, its wrapped handler is taken so
        // repeated starts do not stack CrashHandler instances.
        if (defaultUncaughtExceptionHandler instanceof CrashHandler) {
            defaultUncaughtExceptionHandler = ((CrashHandler) defaultUncaughtExceptionHandler).defaultHandler;
        }
        Log2.debug("default exception handler " + defaultUncaughtExceptionHandler + " activity=" + this + " application=" + getApplication());
        // A new CrashHandler wraps the original default handler on each start.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, defaultUncaughtExceptionHandler));
        super.onStart();
        // Re-handles the launch intent so a deep link or NFC tag that started the activity is
        // processed.
        onNewIntent(getIntent());
        UiUtils.trace("after onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        this.running = false;
        Log2.debug("onStop: bluetooth " + this.bluetoothConnector);
        unregisterReceiver(this.connectivityReceiver);
        unregisterReceiver(this.powerOffReceiver);
        UiUtils.trace("after onStop");
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        Log2.debug("onAttachFragment " + fragment);
        UI ui = this.mainUi;
        String screen = fragment.getTag();
        // A screen view is sent only when a tracker exists, using the fragment tag as the screen
        // name in the "&cd" field.
        if (ui.tracker != null) {
            // Build the screen-view hit parameters
            Map<String, String> hitParams = new HitBuilders.ScreenViewBuilder().build();
            Log2.debug("sendGA: screen=" + screen + " params=" + hitParams);
            ui.tracker.set("&cd", screen);
            ui.tracker.send(hitParams);
        }
        // Every fragment except the scanner resets the content background to the main page color.
        if (!"scanner".equals(fragment.getTag())) {
            Window window = getWindow();
            if (window != null) {
                ViewGroup viewGroup = (ViewGroup) window.findViewById(android.R.id.content);
                if (viewGroup != null) {
                    viewGroup.setBackgroundColor(UiUtils.getColor(this, R.color.mainpagebg));
                }
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A view intent whose URL matches the user agreement or privacy policy link opens
        // AboutPage inside the app and returns without starting another activity; every other
        // intent takes the normal path.
        if (requestCode == -1) {
            Uri data = intent.getData();
            String url = data != null ? data.toString() : "";
            if (java.util.Objects.equals(url, UiUtils.getString(this, R.string.license_url_user_agreement)) || java.util.Objects.equals(url, UiUtils.getString(this, R.string.license_url_privacy_policy))) {
                String previous = UI.previousNetworkName;
                PopupFragment page = PopupFragment.create(AboutPage.class.getName(), null, null, null);
                UI.showPage(page, "AboutPage", true, true);
                ((AboutPage) page).pageName = url;
                return;
            }
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public ViewModel provideViewModel() {
        // The injected factory is used when present, otherwise the activity's default factory.
        ViewModelProvider.Factory store;
        if (this.modelStoreOwner != null) {
            store = this.modelStoreOwner;
        } else {
            store = getDefaultViewModelProviderFactory();
        }
        // The store keeps one AppViewModel under ViewModelProvider's default key; a missing one is
        // created by the factory.
        return new ViewModelProvider(getViewModelStore(), store).get(AppViewModel.class);
    }

    public String getDeviceName() {
        // The Bluetooth adapter name is reported only while the connector has at least one
        // connection; otherwise, or without an adapter, the build model name is used.
        BluetoothConnector connector = this.bluetoothConnector;
        if (connector == null || connector.connectionCount() <= 0) {
            return Build.MODEL;
        }
        BluetoothAdapter adapter = this.bluetoothAdapter;
        return adapter != null ? adapter.getName() : Build.MODEL;
    }

    public Domain getDomain() {
        return this.domain;
    }

    public boolean isPaused() {
        // Every lifecycle state below RESUMED counts as paused, including the created and started
        // states.
        return !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    public boolean isClosing() {
        // True during finish or after destruction.
        return isFinishing() || isDestroyed();
    }
}
