/*
 * Runs the app's single main screen and owns its long-lived services: the session, controller hub,
 * push registrar, bridge driver, Bluetooth controller, navigator and a map of named stream
 * clients. onCreate builds them in dependency order. onStart registers the receivers and crash
 * handler, resumes every service and routes the launch intent through deep-link and NFC handling.
 * onStop pauses services only when no session network is connected, and onDestroy tears everything
 * down. Other classes reach the services through getters and can restart them with restartApp,
 * applyConfig, resetBridge or shutdownBluetooth.
 */
package veldenia.ambi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import veldenia.ambi.service.bluetooth.BluetoothController;
import veldenia.ambi.service.bluetooth.PermissionCallback;
import veldenia.ambi.service.control.ControllerHub;
import veldenia.ambi.service.bridge.BridgeDriver;
import veldenia.ambi.service.stream.StreamClient;
import veldenia.ambi.helper.ActivityHelper;
import veldenia.ambi.ui.DebugFlags;
import veldenia.ambi.ui.NfcHandler;
import veldenia.ambi.ui.TraceFlags;
import veldenia.ambi.ui.UiNavigator;
import veldenia.ambi.gcm.PushRegistrar;
import veldenia.ambi.model.AppSettings;
import veldenia.ambi.model.Network;
import veldenia.ambi.model.Scene;
import veldenia.ambi.model.ServiceLifecycle;
import veldenia.ambi.model.Session;
import veldenia.ambi.util.AppLog;
import veldenia.ambi.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Casa extends Activity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Brand value resolved once when the class loads; it decides whether onCreate creates a bridge
     * driver and gives the first part of the user agent.
     */
    private static final Brand brand;

    private Session session;
    private Object userData;
    ConnectivityManager connectivity;
    ControllerHub controller;
    private PushRegistrar pushRegistrar;
    private StreamClient defaultStream;
    /**
     * Stream clients keyed by name: "@" plus a bridge name for configured bridges, or the raw URL
     * for streams requested by address; every entry is resumed, paused and stopped along with the
     * other services.
     */
    private final Map streams;
    BridgeDriver bridge;
    private BluetoothController bluetooth;
    private UiNavigator navigator;
    private BroadcastReceiver connectivityReceiver;
    /**
     * True only from onRestart until the next onResume or onStop, so it is set during the onStart
     * that follows a restart; wasRestarted reads and clears it.
     */
    private boolean restarted;
    private BroadcastReceiver shutdownReceiver;
    private Thread.UncaughtExceptionHandler crashHandler;
    /**
     * Handler that was installed before ours, kept so the crash handler can chain to it and
     * unregisterListeners can put it back.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Callback waiting on the permission request with code 100; it is set only when a request is
     * actually sent and cleared once the result arrives.
     */
    private PermissionCallback permissionCallback;
    private NfcAdapter nfcAdapter;
    private ActivityHelper activityHelper;
    /**
     * Built in the constructor rather than in onCreate because the Session created there takes it
     * as an argument.
     */
    private final ServiceLifecycle lifecycle;

    static {
        brand = Brand.current();
    }

    public Casa() {
        AppUtil.trace("CASA");
        // The lifecycle object gets this activity before onCreate has run, so it must not rely on
        // activity state being ready when it is constructed.
        lifecycle = new ServiceLifecycle(this);
        streams = new HashMap();
    }

    private void loadBridges() {
        JSONObject jsonbridges = session.getBridgeConfig();
        if (jsonbridges != null) {
            JSONArray names = jsonbridges.names();
            if (names != null && names.length() > 0) {
                for (int index = 0; index < names.length(); ++index) {
                    String jsonname = names.optString(index);
                    JSONObject jsonbridge = jsonbridges.optJSONObject(jsonname);
                    if (jsonbridge != null) {
                        String jsonURL = jsonbridge.optString("bridgeURL");
                        if (jsonbridge.optBoolean("enabled"))
                            createStream("@" + jsonname, jsonURL);
                    }
                }
            }
        }
    }

    private String getBrandName() {
        return brand.name();
    }

    /**
     * The null check keeps onCreate and each onStart, which both call registerListeners, from
     * registering a second receiver for connectivity changes.
     */
    private void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            connectivityReceiver = new ConnectivityReceiver(this);
            registerReceiver(connectivityReceiver, intentfilter);
        }
    }

    private void registerShutdownReceiver() {
        if (shutdownReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.ACTION_SHUTDOWN");
            filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
            shutdownReceiver = new ShutdownReceiver(this);
            registerReceiver(shutdownReceiver, filter);
        }
    }

    /**
     * Saves the current default handler and passes it to the crash handler, so it can still be
     * called after the crash is recorded.
     */
    private void installExceptionHandler() {
        if (crashHandler == null) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            AppLog.log((new StringBuilder()).append("default exception handler ").append(previousHandler).append(" activity=").append(this).append(" application=").append(getApplication()).toString());
            crashHandler = new CrashHandler(this, previousHandler);
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    /**
     * Registers the receivers and the crash handler; each is installed only once.
     */
    private void registerListeners() {
        registerConnectivityReceiver();
        registerShutdownReceiver();
        installExceptionHandler();
    }

    /**
     * Undoes registerListeners; the previous default handler is only restored when one existed,
     * but the fields are cleared either way so a later registerListeners installs a fresh handler.
     */
    private void unregisterListeners() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }
        if (crashHandler != null) {
            if (previousHandler != null)
                Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            previousHandler = null;
            crashHandler = null;
        }
    }

    /**
     * Returns true as soon as any network in the session reports connected; with no session or no
     * networks it returns false. onStop and updateGatewayFlag use this to decide whether work
     * keeps running.
     */
    private boolean hasConnectedNetwork() {
        if (session != null) {
            Iterator iterator = session.getNetworks().iterator();
            while (iterator.hasNext()) {
                Network network = (Network) iterator.next();
                if (network.isConnected())
                    return true;
            }
        }
        return false;

    }

    /**
     * Called from onDestroy: listeners go first so no broadcast or crash callback reaches services
     * being stopped, the navigator is cleared, and services are paused before being stopped. The
     * Bluetooth reference is dropped last, so getBluetoothDeviceCount returns 0 afterwards.
     */
    final void teardown() {
        unregisterListeners();
        navigator.showNetwork((Network) null, false);
        navigator.showScene((Scene) null);
        pauseServices();
        stopServices();
        bluetooth = null;
    }

    /**
     * Each service is null-checked because this runs from onStart, applyConfig and restartApp, and
     * fields such as the bridge can stay null for some brands. The controller resumes before the
     * session, the reverse of the pause order.
     */
    private void resumeServices() {
        if (controller != null)
            controller.resume();
        if (session != null)
            session.resume();
        if (pushRegistrar != null)
            pushRegistrar.resume();
        if (defaultStream != null)
            defaultStream.resume();
        // The loop body is empty; the for update clause resumes each stream client in turn.
        for (Iterator iterator = streams.values().iterator(); iterator.hasNext(); (((StreamClient) iterator.next())).resume()) ;
        if (bridge != null)
            bridge.resume();
        if (bluetooth != null)
            bluetooth.resume();
        if (navigator != null)
            navigator.resume();
        if (lifecycle != null)
            lifecycle.resume();
        if (activityHelper != null)
            activityHelper.resume();
    }

    /**
     * Stops activity without releasing services; the session is paused first and the push
     * registrar near the end, mirroring resumeServices in most but not all positions.
     */
    private void pauseServices() {
        if (session != null)
            session.pause();
        if (controller != null)
            controller.pause();
        if (defaultStream != null)
            defaultStream.pause();
        for (Iterator iterator = streams.values().iterator(); iterator.hasNext(); (((StreamClient) iterator.next())).pause()) ;
        if (bridge != null)
            bridge.pause();
        if (bluetooth != null)
            bluetooth.pause();
        if (navigator != null)
            navigator.pause();
        if (lifecycle != null)
            lifecycle.pause();
        if (pushRegistrar != null)
            pushRegistrar.pause();
        if (activityHelper != null)
            activityHelper.pause();
    }

    /**
     * Runs after pauseServices in teardown and restartApp; the streams stay in the map, so a later
     * resumeServices reuses the same stream objects.
     */
    private void stopServices() {
        if (session != null)
            session.stop();
        if (controller != null)
            controller.stop();
        if (defaultStream != null)
            defaultStream.stop();
        for (Iterator iterator = streams.values().iterator(); iterator.hasNext(); (((StreamClient) iterator.next())).stop()) ;
        if (bridge != null)
            bridge.stop();
        if (bluetooth != null)
            bluetooth.stop();
        if (navigator != null)
            navigator.stop();
        if (lifecycle != null)
            lifecycle.stop();
        if (pushRegistrar != null)
            pushRegistrar.stop();
        if (activityHelper != null)
            activityHelper.stop();
    }

    /**
     * Joins manufacturer, product, device, hardware and serial with "/" into one string that
     * onCreate passes to the session as the device id; it needs no permission check here.
     */
    @SuppressLint("HardwareIds")
    private String getDeviceFingerprint() {
        return (new StringBuilder())
                .append(Build.MANUFACTURER)
                .append("/")
                .append(Build.PRODUCT)
                .append("/")
                .append(Build.DEVICE)
                .append("/")
                .append(Build.HARDWARE)
                .append("/")
                .append(Build.SERIAL)
                .toString();
    }

    /**
     * Returns null when name or url is null, when the URL does not parse, or when the scheme is
     * not one of http, https, ws or wss; any other result is stored in the map, replacing an
     * earlier stream with the same name.
     */
    private StreamClient createStream(String name, String url) {
        StreamClient stream;
        if (url == null || name == null) {
            stream = null;
        } else {
            try {
                URI uri = new URI(url);
                if (!uri.isAbsolute())
                    uri = new URI((new StringBuilder()).append("http://").append(url).toString());
                String scheme = uri.getScheme();
                if (scheme == null || scheme.length() == 0) {
                    stream = null;
                } else {
                    if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("ws") && !scheme.equals("wss")) {
                        stream = null;
                    } else {
                        AppLog.log((new StringBuilder()).append("created stream ").append(name).append(", ").append(uri).toString());
                        stream = new StreamClient(session, uri);
                        // The stream is only stored here; resuming is left to the caller or to the
                        // next resumeServices.
                        streams.put(name, stream);
                    }
                }
            } catch (URISyntaxException e) {
                AppLog.logError((new StringBuilder()).append("createFor(").append(name).append(",").append(url).append("): ").append(e).toString(), e);
                stream = null;
            }
        }
        return stream;
    }

    /**
     * Lets other classes of the package store a crash report.
     */
    static void recordCrash(Casa casa, Thread thread, Throwable throwable) {
        casa.saveCrash(thread, throwable);
    }

    /**
     * Writes a single "crash" file in the session storage directory holding the time, app version,
     * build time, thread and exception, followed by the stack trace. Every Throwable is caught so
     * that a failure while recording cannot raise a second error inside the crash handler.
     */
    private void saveCrash(Thread thread, Throwable throwable) {
        try {
            File file = new File(Session.getStorageDir(), "crash");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(buffer);
            out.append(Calendar.getInstance().getTime().toString());
            out.append(": uncaught exception version=").append(getAppVersion()).append(" buildtime=").append(AppUtil.getBuildTime(this)).append(" thread=").append(String.valueOf(thread)).append(" ex=").append(String.valueOf(throwable));
            out.append('\n');
            throwable.printStackTrace(out);
            out.flush();
            AppUtil.writeFile(file, buffer.toByteArray());
        } catch (Throwable error) {
            AppLog.logError("saveCrash " + error, error);
        }
    }

    /**
     * Returns false only for intents whose action is not VIEW; any VIEW intent counts as handled,
     * even when its URI matches neither form, so onNewIntent then skips the NFC tag check.
     */
    private boolean handleDeeplink(Intent intent) {
        boolean handled;
        String[] path = null;
        if (!"android.intent.action.VIEW".equals(intent.getAction())) {
            handled = false;
        } else {
            Uri data = intent.getData();
            if (data.getScheme().equalsIgnoreCase("lightapp")) {
                if (data.getHost().equalsIgnoreCase("scene")) {
                    AppLog.log((new StringBuilder()).append("deeplink to ").append(data).toString());
                    String dataPath = data.getPath();
                    if (dataPath != null && dataPath.startsWith("/")) {
                        AppLog.log((new StringBuilder()).append("path ").append(dataPath).toString());
                        path = dataPath.split("/");
                    }
                }
            } else if (data.getScheme().equalsIgnoreCase("http") && data.getHost().equalsIgnoreCase("lightapp.example")) {
                String webPath = data.getPath();
                if (webPath != null && webPath.startsWith("/scene/")) {
                    AppLog.log((new StringBuilder()).append("deeplink to ").append(data).toString());
                    // Cutting the first six characters of "/scene/net1/5" leaves "/net1/5", so
                    // both URI forms produce the same three-part array with an empty first
                    // element.
                    path = webPath.substring(6).split("/");
                }
            }
            // Only a path of exactly network and scene parts opens anything; the scene number is
            // parsed in base 10, and the scene is shown by the callback once the network reports
            // ready.
            if (path != null && path.length == 3) {
                String networkName = path[1];
                int sceneid = AppUtil.parseInt(path[2], 10);
                Network network = findNetwork(networkName);
                if (network != null) {
                    AppLog.log((new StringBuilder()).append("open network ").append(networkName).append(" with scene ").append(sceneid).toString());
                    navigator.openNetwork(network);
                    network.whenReady(new DeeplinkCallback(this, network, sceneid));
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Returns a new formatter on each call because SimpleDateFormat is not thread-safe; the US
     * locale keeps the 14-digit year-to-second output in ASCII digits.
     */
    public static SimpleDateFormat createTimestampFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    /**
     * The name "0" selects the first network of the session, or null if there is none; any other
     * name goes to the session's own lookup.
     */
    private Network findNetwork(String name) {
        Network network = null;
        if (AppUtil.equal(name, "0")) {
            if (session.getNetworks().size() > 0)
                network = (Network) session.getNetworks().get(0);
        } else
            network = session.findNetwork(name, true);
        return network;
    }

    public static Brand getBrand() {
        return brand;
    }

    /**
     * Reads the marker file that updateGatewayFlag creates while a network is connected and
     * deletes when none is.
     */
    public static boolean hasGatewayFile() {
        return (new File(Session.getStorageDir(), "gw")).exists();
    }

    /**
     * Restarts the bridge by cycling pause, stop and resume; nothing happens when no bridge was
     * created.
     */
    public void resetBridge() {
        if (bridge != null) {
            bridge.pause();
            bridge.stop();
            bridge.resume();
        }
    }

    public int getBluetoothDeviceCount() {
        return bluetooth != null ? bluetooth.getDeviceCount() : 0;
    }

    /**
     * Read-once: a second call returns false until the next onRestart.
     */
    public boolean wasRestarted() {
        boolean restartedBefore = restarted;
        restarted = false;
        AppLog.log("isRestarted " + restartedBefore);
        return restartedBefore;
    }

    /**
     * Prefers the name reported by the Bluetooth controller when it knows at least one device,
     * otherwise falls back to the phone model.
     */
    public String getDeviceName() {
        if (bluetooth != null && bluetooth.getDeviceCount() > 0)
            return bluetooth.getDeviceName();
        return Build.MODEL;
    }

    public Object getUserData() {
        return userData;
    }

    /**
     * A null name means the "default" entry; returns null when there is no session, no bridge
     * config, no such entry or no "bridgeURL" in it.
     */
    public String getBridgeUrl(String bridgename) {
        String bridgeurl = null;
        if (session != null) {
            JSONObject jsonbridges = session.getBridgeConfig();
            if (jsonbridges != null) {
                if (bridgename == null)
                    bridgename = "default";
                JSONObject jsonbridge = jsonbridges.optJSONObject(bridgename);
                if (jsonbridge != null)
                    bridgeurl = jsonbridge.optString("bridgeURL", null);
            }
        }
        return bridgeurl;
    }

    /**
     * The callback gets false when no request is needed (below API 23, or everything already
     * granted) and true from onRequestPermissionsResult after a request, whichever permissions the
     * user granted.
     */
    public void checkPermissions(PermissionCallback callback, String[] permissions) {
        boolean missing = false;

        if (Build.VERSION.SDK_INT >= 23) {
            String[] requested = {android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // A caller's list replaces the three default permissions entirely rather than adding
            // to them.
            if (permissions != null)
                requested = permissions;
            String[] toCheck = requested;
            int permissionCount = toCheck.length;
            int perm = 0;
            missing = false;
            // Stops at the first permission not granted; one missing entry is enough to request
            // the whole list again.
            while (!missing && perm < permissionCount) {
                String permission = toCheck[perm];
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                    ++perm;
                else
                    missing = true;
            }
            if (missing) {
                permissionCallback = callback;
                try {
                    // If the request throws, the callback stays stored and is never called from
                    // here.
                    requestPermissions(toCheck, 100);
                } catch (Exception e) {
                    AppLog.logError((new StringBuilder()).append("checkPermissions ").append(e).toString(), e);
                }
            } else {
                callback.onPermissionResult(false);
            }
        } else {
            callback.onPermissionResult(false);
        }
    }

    public void setUserData(Object value) {
        userData = value;
    }

    /**
     * Adds the user agent, diagnostics from the session, Bluetooth and bridge when present,
     * whether a notification token exists, and reachability flags to the given object; a JSON
     * error is logged and leaves the keys already written in place.
     */
    public void addDiagnostics(JSONObject json) {
        try {
            json.put("client", getUserAgent());
            if (session != null)
                session.addDiagnostics(json);
            if (bluetooth != null)
                bluetooth.addDiagnostics(json);
            if (bridge != null)
                bridge.addDiagnostics(json);
            json.put("notificationsEnabled", (session != null) && (session.getNotificationToken() != null));
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService("connectivity");
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            // Network type 1 is the Wi-Fi type, so this is true only when the active network is
            // connected Wi-Fi; internetReachability accepts any connected active network.
            json.put("wifiReachability", (networkInfo != null) && (networkInfo.getType() == 1) && (networkInfo.isConnected()));
            json.put("internetReachability", (networkInfo != null) && (networkInfo.isConnected()));
        } catch (JSONException e) {
            AppLog.logError((new StringBuilder()).append(this).append(" buildDiagnostics ").append(e).toString(), e);
        }
    }

    public StreamClient getStream(String streamid) {
        StreamClient stream;
        if (streamid == null)
            streamid = "@default";
        stream = (StreamClient) streams.get(streamid);
        if (stream != null) {
            return stream;
        }
        String bridgename = null;
        if (streamid.startsWith("@"))
            bridgename = getBridgeUrl(streamid.substring(1));
        else
            bridgename = streamid;
        if (bridgename == null) {
            stream = null;
        } else {
            stream = createStream(streamid, bridgename);
            // A stream created on demand is resumed immediately, since resumeServices may already
            // have run for this start.
            if (stream != null)
                stream.resume();
        }
        if (stream != null) return stream;
        return null;
    }

    /**
     * All services are paused while the config is applied, then resumed afterwards.
     */
    public void applyConfig(JSONObject config) {
        pauseServices();
        if (session != null)
            session.applyConfig(config);
        if (bluetooth != null)
            bluetooth.applyConfig(config);
        if (bridge != null)
            bridge.applyConfig(config);
        resumeServices();
    }

    public UiNavigator getNavigator() {
        return navigator;
    }

    public ControllerHub getController() {
        return controller;
    }

    public StreamClient getDefaultStream() {
        return defaultStream;
    }

    public NfcAdapter getNfcAdapter() {
        return nfcAdapter;
    }

    public String getBuildDate() {
        return "20190409";
    }

    /**
     * Falls back to a fixed string if the package manager cannot find this package's own info.
     */
    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logError((new StringBuilder()).append("appVersion ").append(e).toString(), e);
        }
        return "20190409";
    }

    public FragmentManager getFragments() {
        return getFragmentManager();
    }

    /**
     * Masks the size bits of screenLayout; values 3 and above are the large and extra-large size
     * classes.
     */
    public boolean isTablet() {
        return (getResources().getConfiguration().screenLayout & 0xf) >= 3;
    }

    /**
     * The crash report methods below and saveCrash all use the same "crash" file in the session
     * storage directory.
     */
    public boolean hasCrashReport() {
        return new File(Session.getStorageDir(), "crash").exists();
    }

    public byte[] getCrashReport() {
        byte[] data = null;
        File f = new File(Session.getStorageDir(), "crash");
        if (f.exists())
            data = AppUtil.readFile(f);
        return data;
    }

    public void clearCrashReport() {
        AppUtil.deleteFile(new File(Session.getStorageDir(), "crash"));
    }

    public ConnectivityManager getConnectivity() {
        return connectivity;
    }

    /**
     * Offers the result to the activity helper, then Bluetooth, then the navigator; the first that
     * claims it stops the chain, and only an unclaimed result reaches the superclass.
     */
    protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
        if ((activityHelper != null && activityHelper.handleActivityResult(requestcode, resultcode, intent)) || (bluetooth != null && bluetooth.handleActivityResult(requestcode, resultcode)) || (navigator != null && navigator.handleActivityResult(requestcode, resultcode, intent)))
            return;
        super.onActivityResult(requestcode, resultcode, intent);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        AppLog.log("onAttachFragment " + fragment);
        super.onAttachFragment(fragment);
        navigator.onFragmentAttached(fragment.getTag());
        // Every fragment except the one tagged "scanner" resets the content background to the main
        // page color.
        if (!"scanner".equals(fragment.getTag())) {
            Window window = getWindow();
            if (window != null) {
                ViewGroup decorview = (ViewGroup) window.findViewById(android.R.id.content);
                if (decorview != null)
                    decorview.setBackgroundColor(AppUtil.resourcesOf(this).getColor(R.color.mainpagebg));
            }
        }
    }

    public void onAttachedToWindow() {
        AppLog.log("onAttachedToWindow");
        super.onAttachedToWindow();
        navigator.setRootView(navigator.findView(android.R.id.content));
    }

    public void onBackStackChanged() {
        navigator.updateBackButton();
        navigator.updateTitle();
    }

    public void onConfigurationChanged(Configuration configuration) {
        // The current network is shown again before the superclass applies the new configuration;
        // tablets also get their action bar set up again.
        if (session != null)
            navigator.showNetwork(session.getCurrentNetwork(), false);
        super.onConfigurationChanged(configuration);
        if (isTablet())
            UiNavigator.setupActionBar(getActionBar());
        AppLog.log((new StringBuilder()).append("configuration changed ").append(configuration).toString());
    }

    /**
     * Order matters here: the navigator needs the push registrar, the session needs the lifecycle,
     * the controller and bridge need the session, and streams need the session before loadBridges
     * runs. The permission check comes last so StartupTask starts only after everything exists.
     */
    public void onCreate(Bundle savedInstanceState) {
        AppUtil.trace("onCreate");
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            UiNavigator.setupActionBar(getActionBar());
        }
        try {
            // Installs an empty VM policy in place of any set before; a failure is only logged.
            StrictMode.setVmPolicy((new StrictMode.VmPolicy.Builder()).build());
        } catch (Exception ex) {
            AppLog.logError((new StringBuilder()).append("Error clearing file exporsure bit ").append(ex).toString(), ex);
        }
        // Null is passed instead of the saved bundle, so the superclass does not restore saved
        // fragments; network state comes back through onRestoreInstanceState instead.
        super.onCreate(null);
        AppUtil.initialize();
        TraceFlags.enabled = false;
        DebugFlags.enabled = false;
        restarted = false;
        AppLog.log((new StringBuilder()).append("onCreate ").append(savedInstanceState).toString());
        AppSettings.load();
        connectivity = (ConnectivityManager) getSystemService("connectivity");
        pushRegistrar = new PushRegistrar(this);
        navigator = new UiNavigator(this, pushRegistrar);
        session = new Session(lifecycle, this);
        controller = new ControllerHub(session, connectivity);
        activityHelper = new ActivityHelper(this, pushRegistrar.getClient());
        // The controller hub is handed to the session before initialize, so initialization can
        // already use it.
        session.setControllerHub(controller);
        session.setDeviceId(getDeviceFingerprint());
        session.initialize();
        // Two brand values get no bridge driver, so the bridge field and getBridge stay null for
        // them and every use of the bridge is null-checked.
        if (getBrand() != Brand.Hafele && getBrand() != Brand.Tridonic)
            bridge = new BridgeDriver(session, controller);
        defaultStream = new StreamClient(session, null);
        streams.clear();
        loadBridges();
        navigator.showNetwork(session.getCurrentNetwork(), true);
        bluetooth = new BluetoothController(session);
        registerListeners();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        AppLog.log((new StringBuilder()).append("nfcadapter=").append(nfcAdapter).toString());
        AppUtil.trace("onCreated");
        // StartupTask is the permission callback, so it runs either right away with false or later
        // with true after the user answers the request.
        StartupTask task = new StartupTask(this);

        PermissionCallback permissionCallback = task;
        checkPermissions(permissionCallback, null);
    }

    protected void onDestroy() {
        super.onDestroy();
        AppLog.log("onDestroy");
        // Services are torn down after the superclass call; teardown unregisters receivers that
        // onCreate and onStart registered.
        teardown();
        AppUtil.trace("after onDestroy");
    }

    public void onDetachedFromWindow() {
        navigator.onDetached();
        AppLog.log("onDetachedFromWindow");
        super.onDetachedFromWindow();
        AppUtil.trace("after onDetachedFromWindow");
    }

    public boolean onKeyDown(int keycode, KeyEvent event) {
        return navigator.handleKey(keycode) || super.onKeyDown(keycode, event);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (navigator != null) {
            AppLog.log((new StringBuilder()).append(this).append(" onNewIntent: ").append(intent).toString());
            // A non-VIEW intent is checked for an NFC tag extra, which is passed to the
            // navigator's NFC handler when both exist.
            if (!handleDeeplink(intent)) {
                Tag tag = (Tag) intent.getParcelableExtra("android.nfc.extra.TAG");
                NfcHandler handler = navigator.getNfcHandler();
                if (tag != null && handler != null)
                    handler.handleTag(tag);
            }
        }
    }

    protected void onPause() {
        super.onPause();
        AppLog.log("onPause");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.log((new StringBuilder()).append("onRequestPermissions result ").append(requestCode).toString());
        // Only the request code used in checkPermissions is answered; the callback is cleared even
        // if it throws, so it is called at most once.
        if (requestCode == 100 && permissionCallback != null) {
            try {
                permissionCallback.onPermissionResult(true);
            } catch (Exception e) {
                AppLog.logError((new StringBuilder()).append("onRequestPermissionsResult: ").append(e).toString(), e);
            }
            permissionCallback = null;
        }
    }

    protected void onRestart() {
        // Set before the superclass call so it is already true during the onStart that follows.
        restarted = true;
        super.onRestart();
        AppLog.log("onRestart");
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppLog.log((new StringBuilder()).append("onRestoreInsanceState ").append(savedInstanceState).toString());
        // Reads the id stored by onSaveInstanceState, where 0 means no network was open, and shows
        // that network before calling showNetwork again with null.
        navigator.showNetwork(session.getNetwork(savedInstanceState.getInt("openedNetwork")), false);
        navigator.showNetwork((Network) null, true);
    }

    protected void onResume() {
        super.onResume();
        restarted = false;
        AppLog.log("onResume");
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // A failure in the superclass save is only logged, so the network id and navigator state
        // are still saved.
        try {
            super.onSaveInstanceState(savedInstanceState);
        } catch (Throwable ex) {
            AppLog.logError((new StringBuilder()).append("Casa.onSaveInstanceState ").append(ex).toString(), ex);
        }
        Network network = navigator.getOpenNetwork();
        savedInstanceState.putInt("openedNetwork", network != null ? network.getId() : 0);
        AppLog.log((new StringBuilder()).append("onSaveInstanceState ").append(savedInstanceState).toString());
        navigator.saveState();
    }

    protected void onStart() {
        super.onStart();
        AppLog.log("onStart");
        // Listeners registered here again after onStop; the null checks in each register step
        // prevent doubles. Services resume before the intent is handled, so a deep link finds them
        // running.
        registerListeners();
        resumeServices();
        // The launch intent is processed on each start, so a deep link or NFC tag in it is handled
        // again after every return to the foreground.
        onNewIntent(getIntent());
        AppUtil.trace("after onStart");
    }

    protected void onStop() {
        super.onStop();
        restarted = false;
        // While any network is connected, services keep running after the screen is hidden; only
        // with none connected are they paused until the next onStart.
        if (!hasConnectedNetwork()) {
            AppLog.log((new StringBuilder()).append("onStop: bluetooth ").append(bluetooth).toString());
            pauseServices();
            AppUtil.trace("after onStop");
        }
    }

    public BridgeDriver getBridge() {
        return bridge;
    }

    /**
     * Creates the "gw" file while a network is connected and deletes it when none is, logging each
     * outcome; the inner else belongs to the delete check, so "deleted" is logged only after a
     * successful delete.
     */
    public void updateGatewayFlag() {
        File gatewayFile = new File(Session.getStorageDir(), "gw");
        if (hasConnectedNetwork()) {
            try {
                if (!gatewayFile.exists() && gatewayFile.createNewFile())
                    AppLog.log((new StringBuilder()).append("created ").append(gatewayFile).toString());
            } catch (IOException e) {
                AppLog.logError((new StringBuilder()).append("failed to create ").append(gatewayFile).append(": ").append(e).toString(), e);
            }
        } else if (gatewayFile.exists())
            if (!gatewayFile.delete())
                AppLog.log((new StringBuilder()).append("failed to delete ").append(gatewayFile).toString());
        else
            AppLog.log((new StringBuilder()).append("deleted ").append(gatewayFile).toString());
    }

    public boolean isGone() {
        return isFinishing() || isDestroyed();
    }

    public BluetoothController getBluetooth() {
        return bluetooth;
    }

    public Session getSession() {
        return session;
    }

    public boolean hasCamera() {
        return getPackageManager().hasSystemFeature("android.hardware.camera");
    }

    /**
     * Builds "brand/version manufacturer_model/release"; spaces are replaced only in the device
     * part, so a model "A B" appears as "A_B".
     */
    public String getUserAgent() {
        String ua = (new StringBuilder()).append(getBrandName()).append("/").append(getAppVersion()).append(" ").append((new StringBuilder()).append(Build.MANUFACTURER).append("_").append(Build.MODEL).append("/").append(Build.VERSION.RELEASE).toString().replace(" ", "_")).toString();
        AppLog.log((new StringBuilder()).append("userAgent=").append(ua).toString());
        return ua;
    }

    public ActivityHelper getActivityHelper() {
        return activityHelper;
    }

    /**
     * Clears the navigator and fully stops and resumes every service, then shows the current
     * network and reopens the network that was open before the restart.
     */
    public void restartApp() {
        AppLog.log("startOver");
        Network network = navigator.getOpenNetwork();
        navigator.showNetwork((Network) null, false);
        navigator.showScene((Scene) null);
        pauseServices();
        stopServices();
        resumeServices();
        navigator.showNetwork(session.getCurrentNetwork(), false);
        navigator.openNetwork(network);
    }

    /**
     * Restarts Bluetooth with a pause, stop and resume cycle, leaving it running; nothing happens
     * after teardown has cleared it.
     */
    public void shutdownBluetooth() {
        if (bluetooth != null) {
            bluetooth.pause();
            bluetooth.stop();
            bluetooth.resume();
        }
    }

}
