/*
 * Runs page navigation and status display for one activity: it follows lifecycle events, opens and
 * closes fragment pages, shows cloud and Bluetooth indicators and update and MOTD dialogs, and
 * keeps help icons attached to page containers. From onStart a Timer runs a UiTimerTask every
 * second; run applies the keep-screen-on flag and calls pollStatus, which on each tick may show a
 * dialog, announce a Bluetooth device or Hue bridge, refresh the scanner page or auto-open a
 * network. The flags pageBusy, allowPageOpen and networksPageShown and the scanTicks counter are
 * shared by that loop and the page openers, and returnToSplashScreen resets them.
 */
package veldenia.ambi.pages;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.analytics.Tracker;

import app.device.Device;
import app.core.gateway.GatewayState;
import app.bluetooth.device.BtDevice;
import app.core.gateway.bluetooth.ConnectorMode;
import app.bluetooth.device.ActionRunner;
import app.bluetooth.device.ResultCallback;
import app.cloud.HttpRequest;
import app.gateway.hue.GatewayStatus;
import app.gateway.hue.HueGateway;
import app.model.ColorMode;
import app.model.ControlType;
import app.model.FirmwareGrade;
import app.model.Fixture;
import app.model.Fixture2;
import app.model.FixtureControl;
import app.model.NetworkStatus;
import app.model.RangeParameter;
import app.model.Site;
import app.model.Unit;
import app.model.User;
import app.model.VariantConfig;
import app.ui.pages.AboutPage;
import app.ui.pages.ActionBarHost;
import app.ui.pages.ActionMenuDialog;
import app.ui.pages.AttachViewRunnable;
import app.ui.pages.BaseControlView;
import app.ui.pages.BluetoothCloudIndicator;
import app.ui.pages.ColorWheelController;
import app.ui.pages.ConflictChecker;
import app.ui.pages.ControlsFragment;
import app.ui.pages.DeviceFoundFragment;
import app.ui.pages.MenuListener;
import app.ui.pages.DevicePage;
import app.ui.pages.DevicesLabelClickListener;
import app.ui.pages.DimmerPanType;
import app.ui.pages.DolphinNfcPage;
import app.ui.pages.FirmwareUpgradePage;
import app.core.pages.GotoPlayStoreListener;
import app.ui.pages.HelpClickListener;
import app.ui.pages.HelpDialogFragment2;
import app.ui.pages.HuePairingPage;
import app.core.pages.LoginCallback;
import app.ui.pages.MainPage;
import app.core.pages.MoreInfoListener;
import app.core.pages.MotdListener;
import app.ui.pages.NetworkListPage;
import app.ui.pages.NoOpListener;
import app.ui.pages.PopupFragment;
import app.ui.pages.ScannerPage;
import app.ui.pages.SiteListPage;
import app.ui.pages.SyncFeedback;
import app.core.pages.UiTimerTask;
import app.ui.pages.UnitGridPage;
import app.ui.pages.UnitViewMode;
import app.core.pages.UpdateNotifyListener;
import app.ui.pages.UserPage;
import app.core.pages.ViewMoveRunnable;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles low level switching between pages etc.
 */
public class UI extends BaseControlView implements LifecycleObserver, Runnable
{
    public final Casa casa;
    public final FragmentManager fragmentManager;
    public final SharedPreferences preferences;
    public final Gcm gcm;
    /**
     * Created in onStart only while null and nulled again by stopTimer, so a stop and start cycle
     * schedules one new UiTimerTask rather than adding a second one.
     */
    public Timer timer;
    public TimerTask timerTask;
    /**
     * Reset to false at the end of every run and by stopTimer.
     */
    public boolean running;
    public final Domain domain;
    public final CloudConnector cloudConnector;
    public final BluetoothConnector bluetoothConnector;
    public final HueConnector hueConnector;
    public final Tracker tracker;
    public WebView webView;
    public PopupFragment currentPage;
    public Drawable background;
    /**
     * dimmerView is the single lazily made dimmer. activeDimmerView is non-null only while that
     * dimmer is shown: getDimmer sets it and hideDimmer clears it. hasOpenPage treats a non-null
     * active dimmer as an open page.
     */
    public DimmerView dimmerView;
    public DimmerView activeDimmerView;
    /**
     * While false, checkAutoOpenNetwork opens nothing. The device, network, device-found and Hue
     * pairing openers clear it, and returnToSplashScreen and resetDeviceFound set it again.
     */
    public boolean allowPageOpen;
    /**
     * Set when an automatic page or login starts. It blocks Hue pairing prompts and feeds the
     * device-found occupied check. onStart, resetDeviceFound and returnToSplashScreen clear it.
     */
    public boolean pageBusy;
    public ScannerPage scannerPage;
    public DeviceFoundFragment deviceFoundPage;
    public DolphinNfcPage dolphinNfcPage;
    public HelpDialogFragment2 helpDialog;
    public ControlsFragment controlsPage;
    public ConflictChecker refreshTask;
    public UiListener uiListener;
    public final List<MainPage> mainPages = new ArrayList<>();
    /**
     * The network chosen by auto-open or by openNetwork. checkAutoOpenNetwork prefers it over a
     * single loaded network, and openNearbyDevices hands it to the device page for pairing.
     */
    public app.core.model.Unit selectedNetwork;
    /**
     * Number of ready, online networks that are either loaded or whose login failed.
     * checkAutoOpenNetwork recounts it on every call.
     */
    public int pendingNetworkCount;
    public int hueGatewayCount;
    public int bluetoothDeviceCount;
    public boolean networksPageShown;
    /**
     * Incremented on each polling tick that gets past the open-page check. Most automatic actions
     * wait until it exceeds 3, and returnToSplashScreen resets it to 0.
     */
    public int scanTicks;
    /**
     * Copied from scanTicks at the end of a tick that skipped the visible-scanner branch, so
     * scanTicks - lastScanTicks counts the ticks the scanner has stayed visible. At 6 auto-open
     * becomes possible, and at 11 the scan help can appear.
     */
    public int lastScanTicks;
    public boolean scanHelpShown;
    public UiUtils.ConfirmDialog scanHelpDialog;
    public ActionBarHost backHandler;
    /**
     * foundDevices is filled by bluetoothConnector.collectFoundDevices and guarded by its own
     * monitor. notifiedDevices remembers devices already announced, so each one triggers the
     * device-found page at most once until clearNotifications empties both lists.
     */
    public final ArrayList<Device> foundDevices = new ArrayList<>();
    public final List<Device> notifiedDevices = new ArrayList<>();
    /**
     * Allows one automatic login retry for a failed network per start. onStart sets it, and
     * checkAutoOpenNetwork clears it when it tries the login.
     */
    public boolean firstStart;
    /**
     * The pending barcode scan's listener (a SensorBarcodeListener): Casa applies the scanned code
     * through it and clears it.
     */
    public Object listener;
    /**
     * Set while the screen must stay on (a firmware update is running); the status loop applies it
     * to the window.
     */
    public boolean keepScreenOn;
    public IdentifyPrompt identifyPrompt;

    /**
     * Help icon views, each tagged with the ViewGroup it belongs to. findHelpView matches on that
     * tag, and a detached icon stays in the list so reattachHelpViews can add it back.
     */
    public final List<View> helpViews = new ArrayList<>();
    /**
     * Name of the last non-demo network opened, saved under the preferences key previousNetwork
     * and used when domain.preferPreviousNetwork is set. Being static, it outlives any one UI
     * instance.
     */
    public static String previousNetworkName;

    public interface UiListener
    {
    }

    /**
     * The message shown while the user presses the switch to be identified. A timeout hides it and
     * then runs its callback.
     */
    public final class IdentifyPrompt
    {
        /**
         * Bound to the main looper, so the timeout runs on the UI thread, where the dialog was
         * created.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        public AlertDialog dialog;
        public Runnable timeout;

        /**
         * Any earlier dialog and pending timeout are dropped first, so at most one prompt is up.
         * The dialog cannot be cancelled by the user, so only hide or the timeout removes it.
         */
        public void show(String message)
        {
            hide();
            dialog = new AlertDialog.Builder(casa).setMessage(message).setCancelable(false).create();
            dialog.show();
        }

        /**
         * Replaces any pending timeout. The new runnable clears its own reference before calling
         * hide, so hide does not try to remove it again, and then it runs the callback. Calling
         * show after setTimeout cancels the timeout, because show starts with hide.
         */
        public void setTimeout(int millis, final Runnable callback)
        {
            if (timeout != null) {
                handler.removeCallbacks(timeout);
            }
            timeout = new Runnable()
            {
                @Override
                public void run()
                {
                    timeout = null;
                    hide();
                    callback.run();
                }
            };
            handler.postDelayed(timeout, millis);
        }

        /**
         * Can be called repeatedly: each reference is nulled once it has been handled.
         */
        public void hide()
        {
            if (timeout != null) {
                handler.removeCallbacks(timeout);
                timeout = null;
            }
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * Registering with the lifecycle is the last step, so onCreate and later events arrive only
     * after every field is assigned. A network name stored in the preferences replaces the static
     * value; if none is stored, the static value is kept.
     */
    public UI(Lifecycle lifecycle, Casa casa, FragmentManager fragmentManager, SharedPreferences preferences,
            Gcm gcm, Domain domain, CloudConnector cloudConnector, BluetoothConnector bluetoothConnector,
            HueConnector hueConnector, Tracker tracker)
    {
        this.casa = casa;
        this.fragmentManager = fragmentManager;
        this.preferences = preferences;
        this.gcm = gcm;
        this.domain = domain;
        this.cloudConnector = cloudConnector;
        this.bluetoothConnector = bluetoothConnector;
        this.hueConnector = hueConnector;
        this.tracker = tracker;
        allowPageOpen = true;
        firstStart = true;
        previousNetworkName = preferences.getString("previousNetwork", previousNetworkName);
        lifecycle.addObserver(this);
    }

    /**
     * The theme is applied with reopen set, but scannerPage is assigned only after that call. On a
     * new instance the return-to-scanner branch in applyThemeAndRefresh therefore finds no scanner
     * and is skipped. The scanner is created here but only added to the content container in
     * onStart.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate()
    {
        EventDispatcher dispatcher = domain.eventDispatcher;
        if (dispatcher != null) dispatcher.register(this, null, -1L);
        applyThemeAndRefresh(domain.getVendorId(), true);
        clearMainPages();
        scannerPage = (ScannerPage) PopupFragment.create(ScannerPage.class.getName(), null, null, null);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart()
    {
        if (scannerPage != null) {
            // The scanner is added only when the content container holds no fragment, so a start
            // that finds a page already in place keeps that page.
            Fragment cur = fragmentManager.findFragmentById(android.R.id.content);
            Log2.log(this + "addScanner cur " + cur + " scanner " + scannerPage);
            if (cur == null) {
                FragmentTransaction tx = UiUtils.beginTransaction(fragmentManager);
                tx.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left,
                        R.animator.slide_in_right, R.animator.slide_out_right);
                tx.add(android.R.id.content, scannerPage, "scanner");
                tx.commit();
            }
            Log2.log(this + "addScanner done");
        }

        // Without the license flag nothing else starts: no polling timer, no device collection and
        // no network activation.
        if (!isLicensed()) return;

        // The returned copy is discarded; the call only refreshes foundDevices from the connector.
        getFoundDevices();
        firstStart = true;
        pageBusy = false;

        // Removing the listener before adding it keeps the activity from being registered twice
        // when onStart runs again.
        fragmentManager.removeOnBackStackChangedListener(casa);
        fragmentManager.addOnBackStackChangedListener(casa);

        // First tick after 500 ms, then one tick every 1000 ms.
        if (timer == null) {
            timer = new Timer();
            UiTimerTask task = new UiTimerTask(this);
            timerTask = task;
            timer.schedule(task, 500L, 1000L);
        }

        // Reactivates the current network and every network of the current site, matching the
        // state the app had before it was stopped.
        app.core.model.Unit current = domain.currentNetwork;
        if (current != null) current.activate();
        Site place = domain.currentPlace;
        if (place != null) for (app.core.model.Unit n : place.networks)
            n.activate();

        // initialize wheel bitmap
        new Thread(ColorWheelController::createWheelBitmap).start();
    }

    /**
     * Indicators are switched off before their static instances are dropped, so the next
     * getHelpOverlay or getStatusNotifier call builds fresh ones for the activity. The conflict
     * checker's timers are cancelled and its reference cleared, and any scan help dialog is
     * dismissed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop()
    {
        fragmentManager.removeOnBackStackChangedListener(casa);

        stopTimer();
        dismissScanHelp();

        if (BluetoothCloudIndicator.instance != null) {
            BluetoothCloudIndicator.instance.updateIndicator(0, false, -1, false, 0);
            BluetoothCloudIndicator.instance.updateIndicator(1, false, -1, false, 0);
            BluetoothCloudIndicator.instance = null;
        }
        if (SyncFeedback.instance != null) {
            SyncFeedback.instance.forceHide(0);
            SyncFeedback.instance = null;
        }
        if (refreshTask != null) {
            refreshTask.cancelTimers();
            refreshTask = null;
        }
    }

    /**
     * One prompt per UI, created on first use.
     */
    public IdentifyPrompt getIdentifyPrompt()
    {
        if (identifyPrompt == null) {
            identifyPrompt = new IdentifyPrompt();
        }
        return identifyPrompt;
    }

    /**
     * While the dimmer animates, an already active dimmer is returned unchanged. Otherwise the
     * single DimmerView is created on first use, with occhioMode fixed from the vendor at that
     * moment. Help icons are then detached so they do not sit over the dimmer, and the dimmer
     * becomes active, which makes hasOpenPage report true until hideDimmer.
     */
    public DimmerView getDimmer()
    {
        if (DimmerView.animated) {
            DimmerView active = activeDimmerView;
            if (active != null) {
                return active;
            }
        }
        if (dimmerView == null) {
            DimmerView view = new DimmerView();
            dimmerView = view;
            view.casa = casa;
            view.domain = casa.domain;
            view.occhioMode = view.domain.isVendor(VariantConfig.Variant.Occhio);
        }
        removeHelpViews();
        activeDimmerView = dimmerView;
        return dimmerView;
    }

    /**
     * Collection is skipped while the connector is suspended. The copy is made under the list's
     * lock, so callers can iterate it while the polling loop changes the original.
     */
    public List<Device> getFoundDevices()
    {
        if (bluetoothConnector != null && !bluetoothConnector.suspended) {
            bluetoothConnector.collectFoundDevices(foundDevices, notifiedDevices);
        }
        synchronized (foundDevices) {
            return new ArrayList<>(foundDevices);
        }
    }

    /**
     * Does nothing during the first two ticks after a reset, and writes only while the scanner
     * page can navigate back. The devices counter adds Bluetooth devices and Hue gateways, so 3
     * and 1 show 4. The sites counter reads the activity's domain.
     */
    public final void updateCounters()
    {
        if (scanTicks >= 2) {
            ScannerPage scannerPage = this.scannerPage;
            int networks = pendingNetworkCount;
            int devices = bluetoothDeviceCount + hueGatewayCount;
            if (scannerPage.canNavigateBack) {
                ScannerPage.setCountText(scannerPage.networksCountView, networks);
                ScannerPage.setCountText(scannerPage.devicesCountView, devices);
                ScannerPage.setCountText(scannerPage.sitesCountView, Casa.instance.domain.getSites().size());
            }
        }
    }

    /**
     * Any throwable is logged instead of propagated, so a failure ends only the current tick.
     * running is reset whatever happens.
     */
    @Override
    public void run()
    {
        try {
            Window window = casa.getWindow();
            if (window != null) {
                // The flag is applied again on every tick, so a change to keepScreenOn reaches the
                // window within about one timer period.
                if (keepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
            pollStatus();
        }
        catch (Throwable t) {
            Log2.error(this + " run: " + t, t);
        }
        finally {
            running = false;
        }
    }

    /**
     * Nulling timer matters in two places: onStart creates a new timer only when it is null, and
     * pollStatus stops itself when it finds it null.
     */
    public final void stopTimer()
    {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        running = false;
        Log2.log(this + "stopTimer");
    }

    /**
     * Returns true only when it showed the update dialog. A versioned update is skipped when the
     * app version, converted by toFirmwareInt, is already at or above it. A non-forced update is
     * skipped when its version equals domain.lastUpdateVersion, so it is offered once per version;
     * without a version it is skipped while lastUpdateVersion is null too. A forced update without
     * a version passes every check. A new version is recorded and saved before the dialog appears.
     */
    public boolean handleVersionUpdate(JSONObject update)
    {
        if (update == null || update.length() == 0) {
            return false;
        }
        String version = update.optString("version", null);
        if (version != null && UiUtils.toFirmwareInt(casa.appVersion()) >= UiUtils.toFirmwareInt(version)) {
            return false;
        }
        boolean forced = update.optBoolean("forced");
        if (!forced && Objects.equals(version, domain.lastUpdateVersion)) {
            return false;
        }
        if (version != null && !Objects.equals(domain.lastUpdateVersion, version)) {
            domain.lastUpdateVersion = version;
            domain.save();
        }
        // Forced updates get their own title and message, and pass -1 where the cancel label would
        // go, leaving the Play Store and More info buttons.
        int titleId = forced ? R.string.app_update_forced_title : R.string.app_update_title;
        int messageId = forced ? R.string.app_update_forced_message_android
                : R.string.app_update_message_android;
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(casa, titleId, null, messageId, null,
                R.string.btn_goto_play_store, new GotoPlayStoreListener(this),
                forced ? -1 : R.string.btn_cancel, null);
        builder.setNeutralButton(R.string.btn_more_info, new MoreInfoListener(this, update));
        UiUtils.showDialog(casa, "Update", builder, false);
        return true;
    }

    /**
     * One polling tick, in priority order. The indicators are always refreshed. Then, unless a
     * page or a visible controls panel is open, the tick shows at most one of these: an app update
     * or MOTD dialog, a firmware update reminder, a device-found page or a Hue pairing page. When
     * none is shown, it refreshes the scanner page and may auto-open a network. Each branch that
     * shows something returns early, so later branches wait for a later tick.
     */
    public final void pollStatus()
    {
        // A tick arriving after stopTimer, while the activity is closing, or with no Bluetooth
        // connector stops the timer and does nothing else.
        if (timer == null || casa.isClosing() || bluetoothConnector == null) {
            Log2.log("Thread still running");
            stopTimer();
            return;
        }

        gcm.syncIds();

        // Counts cloud requests that are not done yet, holding the list's lock while iterating.
        int req = 0;
        synchronized (cloudConnector.pendingRequests) {
            for (HttpRequest r : cloudConnector.pendingRequests) {
                if (!r.done) req++;
            }
        }
        boolean queueScheduled = cloudConnector.queueScheduled;
        boolean hasInternet = cloudConnector.isNetworkConnected();
        BluetoothCloudIndicator cloudIndicator = getHelpOverlay();
        // The communicating text is used only when no request queue is scheduled and the network
        // is connected; otherwise the offline text is used.
        int msgId = !queueScheduled && hasInternet
                ? R.string.indicator_communicating
                : R.string.indicator_offline;

        // While requests are pending, the cloud indicator shows, and its third argument is true
        // only with the communicating text. A scheduled queue is acknowledged by clearing its
        // flag, and the indicator is shown once, followed by updateIndicator(1, …, 7000). With
        // neither, the cloud indicator is hidden.
        if (req > 0) {
            cloudIndicator.showCloud(true, msgId, msgId == R.string.indicator_communicating);
        } else if (queueScheduled) {
            cloudConnector.queueScheduled = false;
            cloudIndicator.showCloud(true, msgId, false);
            cloudIndicator.updateIndicator(1, false, -1, false, 7000);
        } else {
            cloudIndicator.showCloud(false, -1, false);
        }

        // The state stays inactive unless the current network's gateway link has a runner, whose
        // state then drives the Bluetooth indicator.
        GatewayState gatewayState = GatewayState.GatewayStateInactive;
        BluetoothCloudIndicator bluetoothIndicator = getHelpOverlay();
        app.core.model.Unit current = domain.currentNetwork;
        if (current != null) {
            ActionRunner connection = current.gatewayLink.runner;
            if (connection != null) {
                gatewayState = connection.state;
            }
        }

        // The switch uses ordinals, so it depends on the order in which GatewayState declares its
        // constants. Ordinals 0, 4, 5 and 8 hide the indicator, and the others show a message.
        // Only connecting (3) and synchronizing (6) pass true as the third argument.
        switch (gatewayState.ordinal()) {
            case 0:
            case 4:
            case 5:
            case 8:
                bluetoothIndicator.showBluetooth(false, -1, false);
                break;
            case 1:
                bluetoothIndicator.showBluetooth(true, R.string.indicator_accessDenied, false);
                break;
            case 2:
                bluetoothIndicator.showBluetooth(true, R.string.indicator_networkLost, false);
                break;
            case 3:
                bluetoothIndicator.showBluetooth(true, R.string.indicator_connecting, true);
                break;
            case 6:
                bluetoothIndicator.showBluetooth(true, R.string.indicator_synchronizing, true);
                break;
            case 7:
                bluetoothIndicator.showBluetooth(true, R.string.indicator_networkOutOfDate, false);
                break;
            default:
                break;
        }

        // && binds tighter than ||. The tick stops when any page is open, or when a controls page
        // exists and is neither hidden nor panel-hidden. scanTicks is not advanced in that case.
        if (hasOpenPage() || controlsPage != null && !controlsPage.isHidden() && !controlsPage.isPanelHidden()) {
            return; // Best not to do anything, a page is open
        }

        scanTicks++;
        boolean hasUpdate = false;
        JSONObject data;

        // A connector that requires a client update gets a synthetic init object holding a forced
        // update with no version. Switching clientState to ClientUpdateNotified means this happens
        // on one tick only.
        if (bluetoothConnector.clientState == ConnectorMode.ClientUpdateRequired) {
            // fake init infos
            data = new JSONObject();
            JSONObject update = new JSONObject();
            try {
                update.put("forced", true);
                data.put("update", update);
                bluetoothConnector.clientState = ConnectorMode.ClientUpdateNotified;
            }
            catch (JSONException e) {
                Log2.error("fake init data " + e, e);
            }
        } else {
            data = bluetoothConnector.domain.initData;
        }
        // The MOTD is considered only when no update dialog was shown. It appears when its
        // published value differs from domain.shownMOTD, and MotdListener receives that value.
        if (data != null && data.length() != 0) {
            JSONObject update = data.optJSONObject("update");
            JSONObject motd = data.optJSONObject("motd");
            hasUpdate = handleVersionUpdate(update);
            if (!hasUpdate) {
                if (motd != null && motd.length() != 0) {
                    String subject = motd.optString("subject", null);
                    String message = motd.optString("message", null);
                    long published = motd.optLong("published");
                    if (published != domain.shownMOTD) {
                        UiUtils.showDialog(
                                casa,
                                "MOTD",
                                subject,
                                message,
                                R.string.btn_ok,
                                new MotdListener(this, published),
                                -1,
                                null
                        );
                        hasUpdate = true;
                    }
                }
            }
        }

        if (hasUpdate) {
            return;
        }

        // The firmware reminder runs only while the first main page is visible and the current
        // network is a manager with notifyUpdates on and a connected runner.
        MainPage mainPage = getMainPage(false);
        if (mainPage != null && mainPage.isVisible()) {
            app.core.model.Unit network = domain.currentNetwork;
            if (network != null && network.isManager() && network.getOrCreateSettings().notifyUpdates) {
                long now = System.currentTimeMillis();
                ActionRunner connection = network.gatewayLink.runner;
                boolean connected = connection != null && connection.isConnected();
                // 4*24*3600*1000 is 345,600,000 ms, four days, which fits in an int. The check
                // time is stored and saved before the dialog opens, so the next reminder waits
                // four days whichever button is chosen.
                if (connected && now - network.lastUpdateCheck > 4*24*3600*1000) {
                    network.lastUpdateCheck = now;
                    network.saveConfig();
                    UiUtils.showDialog(casa,
                            "updateNotify",
                            R.string.update_title,
                            R.string.update_autoMessage,
                            R.string.btn_updateFirmware,
                            new UpdateNotifyListener(this, network),
                            R.string.btn_remindLater,
                            NoOpListener.INSTANCE
                    );
                    hasUpdate = true;
                }
            }
        }

        if (hasUpdate) {
            return;
        }

        // Device handling needs an active connector and a scanner page. The device count feeds the
        // scanner counters even when device notifications are disabled.
        if (bluetoothConnector != null && !bluetoothConnector.suspended && scannerPage != null) {
            List<BtDevice> devices = bluetoothConnector.getDevices();
            bluetoothDeviceCount = devices.size();
            updateCounters();

            if (!domain.deviceNotificationDisabled) {
                // switch vendor if device is seen
                if (casa.appMode.settings.allowAutoThemes && !domain.shuttingDown && domain.getVendorId() < 0) {
                    for (Device g : devices) {
                        int vendorId = 0;
                        if (g instanceof BtDevice) {
                            vendorId = ((BtDevice) g).vendorId & 0xff;
                        }
                        if (vendorId > 0 && g.getNetwork() != null && g.getNetwork().isLoaded()
                                && domain.isVendorEnabled(vendorId)) {
                            domain.setVendorId(vendorId);
                            applyThemeAndRefresh(vendorId, true);
                            break;
                        }
                    }
                }

                // The UI counts as occupied when it is busy or the scanner is hidden, and at the
                // same time there is no hidden, idle device-found page. With pageBusy set and
                // deviceFoundPage null it is occupied; with pageBusy set and a hidden, not busy
                // deviceFoundPage it is not.
                boolean occupied = (pageBusy || !scannerPage.isVisible())
                        && (deviceFoundPage == null || deviceFoundPage.isVisible() || deviceFoundPage.busy);

                if (!occupied) {
                    // device found
                    bluetoothConnector.collectFoundDevices(foundDevices, notifiedDevices);
                    // Notifications wait until more than three ticks have passed. Each active
                    // device that is not pending and not yet notified is marked reconnectPending
                    // and remembered, so it triggers the page once. The casts assume that active
                    // entries are BtDevice.
                    if (!foundDevices.isEmpty() && scanTicks > 3) {
                        boolean needsNotification = false;
                        synchronized (foundDevices) {
                            for (Device b : foundDevices) {
                                if (!b.isActive()) continue;
                                BtDevice device = (BtDevice) b;

                                if (!device.reconnectPending && !notifiedDevices.contains(device)) {
                                    device.reconnectPending = true;
                                    if (!notifiedDevices.contains(device))
                                        notifiedDevices.add(device);
                                    needsNotification = true;
                                }
                            }
                        }
                        if (needsNotification) {
                            dismissScanHelp();

                            // Only one device-found page exists at a time. Opening it sets
                            // pageBusy and clears allowPageOpen, so auto-open and Hue pairing hold
                            // off until resetDeviceFound.
                            if (deviceFoundPage == null) {
                                pageBusy = true;
                                allowPageOpen = false;
                                final ScannerPage scanner = scannerPage;

                                // open function page
                                View v = scanner.findAnchorView();
                                Rect dialogBounds2 = PopupFragment.createRect(400, 600);
                                PopupFragment page = PopupFragment.create(
                                        DeviceFoundFragment.class.getName(), scanner, v, dialogBounds2);
                                showPage(page, "DeviceFoundPage", true, true);
                                deviceFoundPage = (DeviceFoundFragment) page;
                            }
                        }
                    }

                    // While a device-found page exists, the rest of the tick is skipped, including
                    // the Hue and scanner updates.
                    if (deviceFoundPage != null) {
                        return;
                    }
                }
            }
        }

        // hue bridges
        if (!pageBusy && bluetoothConnector != null && !bluetoothConnector.suspended && scannerPage != null) {
            // The count covers every gateway of a standard Hue connector, and the first unpaired,
            // undisposed bridge becomes the candidate. Marking it disposed before the pairing page
            // opens keeps the same bridge from being offered again.
            HueGateway selectedBridge = null;
            int hueGateways = 0;
            if (hueConnector.isStandardGateway()) {
                for (HueGateway bridge : hueConnector.getGateways()) {
                    hueGateways++;
                    if (bridge.status == GatewayStatus.GatewayUnpaired && !bridge.disposed) {
                        // pick the first bridge that is ready for pairing
                        if (selectedBridge == null) selectedBridge = bridge;
                    }
                }
            }
            hueGatewayCount = hueGateways;
            updateCounters();

            if (!domain.deviceNotificationDisabled && scanTicks > 3) {
                if (selectedBridge != null) {
                    selectedBridge.disposed = true;

                    dismissScanHelp();

                    allowPageOpen = false;
                    pageBusy = true;
                    final ScannerPage scanner = scannerPage;

                    // open function page
                    View view = scanner.findAnchorView();
                    Rect dialogBounds2 = PopupFragment.createRect(400, 480);
                    PopupFragment page = PopupFragment.create(
                            HuePairingPage.class.getName(), scanner, view, dialogBounds2);
                    showPage(page, "HueGatewayPage", true, true);
                    HuePairingPage pairingPage = (HuePairingPage) page;
                    pairingPage.bridge = selectedBridge;
                    pairingPage.gateway = null;
                    pairingPage.networks = new ArrayList<>();
                    return;
                }
            }
        }

        // Runs only while the scanner is visible and can navigate back, and it ends the tick.
        // lastScanTicks is left unchanged here, so the visible time keeps growing.
        if (scannerPage != null && scannerPage.isVisible()) {
            final ScannerPage scannerPage = this.scannerPage;

            if (scannerPage.canNavigateBack) {
                BluetoothConnector connector = Casa.instance.bluetoothConnector;
                scannerPage.bluetoothCount = connector != null ? connector.getConnectedCount() : 0;
                ConnectivityManager connectivityManager = scannerPage.connectivityManager;
                if (connectivityManager != null) {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    scannerPage.wifiConnected = info != null
                            && info.getType() == ConnectivityManager.TYPE_WIFI
                            && info.isConnected();
                    scannerPage.internetConnected = info != null && info.isConnected();
                }
                // Hue discovery starts only on the tick where Wi-Fi comes up, because
                // wasWifiConnected holds the previous tick's value.
                if (scannerPage.wifiConnected && !scannerPage.wasWifiConnected
                        && Casa.instance.hueConnector.isStandardGateway()) {
                    Casa.instance.hueConnector.startDiscovery(false);
                }
                scannerPage.wasWifiConnected = scannerPage.wifiConnected;

                // With the cloud disabled, Wi-Fi is not required.
                boolean wifiAvailable = Casa.instance.domain.isCloudDisabled() || scannerPage.wifiConnected;

                // The warning panel is hidden only when Bluetooth has a connection, Wi-Fi is
                // available and the internet is connected. Otherwise the panel shows, with the
                // info view of each missing item visible.
                if (scannerPage.bluetoothCount > 0
                        && wifiAvailable
                        && scannerPage.internetConnected) {
                    scannerPage.scannerWarnings.setVisibility(View.INVISIBLE);
                } else {
                    scannerPage.scannerWarnings.setVisibility(View.VISIBLE);
                    scannerPage.bluetoothInfoView.setVisibility(
                            scannerPage.bluetoothCount == 0 ? View.VISIBLE : View.INVISIBLE
                    );
                    scannerPage.wifiInfoView.setVisibility(wifiAvailable ? View.INVISIBLE : View.VISIBLE);
                    scannerPage.cloudInfoView.setVisibility(!scannerPage.internetConnected
                            ? View.VISIBLE : View.INVISIBLE);
                }

                User user = Casa.instance.domain.user;
                if (user != null && user.email != null) {
                    scannerPage.usernameView.setText(user.email);
                }

                scannerPage.updateBanner();

                // Auto-open is allowed after more than five visible ticks. Before that, the call
                // only refreshes the network count.
                checkAutoOpenNetwork(scanTicks - lastScanTicks > 5);

                // The scan help appears once per scanner visit, after more than ten visible ticks
                // with no network, device or gateway found. scanHelpShown is reset by
                // returnToSplashScreen, and the dialog is dismissed whenever an automatic page or
                // login starts.
                if (scanTicks - lastScanTicks > 10
                        && pendingNetworkCount <= 0
                        && bluetoothDeviceCount <= 0
                        && hueGatewayCount <= 0
                        && !scanHelpShown) {
                    scanHelpShown = true;
                    scanHelpDialog = UiUtils.showDialog(casa, "scanHelp",
                            R.string.scan_helpNoneFound,
                            R.string.btn_ok, NoOpListener.INSTANCE,
                            R.string.btn_showDevices, new DevicesLabelClickListener(this)
                    );
                }
                updateCounters();
                return;
            }
        }
        // Away from the scanner the network count is still refreshed, and lastScanTicks catches up
        // with scanTicks.
        checkAutoOpenNetwork(false);
        lastScanTicks = scanTicks;
    }

    /**
     * Returns unless a controls page is actually showing. Its view is made transparent at once,
     * before the removal commits. Then the callback given to openControls receives true, the
     * children are stopped and the fragment is removed. Help icons detached by openControls are
     * reattached.
     */
    public void hideControls()
    {
        if (controlsPage == null || controlsPage.isHidden() || controlsPage.isPanelHidden())
            return;
        ControlsFragment page = controlsPage;
        View view = page.getView();
        if (view != null) {
            view.setAlpha(0.0F);
        }
        ResultCallback panel = page.resultCallback;
        if (panel != null) {
            panel.onResult(true);
        }
        page.stopChildren();

        FragmentTransaction tx = UiUtils.beginTransaction(fragmentManager);
        tx.remove(controlsPage);
        tx.commit();
        reattachHelpViews();
    }

    /**
     * Acts only while a dimmer is active. Without animation it hides at once. With animation the
     * pan type switches to hiding, touch input is detached, and the dimmer runnable is posted
     * while its hide timer is cancelled; the post happens only when a hide timer exists. Help
     * icons come back in both cases.
     */
    public void hideDimmer()
    {
        if (dimmerView != null && activeDimmerView != null) {
            activeDimmerView = null;
            if (!DimmerView.animated) {
                dimmerView.hideNow();
            } else {
                dimmerView.panType = DimmerPanType.DimmerPanTypeHiding;
                View touchView = dimmerView.touchView;
                if (touchView != null) {
                    touchView.setOnTouchListener(null);
                }
                Handler handler = dimmerView.handler;
                if (handler != null && dimmerView.hideTimer != null) {
                    handler.post(dimmerView);
                    dimmerView.hideTimer.cancel();
                    dimmerView.hideTimer = null;
                }
            }
            reattachHelpViews();
        }
    }

    /**
     * Returns a boxed Boolean, which pollStatus unboxes. An active dimmer, help dialog, action
     * menu, alert or web view each counts as an open page.
     */
    public Boolean hasOpenPage()
    {
        return activeDimmerView != null || helpDialog != null
                || ActionMenuDialog.dialogShowing
                || UiUtils.alertShowing || webView != null;
    }

    /**
     * Recounts candidate networks on every call and, when open is true, may open one. Only ready,
     * online networks count: loaded ones as loading and those with a failed login as failed, and
     * the single… fields keep the last match of each kind. Two loaded networks give a count of 2
     * and open the network list. One loaded network opens directly. None loaded and one failed
     * triggers one login attempt per start.
     */
    public final void checkAutoOpenNetwork(boolean open)
    {
        if (domain == null || scannerPage == null) {
            return;
        }

        int loadingNetworkCount = 0, failedNetworkCount = 0;
        app.core.model.Unit singleLoadingNetwork = null;
        app.core.model.Unit singleFailedNetwork = null;

        for (app.core.model.Unit n : domain.getNetworks()) {
            if (n.isReady() && n.isOnline()) {
                if (n.isLoaded()) {
                    loadingNetworkCount++;
                    singleLoadingNetwork = n;
                } else if (n.status == NetworkStatus.NetworkStatusLoginFailed) {
                    failedNetworkCount++;
                    singleFailedNetwork = n;
                }
            }
        }
        this.pendingNetworkCount = loadingNetworkCount + failedNetworkCount;
        updateCounters();

        // Auto-open needs open, more than three ticks, allowPageOpen, and a network list not yet
        // shown.
        if (open && scanTicks > 3
                && allowPageOpen && !networksPageShown) {
            // With preferPreviousNetwork, the remembered name is looked up only while nothing is
            // selected, and the result is kept only when that network is loaded and online.
            // Without it, any selection is dropped.
            if (domain.preferPreviousNetwork) {
                if (previousNetworkName != null && selectedNetwork == null) {
                    app.core.model.Unit n = domain.findOrCreateNetwork(previousNetworkName, false);
                    selectedNetwork = n;
                    if (n != null && !(n.isLoaded() && selectedNetwork.isOnline())) {
                        selectedNetwork = null;
                    }
                }
            } else {
                selectedNetwork = null;
            }

            // With several candidates and no preferred network, the user picks from a list
            // anchored on the scanner's networks label, or on nothing when the scanner has no view
            // yet.
            if (pendingNetworkCount > 1 && selectedNetwork == null) {
                dismissScanHelp();
                View v = scannerPage.getView();
                View b = v == null ? null : v.findViewById(R.id.networks_label);
                openNetworkList(b, scannerPage);
                return;
            }

            // firstStart limits the automatic login to once per onStart, and pageBusy holds off
            // other automatic pages while it runs.
            if (singleLoadingNetwork == null && selectedNetwork == null) {
                if (singleFailedNetwork != null && firstStart) {
                    firstStart = false;
                    pageBusy = true;
                    dismissScanHelp();
                    singleFailedNetwork.login(new LoginCallback(this, singleFailedNetwork));
                }
            } else {
                // A preferred network wins over the single loaded one.
                pageBusy = true;
                dismissScanHelp();
                openNetwork(
                        selectedNetwork != null
                                ? selectedNetwork
                                : singleLoadingNetwork,
                        false);
            }

        }
    }

    /**
     * Moves each indicator view to the overlay's current container when that differs from its
     * parent. The move is deferred until after layout and checked under the overlay's lock. Views
     * without a parent, and overlays whose activity has no window, are skipped.
     */
    public void updateStatusIndicators()
    {
        BluetoothCloudIndicator overlay = getHelpOverlay();
        for (View v : overlay.indicators) {
            if (v == null) continue;
            synchronized (overlay) {
                if (overlay.activity.getWindow() != null) {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    if (parent != null) {
                        ViewGroup newParent = overlay.findContainer(false);
                        if (newParent != null && newParent != parent) {
                            Log2.log("trying to change");
                            UiUtils.runAfterLayout(
                                    overlay.activity,
                                    v,
                                    new ViewMoveRunnable(overlay, newParent, v));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the key was consumed, and the order of checks matters. The web view's
     * history comes first, and an AboutPage that may not be dismissed swallows back. Next, a
     * visible controls fragment is hidden for any key code, not only back. Finally, back goes to
     * the action bar host.
     */
    public boolean handleKeyDown(int keyCode)
    {
        Log2.log("onKeyDown " + keyCode);
        if (webView != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                boolean canGoBack = webView.canGoBack();
                if (canGoBack) {
                    webView.goBack();
                    return true;
                }
                else if (webView.getTag() instanceof AboutPage
                        && ((AboutPage) webView.getTag()).isDismissable() == false) {
                    return true; // consume
                }
            }
        }

        // The tag CasaControls is the one openControls gives the controls fragment.
        Fragment fr = fragmentManager.findFragmentByTag("CasaControls");
        if (fr != null && fr.isVisible()) {
            hideControls();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActionBarHost handler = backHandler;
            if (handler != null) {
                Log2.log(handler + " onBack local=" + handler.pendingListener
                        + " global=" + handler.navListener);
                boolean handled;
                // A local back listener with a tag (left on this bar by a page's own bar) wins over
                // the global one. The global listener gets the action bar's left view, tagged with
                // navTag if it has no tag.
                if (handler.pendingListener != null && handler.pendingTag != null) {
                    View view = new View(handler.activity);
                    view.setTag(handler.pendingTag);
                    handler.pendingListener.onClick(view);
                    handled = true;
                } else {
                    TextView left = (TextView) handler.activity.findViewById(R.id.actionBarLeft);
                    if (left == null || handler.navListener == null) {
                        handled = false;
                    } else {
                        if (left.getTag() == null && handler.navTag != null) {
                            left.setTag(handler.navTag);
                        }
                        handler.navListener.onClick(left);
                        handled = true;
                    }
                }
                if (handled) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The page name is set after showPage returns, before the scheduled transaction creates the
     * page's view.
     */
    public void openAbout()
    {
        PopupFragment aboutFragment = PopupFragment.create(AboutPage.class.getName(), null, null, null);
        showPage(aboutFragment, "AboutPage", true, true);

        AboutPage page = (AboutPage) aboutFragment;
        page.pageName = UiUtils.getString(casa, R.string.app_help_link);
    }

    /**
     * focus true gives the page added last, false the first. With [A, B], true returns B and false
     * returns A; an empty list gives null.
     */
    public final MainPage getMainPage(final boolean focus)
    {
        synchronized (mainPages) {
            return !mainPages.isEmpty()
                    ? mainPages.get(focus ? mainPages.size() - 1 : 0)
                    : null;
        }
    }

    /**
     * Snapshot taken under the list's lock, so callers can iterate without holding it.
     */
    public List<MainPage> copyMainPages()
    {
        synchronized (mainPages) {
            return new ArrayList<>(mainPages);
        }
    }

    public MainPage getTopMainPage()
    {
        return getMainPage(true);
    }

    /**
     * The first main page that has a network model, searched on a snapshot.
     */
    public final MainPage findMainPageWithNetwork()
    {
        List<MainPage> copy = copyMainPages();
        for (MainPage p : copy) {
            if (p.unitModel != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * True when the given network is that page's network. With no such page it is true only for
     * null.
     */
    public boolean isCurrentNetwork(app.core.model.Unit n)
    {
        MainPage mainPage = findMainPageWithNetwork();
        return (mainPage != null ? mainPage.unitModel : null) == n;
    }

    /**
     * Without a stored license flag, the app counts as licensed unless the welcome setting is on.
     */
    public boolean isLicensed()
    {
        return preferences.getBoolean("license",
                !casa.appMode.settings.welcome);
    }

    /**
     * Resets reconnectPending on active devices so they can be announced again, then empties both
     * lists, all under the foundDevices lock. The flags are reset only when a connector exists;
     * the lists are cleared regardless.
     */
    public final void clearNotifications()
    {
        synchronized (foundDevices) {
            if (bluetoothConnector != null) {
                for (Device b :
                        foundDevices) {
                    if (!b.isActive()) continue;
                    ((BtDevice) b).reconnectPending = false;
                }
            }

            foundDevices.clear();
            notifiedDevices.clear();
            Log2.log(this + "usernotified cleared");
        }
    }

    /**
     * Clearing allowPageOpen keeps auto-open from opening on top of the device page.
     */
    public void openNearbyDevices(final View v, PopupFragment sender)
    {
        allowPageOpen = false;
        Rect bounds = PopupFragment.createRect(400, 600);
        PopupFragment newPage = PopupFragment.create(DevicePage.class.getName(), sender, v, bounds);
        showPage(newPage, "NearbyDevicesPage", true, true);
        DevicePage page = (DevicePage) newPage;
        page.setPairing(selectedNetwork, null);
    }

    /**
     * networksPageShown keeps checkAutoOpenNetwork from opening the list again until
     * returnToSplashScreen.
     */
    public void openNetworkList(View v, PopupFragment sender)
    {
        allowPageOpen = false;
        networksPageShown = true;
        Rect bounds = PopupFragment.createRect(400, 600);
        PopupFragment newPage = PopupFragment.create(NetworkListPage.class.getName(), sender, v, bounds);
        showPage(newPage, "showNetworks", true, true);
        NetworkListPage page = (NetworkListPage) newPage;
        page.setup(UiUtils.getString(casa, R.string.networks_title), scannerPage);
    }

    /**
     * Static because it needs only the sender and the anchor; the fragment manager comes from the
     * new page.
     */
    public static void openSiteListPage(PopupFragment sender, boolean push, View anchorView)
    {
        Rect bounds = PopupFragment.createRect(400, 600);
        PopupFragment newPage = PopupFragment.create(SiteListPage.class.getName(), sender, anchorView, bounds);
        showPage(newPage, "SiteListPage", push, true);
    }

    public static void openUserPage(PopupFragment sender, boolean push, View anchorView)
    {
        Rect bounds = PopupFragment.createRect(400, 600);
        PopupFragment newPage = PopupFragment.create(UserPage.class.getName(), sender, anchorView, bounds);
        showPage(newPage, "UserPage", push, true);
    }

    /**
     * Slide animations apply only to non-popup pages that have no parent or are pushed. A
     * non-popup page removes a PopupFragment already in its container, unless that fragment has a
     * parent and the new page is pushed, in which case it stays beneath. openMainPage is not
     * pushed, so any current PopupFragment is removed, and because its parent is null the back
     * stack is left as is.
     */
    public static Fragment showPage(PopupFragment newPage, String newPageTag, boolean push, boolean transit)
    {
        FragmentManager fragmentManager = newPage.resolveFragmentManager();
        FragmentTransaction tx = UiUtils.beginTransaction(fragmentManager);

        PopupFragment parentPage = newPage.parentPage;

        if (transit && (parentPage == null || push) && !newPage.isPopup()) {
            // no animation for popups
            tx.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left,
                    R.animator.slide_in_right, R.animator.slide_out_right);
        }
        Fragment cur = fragmentManager.findFragmentById(newPage.getContainerId());
        if (cur instanceof PopupFragment && !newPage.isPopup()) {
            if (((PopupFragment) cur).parentPage == null || !push) {
                tx.remove(cur);
            }
        }
        // A pushed page goes on the back stack under its tag. An unpushed page with a parent
        // clears the back stack instead.
        tx.add(newPage.getContainerId(), newPage, newPageTag);
        if (push) tx.addToBackStack(newPageTag);
        else if (newPage.parentPage != null) {
            UiUtils.clearBackStack(fragmentManager);
        }
        // commit only schedules the transaction, so callers can still set fields on the returned
        // page before the fragment manager runs it on the main thread.
        tx.commit();
        return newPage;
    }

    /**
     * With neither a network nor NFC settings, only the stored page reference is cleared and
     * nothing opens. Otherwise the page is pushed and kept in dolphinNfcPage. When NFC settings
     * are given, their session replaces the network as the page's device.
     */
    public void openNfcPage(app.core.model.Unit model, Unit nfcUnit, PopupFragment sender, boolean isSensorMode)
    {
        if (model == null && nfcUnit == null) {
            dolphinNfcPage = null;
            return;
        }
        PopupFragment newPage = PopupFragment.create(DolphinNfcPage.class.getName(), sender, null, null);
        showPage(newPage, "DolphinNfcPage", true, true);
        DolphinNfcPage page = (DolphinNfcPage) newPage;
        dolphinNfcPage = page;
        page.device = model;
        page.nfcSettings = nfcUnit;
        page.sensor = isSensorMode;
        if (nfcUnit != null) {
            page.device = nfcUnit.session;
        }
    }

    /**
     * Skipped once the activity is destroyed. Because the page is not pushed, it replaces the
     * content page. setModels receives the network and site, and the page's mainPage field is set
     * to the page itself.
     */
    public final void openMainPage(app.core.model.Unit network, Site site, boolean transit)
    {
        if (casa.isDestroyed()) {
            return;
        }
        Log2.log("openMainPage");
        PopupFragment newPage = PopupFragment.create(MainPage.class.getName(), null, null, null);
        showPage(newPage, "mainPage", false, transit);
        MainPage page = (MainPage) newPage;
        page.setModels(network, site);
        page.mainPage = page;
    }

    /**
     * Selects the network and blocks auto-open. A non-demo network's name is remembered, both
     * statically and in preferences, for preferPreviousNetwork. If a main page exists, its network
     * is swapped in place and the pages above it are closed; otherwise a new main page opens. null
     * is accepted and leaves the main page without a network.
     */
    public void openNetwork(app.core.model.Unit network, boolean transit)
    {
        Log2.log(this + "openNetwork");
        selectedNetwork = network;
        allowPageOpen = false;
        if (network != null) {
            if (!network.isDemo()) {
                previousNetworkName = network.name;
                preferences.edit().putString("previousNetwork", previousNetworkName).apply();
            }
            network.activate();
        }
        MainPage mainPage = getMainPage(false);
        if (mainPage != null) {
            app.core.model.Unit current = mainPage.unitModel;
            // Swapping networks: the old one is deactivated unless it hosts the gateway on this
            // device, any site is released and the tabs refreshed. The selection then passes
            // through the activity's mainUi with update false, so the UI does not jump back to the
            // scanner.
            if (network != current) {
                if (current != null && !current.isGatewayOnThisDevice()) {
                    mainPage.unitModel.deactivate();
                }
                mainPage.unitModel = network;
                Site site = mainPage.groupModel;
                if (site != null) {
                    site.release();
                    mainPage.groupModel = null;
                    mainPage.refreshTabs(false);
                }
                Casa.instance.mainUi.setSelectedNetwork(mainPage.unitModel, false);
                if (network != null) {
                    mainPage.unitModel = network;
                    network.activate();
                }
                mainPage.showMain(network == null);
            }
            returnToMainPage();
            return;
        }
        openMainPage(network, null, transit);
    }

    /**
     * Only manager networks are checked. The target is latestVersion capped at 5 for regular
     * firmware and at 11 otherwise. A regular network with protocolVersion 4 and latestVersion 7
     * compares 4 < 5 and pushes the upgrade page, while protocolVersion 5 does not. Returns
     * whether the page was opened.
     */
    public static boolean showUpgradeIfNeeded(app.core.model.Unit model_, PopupFragment sender, View v, int latestVersion)
    {
        boolean upgradeNow = false;
        if (model_ != null && model_.isManager()) {
            if (model_.grade == FirmwareGrade.FirmwareGradeRegular) {
                upgradeNow = model_.protocolVersion < Math.min(latestVersion, 5);
            } else {
                upgradeNow = model_.protocolVersion < Math.min(latestVersion, 11);
            }
        }
        if (upgradeNow) {
            Rect bounds = PopupFragment.createRect(400, 600);
            PopupFragment newPage = PopupFragment.create(FirmwareUpgradePage.class.getName(), sender, v, bounds);
            showPage(newPage, "NetworkUpgradePage", true, true);
            FirmwareUpgradePage page = (FirmwareUpgradePage) newPage;
            page.network = model_;
            page.upgradeStep = FirmwareUpgradePage.UpgradeStep.UpgradeStepNone;
            page.fixtures = new ArrayList<>();
            page.switches = new ArrayList<>();
        }
        return upgradeNow;
    }

    /**
     * Applies a vendor theme by changing the resource configuration, then reloads the shared
     * colours and filters and the window background. A vendor not enabled in the domain falls back
     * to the app mode's key code.
     */
    public void applyTheme(int vendorId)
    {
        UiUtils.trace("changeTheme " + vendorId);
        boolean legal = domain.isVendorEnabled(vendorId);
        if (!legal) {
            Log2.log("illegal vendor, force default theme");
            vendorId = casa.appMode.key.code;
        }

        Configuration conf = casa.getResources().getConfiguration();
        Log2.log(this + " configuration0 " + conf);
        // mcc becomes 800 plus the vendor id, so vendor 3 gives 803. applyThemeAndRefresh compares
        // mcc before and after this call to detect a theme change.
        conf.mcc = 800 + vendorId;
        Locale current = conf.locale;
        String language = current != null ? current.getLanguage() : null;
        String newLang = domain.preferredUiLanguage;
        // The locale changes only when its language differs from domain.preferredUiLanguage. With
        // no preferred language, the default locale is used.
        if (!Objects.equals(language, newLang)) {
            conf.locale = newLang != null ? new Locale(newLang) : Locale.getDefault();
        }
        Log2.log(this + " configuration1 " + conf);
        casa.getResources().updateConfiguration(conf, null);

        // Colours are read after updateConfiguration, so they come from the resources of the new
        // configuration.
        UiUtils.highlightColor = UiUtils.getColor(casa, R.color.highlightColor);
        UiUtils.highlightColorDark = UiUtils.getColor(casa, R.color.highlightColorDark);
        UiUtils.highlightColorTab = UiUtils.getColor(casa, R.color.highlightColorTab);
        UiUtils.tabGrayColor = UiUtils.getColor(casa, R.color.tabgray);
        UiUtils.lightGrayColor = UiUtils.getColor(casa, R.color.lightgray);
        UiUtils.redColor = UiUtils.getColor(casa, R.color.red);
        UiUtils.infoColor = UiUtils.getColor(casa, R.color.bubleColorInfo);

        // A LightingColorFilter with multiplier 0 and the colour as the added term paints every
        // pixel in that colour and leaves alpha as it is.
        UiUtils.highlightFilter = new LightingColorFilter(
                0,
                UiUtils.highlightColor);
        UiUtils.highlightDarkFilter = new LightingColorFilter(
                0,
                UiUtils.highlightColorDark);
        UiUtils.highlightTabFilter = new LightingColorFilter(
                0,
                UiUtils.highlightColorTab);
        new LightingColorFilter(
                0,
                UiUtils.tabGrayColor);
        UiUtils.redFilter = new LightingColorFilter(
                0,
                UiUtils.redColor);
        UiUtils.lightGrayFilter = new LightingColorFilter(
                0,
                UiUtils.lightGrayColor);
        UiUtils.infoFilter = new LightingColorFilter(
                0,
                UiUtils.infoColor);

        UiUtils.trace("changeBackground");
        Drawable b = UiUtils.getDrawable(this.casa, R.drawable.background);
        UiUtils.trace("changeBackground, background loaded");
        // When the background resource is a bitmap, it is replaced by background_image.
        if (b instanceof BitmapDrawable) {
            b = UiUtils.getDrawable(this.casa, R.drawable.background_image);
            UiUtils.trace("changeBackground, background image loaded");
        }
        // For vendor 3, a bitmap larger than the display is centre-cropped to the display. A
        // 1200×2000 image on a 1080×1920 screen starts at (60, 40) and keeps 1080×1920. A
        // dimension that is not larger than the display is kept whole.
        if (vendorId == 3 && b instanceof BitmapDrawable) {
            Log2.log("bg " + b);
            Bitmap bitmap = ((BitmapDrawable) b).getBitmap();
            int bW = bitmap.getWidth();
            int bH = bitmap.getHeight();
            int vW = this.casa.getResources().getDisplayMetrics().widthPixels;
            int vH = this.casa.getResources().getDisplayMetrics().heightPixels;
            Log2.log("w=" + bW + " h=" + bH + " W=" + vW + " H=" + vH);
            if (bW > vW || bH > vH) {
                bitmap = Bitmap.createBitmap(bitmap,
                        bW > vW ? (bW - vW) / 2 : 0,
                        bH > vH ? (bH - vH) / 2 : 0,
                        Math.min(bW, vW),
                        Math.min(bH, vH)
                );
                b = new BitmapDrawable(casa.getResources(), bitmap);
            }
            UiUtils.trace("changeBackground, background cropped");
        }
        casa.getWindow().setBackgroundDrawable(b);
        background = b;

        UiUtils.trace("changeBacground, done");
    }

    /**
     * Applies the theme, rebuilds the action bar back handler, and removes all help icons from
     * view and from the list. If the configuration's mcc changed and reopen is set while a scanner
     * page exists, the UI returns to the scanner, handing over a fresh demo network when the
     * current network is a demo.
     */
    public void applyThemeAndRefresh(int vendorId, boolean reopen)
    {
        Configuration conf = casa.getResources().getConfiguration();
        int mcc = conf.mcc;
        applyTheme(vendorId);
        backHandler = new ActionBarHost(casa, false);
        removeHelpViews();
        helpViews.clear();
        if (mcc != conf.mcc) {
            Log2.log(this + " changing theme");
            if (reopen && scannerPage != null) {
                app.core.model.Unit current = domain.currentNetwork;
                returnToSplashScreen(current != null && current.isDemo() ? domain.buildDemoNetwork() : current);
            }
        }
    }

    /**
     * Makes the given network current; selecting the current one again changes nothing, because
     * old becomes null. A demo network that is left has its session reset. When the selection is
     * cleared with update true, the UI returns to the scanner, preselecting the old network only
     * if it is online. A non-null network clears the current site through setSelectedGroup(null),
     * which does not call back because the site is then null.
     */
    public void setSelectedNetwork(app.core.model.Unit n, boolean update)
    {
        app.core.model.Unit old = domain.currentNetwork;
        if (old == n) old = null;
        else domain.currentNetwork = n;
        if (old != null && old.isDemo()) {
            old.resetSession(); // ready for reuse
        }

        if (domain.currentNetwork == null && old != null && update) {
            // navigate to the selection screen
            app.core.model.Unit scannerSelection =
                    (!old.isOnline() ? null : old);
            returnToSplashScreen(scannerSelection);
        }

        if (domain.currentNetwork != null) {
            setSelectedGroup(null);
        }
    }

    /**
     * Network and site selection exclude each other: choosing a site clears the network with
     * update false, so the UI does not return to the scanner. The mutual calls stop there, because
     * setSelectedNetwork(null, false) leaves no current network to trigger setSelectedGroup.
     */
    public void setSelectedGroup(Site g)
    {
        if (domain.currentPlace != g) {
            domain.currentPlace = g;
        }

        if (domain.currentPlace != null) {
            setSelectedNetwork(null, false);
        }
    }

    public boolean isEasyBrand()
    {
        return domain.isVendor(VariantConfig.Variant.Easilite, VariantConfig.Variant.Osram, VariantConfig.Variant.RIDI);
    }

    public boolean isEasilite()
    {
        return domain.isVendor(VariantConfig.Variant.Occhio, VariantConfig.Variant.Easilite, VariantConfig.Variant.Flos);
    }

    public boolean hasLightingPartner()
    {
        return domain.isVendor(VariantConfig.Variant.Occhio, VariantConfig.Variant.Flos, VariantConfig.Variant.Centrsvet);
    }

    public boolean isOcchio()
    {
        return domain.isVendor(VariantConfig.Variant.Occhio);
    }

    public boolean isNotOcchio()
    {
        return !domain.isVendor(VariantConfig.Variant.Occhio);
    }

    public boolean isNotOcchioOrSkyLux()
    {
        return isNotOcchio()
                && !domain.isVendor(VariantConfig.Variant.SkyLux);
    }

    public boolean isSpecialVendor() {
        return domain.isVendor(
                VariantConfig.Variant.Occhio,
                VariantConfig.Variant.Reggiani,
                VariantConfig.Variant.Hafele,
                VariantConfig.Variant.Ligman,
                VariantConfig.Variant.Sylvania,
                VariantConfig.Variant.OktaLite,
                VariantConfig.Variant.SkyLux,
                VariantConfig.Variant.Siteco
        );
    }

    /**
     * Closes pages until the main page is in the content container, then resets it to the first
     * tab and, when it shows a site, to the normal grid mode.
     */
    public void returnToMainPage()
    {
        MainPage mainPage = getMainPage(false);
        if (mainPage == null) return;
        if (casa.isDestroyed()) {
            return; // robustness
        }

        Log2.log("returnToMainPage");

        PopupFragment cur = null;
        PopupFragment last = null;
        // Stops when the main page is on top, or when a closePage call left the same fragment on
        // top, which keeps the loop from spinning on a page that does not close.
        while (true) {
            cur = (PopupFragment) fragmentManager.findFragmentById(android.R.id.content);
            if (mainPage == cur || cur == last) {
                break;
            } else {
                last = cur;
            }
            UiUtils.closePage(casa, null, null);
            Log2.log("popped cur=" + cur);
        }
        mainPage.tabIndex = 0;
        if (mainPage.groupModel != null) {
            UnitGridPage unitPage = mainPage.findUnitPage();
            if (unitPage != null) unitPage.applyViewMode(UnitViewMode.UnitViewModeNormal);
        }
        Log2.log("mainPage=" + mainPage + " cur=" + cur);
        // If another page is still on top, it is switched with the main page in one transaction;
        // otherwise the main page is brought to front.
        if (cur != null && cur != mainPage) {
            FragmentTransaction tx = UiUtils.beginTransaction(fragmentManager);
            UiUtils.switchPage(tx, cur, mainPage);
            tx.commit();
        } else {
            UiUtils.bringPageToFront(mainPage);
        }
    }

    /**
     * Goes back to the scanner page and re-arms the automatic behaviour. allowPageOpen,
     * networksPageShown, pageBusy, scanHelpShown and scanTicks are reset, so auto-open again waits
     * for more than three ticks.
     */
    public void returnToSplashScreen(app.core.model.Unit n)
    {
        Log2.log(this + "returnToSplashScreen " + n);
        if (scannerPage == null) return;

        allowPageOpen = true;
        networksPageShown = false;
        pageBusy = false;
        scanHelpShown = false;
        scanTicks = 0;
        app.core.model.Unit scannerSelection = null;
        // The scanner's selection comes from the given network: a fresh demo network for a demo,
        // otherwise the domain's network with the same placeId. If none is found while a network
        // was given, a non-demo selectedNetwork is added back to the domain and kept. With no
        // network given, the selection is cleared.
        if (n != null && n.isReady()) {
            if (n.isDemo()) scannerSelection = domain.buildDemoNetwork();
            else scannerSelection = domain.findNetworkByPlaceId(n.placeId);
        }
        if (scannerSelection != null) {
            selectedNetwork = scannerSelection;
        } else if (n != null) {
            if (selectedNetwork != null && !selectedNetwork.isDemo()) {
                domain.addNetwork(selectedNetwork);
            }
        } else {
            selectedNetwork = null;
        }

        if (casa.isDestroyed()) {
            return; // robustness
        }

        FragmentManager fm = fragmentManager;
        if (fm == null) {
            return;
        }
        // The back stack is cleared and popped immediately, so the content container shows its
        // root fragment before the scanner check. If that root is the scanner, nothing else
        // happens and the main pages are left as they are.
        UiUtils.clearBackStack(fm);
        fm.popBackStackImmediate(null, 0);
        Fragment cur = fm.findFragmentById(android.R.id.content);
        Log2.log("cur = " + cur);
        if (cur == scannerPage) return;
        // Otherwise every fragment is hidden, the scanner is shown or added again, and the main
        // pages are dropped, all in one transaction.
        List<Fragment> list = fm.getFragments();
        FragmentTransaction tx = UiUtils.beginTransaction(fm);
        int i = 0;
        for (Fragment f : list) {
            Log2.log("fr" + i + ": " + f);
            tx.hide(f);
            i++;
        }
        // A page that replaced the scanner removed it; it is added again.
        if (scannerPage.isAdded()) tx.show(scannerPage);
        else tx.add(android.R.id.content, scannerPage, "scanner");
        clearMainPages();
        tx.commit();
    }

    /**
     * Records the page in front and gives its container a help icon. With null, every help icon is
     * detached.
     */
    public void setCurrentPage(final PopupFragment newPage)
    {
        currentPage = newPage;
        if (newPage == null) {
            removeHelpViews();
            return; // no current page
        }

        // checkHead runs setCurrentPage again only if the current page has not changed in the
        // meantime, so a stale retry does nothing. It is used every 10 ms until the container has
        // a height.
        Runnable checkHead = new Runnable() {
            final PopupFragment expected = currentPage;
            @Override
            public void run() {
                PopupFragment cur = currentPage;
                if (cur == expected) {
                    setCurrentPage(cur);
                }
            }
        };
        if (newPage.getContainer().getHeight() <= 0) {
            // not laid out yet, retry shortly
            UiUtils.runDelayed(casa, checkHead, 10);
            return;
        }

        View help;
        final ViewGroup container = this.currentPage.getContainer();
        if (container != null) {
            // In the right split pane, the content root's help icon is removed first.
            if (container.getId() == R.id.split_right) {
                ViewGroup root = findContentView(android.R.id.content);
                removeHelpView(root);
            }

            // An existing icon for this container is brought to front on the next layout.
            // Otherwise, unless help is disabled, a new one is inflated, tinted, given a click
            // listener and attached after layout. It is tagged with its container so findHelpView
            // finds it.
            help = findHelpView(container);
            if (help != null) {
                container.addOnLayoutChangeListener(new LayoutChangeBringToFront(help));
                help.requestLayout();
            } else if (findHelpView(container) == null && domain != null && !domain.isHelpDisabled()) {
                help = casa.getLayoutInflater().inflate(R.layout.help, null);
                ImageView help2 = (ImageView) help.findViewById(R.id.help);
                UiUtils.setIcon(casa, help2, R.drawable.icon_help, R.color.helpicon);
                View box = help.findViewById(R.id.help_container);
                box.setOnClickListener(new HelpClickListener(this, help, box));
                container.addOnLayoutChangeListener(new LayoutChangeBringToFront(help));

                UiUtils.runAfterLayout(casa, help, new AttachViewRunnable(container, help));

                help.setTag(container);
                View oldView = findHelpView((ViewGroup) help.getTag());
                if (oldView != null && oldView != help) {
                    helpViews.remove(oldView);
                }
                helpViews.add(help);
            }
        }

        // The container's icon is styled for the page; with no icon, because help is disabled, the
        // method ends here.
        help = findHelpView(container);
        if (help == null) return;
        styleHelpIcon(help, this.currentPage);

        final View finalHelp = help;
        // Waits in 10 ms steps until the icon is really a child of the container, then binds the
        // icon's box to the current page through its tag. The wait is abandoned when the current
        // page changes.
        new Runnable() {
            private final PopupFragment expected = currentPage;

            @Override
            public void run() {
                if (currentPage != expected) {
                    return;
                }
                if (container.indexOfChild(finalHelp) < 0) {
                    UiUtils.runDelayed(casa, this, 10);
                } else {
                    PopupFragment page = currentPage;
                    View box = finalHelp.findViewById(R.id.help_container);
                    if (box == null) return;
                    // change tag only
                    if (page == box.getTag()) {
                        ((View) finalHelp.getTag()).addOnLayoutChangeListener(new LayoutChangeBringToFront(finalHelp));
                        finalHelp.requestLayout();
                    } else {
                        // The box tag follows the page in every case; visibility changes only
                        // while help is enabled.
                        boolean required = domain == null || !domain.isHelpDisabled();
                        // Only pages implementing MenuListener show the help icon. Others hide
                        // it, unless the domain is local-only, where it is left alone.
                        if (page instanceof MenuListener) {
                            box.setTag(page);
                            if (required) {
                                finalHelp.setVisibility(View.VISIBLE);
                                styleHelpIcon(finalHelp, page);
                                finalHelp.bringToFront();
                            }
                        } else {
                            box.setTag(null);
                            if (required) {
                                finalHelp.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }.run();
    }

    /**
     * One-shot listener: on the first layout change of the view it was added to, it brings its
     * target to front and unregisters, so each registration acts on a single layout pass.
     */
    public static final class LayoutChangeBringToFront implements View.OnLayoutChangeListener
    {
        public final View view;
        public LayoutChangeBringToFront(View view)
        {
            this.view = view;
        }
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            view.bringToFront();
            v.removeOnLayoutChangeListener(this);// only for one layout pass
        }
    }

    public ViewGroup findContentView(int contentView)
    {
        Window window = this.casa.getWindow();
        if (window == null) {
            // robustness
            Log2.log("findContentView: window null");
            return null;
        }
        return (ViewGroup) window.findViewById(contentView);
    }

    /**
     * Delegates with force false. applyBrandColorFilter also uses it for a ViewGroup's first
     * child, so force is not passed into groups.
     */
    public void applyColorFilter(View v, boolean dim)
    {
        applyBrandColorFilter(v, dim, false);
    }

    /**
     * Tints a view with the vendor's highlight filter. A ViewGroup is handled through its first
     * child. For Occhio with dim set, the view's icon, or the view itself, is hidden instead.
     */
    public void applyBrandColorFilter(View v, boolean dim, boolean force)
    {
        if (v == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            applyColorFilter(((ViewGroup) v).getChildAt(0), dim);
            return;
        }

        if (dim && !isNotOcchio()) {
            hideView(v);
            return;
        }

        if (domain.isVendor(
                VariantConfig.Variant.Osram,
                VariantConfig.Variant.Tridonic,
                VariantConfig.Variant.Zumtobel,
                VariantConfig.Variant.RIDI,
                VariantConfig.Variant.Sylvania,
                VariantConfig.Variant.SylvaniaDark,
                VariantConfig.Variant.PRACHT,
                VariantConfig.Variant.SkyLux,
                VariantConfig.Variant.Siteco,
                VariantConfig.Variant.Duravit,
                VariantConfig.Variant.Schreder,
                VariantConfig.Variant.DesignOffices)
        ) {
            // Only the listed vendors are tinted. SkyLux uses the tab filter unless forced.
            // Schreder is tinted only when forced, and then with the dark filter. The rest use the
            // highlight filter.
            LightingColorFilter filter = UiUtils.highlightFilter;
            if (domain.isVendor(VariantConfig.Variant.SkyLux)
                    && !force) {
                filter = UiUtils.highlightTabFilter;
            } else if (domain.isVendor(VariantConfig.Variant.Duravit)) {
                filter = UiUtils.highlightFilter;
            } else if (domain.isVendor(VariantConfig.Variant.Schreder)) {
                if (!force) {
                    return;
                }
                filter = UiUtils.highlightDarkFilter;
            }
            // A TextView gets only its start drawable tinted. The drawable is mutated first so
            // that other users of it keep their colour.
            if (v instanceof TextView) {
                Drawable[] drawables = ((TextView) v).getCompoundDrawablesRelative();
                if (drawables != null && drawables[0] != null) {
                    drawables[0].mutate().setColorFilter(filter);
                }
            } else if (v instanceof ImageView) {
                ((ImageView) v).setColorFilter(filter);
            }
        }
    }

    public void applyColorFilters(View[] views, boolean dim, boolean force)
    {
        if (views == null || views.length == 0) {
            return;
        }
        for (View v : views) {
            applyBrandColorFilter(v, dim, force);
        }
    }

    /**
     * Applies hideView to each view; an empty array does nothing.
     */
    public static void hideViews(View[] views)
    {
        if (views.length > 0) {
            for (View v : views) {
                hideView(v);
            }
        }
    }

    /**
     * Works through first children. A TextView keeps its place and its other drawables but loses
     * the start icon, and any other view becomes GONE.
     */
    public static void hideView(View v)
    {
        if (v instanceof ViewGroup) {
            hideView(((ViewGroup) v).getChildAt(0));
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            Drawable[] drawables = t.getCompoundDrawablesRelative();
            if (drawables != null && drawables[0] != null) {
                drawables[0] = null; // drop the start icon
                t.setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
        } else v.setVisibility(View.GONE);
    }

    /**
     * Same lazy static instance pattern as getHelpOverlay, applied to the sync feedback; onStop
     * nulls it.
     */
    public synchronized SyncFeedback getStatusNotifier()
    {
        Casa casa = this.casa;
        SyncFeedback feedback;
        synchronized (SyncFeedback.class) {
            if (SyncFeedback.instance == null) {
                SyncFeedback.instance = new SyncFeedback(casa);
            }
            feedback = SyncFeedback.instance;
        }
        return feedback;
    }

    /**
     * Detaches every help icon from its tagged container but keeps it in helpViews, so
     * reattachHelpViews can add it again.
     */
    public void removeHelpViews()
    {
        for (View view : helpViews) {
            ViewGroup parent = (ViewGroup) view.getTag();
            if (parent != null) {
                if (parent.indexOfChild(view) != -1) {
                    parent.removeView(view);
                }
            }
        }
    }

    /**
     * Removes the container's icon for good: it is detached, untagged and dropped from helpViews.
     */
    public void removeHelpView(ViewGroup parent)
    {
        if (parent == null) {
            return;
        }
        View view = findHelpView(parent);
        if (view != null) {
            parent.removeView(view);
            view.setTag(null);
            helpViews.remove(view);
        }
    }

    /**
     * Matches on the identity of the tag set when the icon was made; returns null if the container
     * has no icon.
     */
    public final View findHelpView(ViewGroup container)
    {
        for (View v : helpViews) {
            if (v.getTag() == container) {
                return v;
            }
        }
        return null;
    }

    /**
     * Only changes to this UI's own domain refresh the help icons.
     */
    @Override
    public void onDomainChanged(final Domain domain)
    {
        if (domain == this.domain) {
            refreshHelpViews();
        }
    }

    /**
     * For icons that are attached: when help is disabled they are removed from the container but
     * stay listed; otherwise they are brought to front after the next layout.
     */
    public void refreshHelpViews()
    {
        for (View view : helpViews) {
            ViewGroup parent = (ViewGroup) view.getTag();
            if (parent != null && parent.indexOfChild(view) != -1) {
                if (domain.isHelpDisabled()) {
                    parent.removeView(view);
                } else {
                    parent.addOnLayoutChangeListener(new LayoutChangeBringToFront(view));
                    view.requestLayout();
                }
            }
        }
    }

    /**
     * Nulling the reference makes a later call do nothing. scanHelpShown stays set, so the dialog
     * does not return until returnToSplashScreen.
     */
    public final void dismissScanHelp()
    {
        if (scanHelpDialog != null) {
            UiUtils.dismissDialog(scanHelpDialog);
            scanHelpDialog = null;
        }
    }

    /**
     * Puts detached icons back at index 0 of their container and brings them to front on the next
     * layout, so they end up above their siblings. The parent check skips a view that already
     * belongs to another parent, since Android rejects adding a view that has a parent. Does
     * nothing while help is disabled.
     */
    public void reattachHelpViews()
    {
        if (domain.isHelpDisabled()) {
            return;
        }
        for (View view : helpViews) {
            ViewGroup parent = (ViewGroup) view.getTag();
            if (parent != null && parent.indexOfChild(view) == -1) {
                parent.addOnLayoutChangeListener(new LayoutChangeBringToFront(view));
                if (view.getParent() == null) {
                    parent.addView(view, 0);
                }
            }
        }
    }

    /**
     * Shows controls for a Fixture2 that has at least one unit. For Occhio with the height slider
     * requested, a fixture without colour support, kelvin range or xy control goes to the dimmer
     * when it has no parameters or has a height slider. The slider appears only with a sensor or a
     * height slider, and the method returns either way. No colour, parameters and a height slider
     * give vertical 1 and open the dimmer slider.
     */
    public void openControls(Fixture2 u, boolean withHeightSlider, ResultCallback panel)
    {
        if (u == null || u.getUnits().isEmpty()) return;
        Unit selection = null;

        if (withHeightSlider && domain.isVendor(VariantConfig.Variant.Occhio)) {
            // check if fixture can be controlled by the dimmer alone
            boolean color = u.getColorSupport() != ColorMode.ColorSupportNone
                    || u.getKelvinRange(null)
                    || u.hasXyControl();
            int vertical = u.hasSensor() ? 1 : 0;
            boolean hasParams = u.hasParameters();
            RangeParameter heightSlider = findHeightSlider(u);

            if (heightSlider != null) vertical++;

            Log2.log("hasColor=" + color
                    + ", hasAttributes=" + hasParams
                    + ", heightControl=" + heightSlider
                    + ", vertical=" + vertical);

            if (!color && (!hasParams || heightSlider != null)) {
                if (vertical > 0) getDimmer().showSlider(u, heightSlider);
                return;
            }
        }

        // Otherwise the dimmer is hidden and the controls fragment is shown. Help icons are
        // detached while the controls are up, and hideControls brings them back.
        hideDimmer();
        Fragment cur = fragmentManager.findFragmentByTag("CasaControls");
        boolean isControls = cur instanceof ControlsFragment;
        ControlsFragment page;
        // Reuses an existing controls fragment where possible. A new one is created when none was
        // made or hideControls removed the last one.
        if (isControls && cur.isVisible()) {
            page = (ControlsFragment) cur;
            controlsPage = page;
        } else {
            FragmentTransaction tx = UiUtils.beginTransaction(fragmentManager);
            if (isControls) {
                tx.show(cur);
                controlsPage = (ControlsFragment) cur;
            } else if (controlsPage == null || !controlsPage.isAdded()) {
                controlsPage = (ControlsFragment) PopupFragment.create(
                        ControlsFragment.class.getName(), null, null, null);
                tx.add(0, controlsPage, "CasaControls");
            } else {
                tx.show(controlsPage);
            }
            tx.commit();
            removeHelpViews();
            page = controlsPage;
        }
        // A Unit selects itself. A group without multiple controls selects its only unit, or
        // nothing when it has several. A group with multiple controls keeps the previous
        // selection. The callback is stored for hideControls.
        page.device = u;
        if (!(u instanceof Unit)) {
            if (!u.hasMultipleControls()) {
                List<Unit> units = page.device.getUnits();
                if (units.size() == 1) {
                    selection = units.get(0);
                }
                page.selection = selection;
            }
        } else {
            page.selection = (Unit) u;
        }
        page.children.clear();
        page.resultCallback = panel;
    }

    /**
     * Returns the first slider control named $control_pos_h of the fixture that
     * ControlsFragment.sharedDevice returns for the units. Returns null when there are no
     * parameters, no shared fixture or no such slider.
     */
    public static RangeParameter findHeightSlider(Fixture2 u)
    {
        boolean hasParams = u.hasParameters();
        Fixture f = ControlsFragment.sharedDevice(u.getUnits());
        if (hasParams && f != null) {
            for (FixtureControl c : f.getControls()) {
                if (c.getControlType() == ControlType.FixtureControlTypeSlider) {
                    if (Objects.equals(c.name, "$control_pos_h")) {
                        return (RangeParameter) c;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reacts only to the network of the main page. Not found or a failed login drops the selection
     * with update true, which sends the UI back to the scanner. Otherwise, if a sync started
     * earlier and set restoring, the network is reactivated and the pages refreshed. restoring is
     * cleared in every case.
     */
    @Override
    public void onNetworkStatusChanged(app.core.model.Unit network2)
    {
        if (isCurrentNetwork(network2)) {
            MainPage mainPage = findMainPageWithNetwork();
            getStatusNotifier().showSyncFeedback(network2, false);
            NetworkStatus status = network2.status;
            if (status == NetworkStatus.NetworkStatusNotFound
                    || status == NetworkStatus.NetworkStatusLoginFailed) {
                setSelectedNetwork(null, true);
            } else if (mainPage != null && mainPage.restoring) {
                network2.activate();
                mainPage.refreshPages();
            }
            if (mainPage != null) {
                mainPage.restoring = false;
            }
        }
    }

    /**
     * Marks the main page as restoring, so the next status change refreshes its pages.
     */
    @Override
    public void onNetworkSyncStarted(app.core.model.Unit n)
    {
        if (isCurrentNetwork(n)) {
            MainPage mainPage = findMainPageWithNetwork();
            getStatusNotifier().showSyncFeedback(n, true);
            if (mainPage != null) {
                mainPage.restoring = true;
            }
        }
    }

    /**
     * An update to the network being shown sends the UI back to the scanner, preselecting that
     * network.
     */
    @Override
    public void onNetworkUpdated(app.core.model.Unit n)
    {
        if (isCurrentNetwork(n)) {
            returnToSplashScreen(n);
        }
    }

    /**
     * Creates the static indicator lazily under the class lock; the method is also synchronized on
     * this UI. onStop nulls the instance, so the first call after a restart builds a new one for
     * the activity.
     */
    public final synchronized BluetoothCloudIndicator getHelpOverlay()
    {
        Casa casa = this.casa;
        BluetoothCloudIndicator indicator;
        synchronized (BluetoothCloudIndicator.class) {
            if (BluetoothCloudIndicator.instance == null) {
                BluetoothCloudIndicator.instance = new BluetoothCloudIndicator(casa);
            }
            indicator = BluetoothCloudIndicator.instance;
        }
        return indicator;
    }

    /**
     * Clears the help icons, device notifications, back handler and main pages, then unregisters
     * from the domain.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy()
    {
        helpViews.clear();
        clearNotifications();
        backHandler = null;
        clearMainPages();
        domain.removeListener(this);
    }

    /**
     * Copies and empties the list under its lock; copyMainPages reenters the same lock. Outside
     * the lock, each page is detached from the domain and its network's session is reset.
     */
    public final void clearMainPages()
    {
        List<MainPage> pages;
        synchronized (mainPages) {
            pages = copyMainPages();
            mainPages.clear();
        }
        for (MainPage p : pages) {
            p.domain = null;
            app.core.model.Unit network = p.unitModel;
            if (network != null) network.resetSession(); // ready for reuse
        }
    }

    /**
     * Clears the device-found page reference and re-enables automatic pages, so a later tick can
     * open another device-found page.
     */
    public void resetDeviceFound()
    {
        deviceFoundPage = null;
        pageBusy = false;
        allowPageOpen = true;
    }

    /**
     * For SkyLux and Siteco, the icon background on the scanner page is made transparent. The
     * scanner page uses its own tint, and the icon is always made visible.
     */
    public final void styleHelpIcon(View help, PopupFragment newPage)
    {
        ImageView helpView = (ImageView) help.findViewById(R.id.help);
        if (domain != null
                && domain.isVendor(VariantConfig.Variant.SkyLux, VariantConfig.Variant.Siteco)
                && newPage instanceof ScannerPage) {
            GradientDrawable shape = (GradientDrawable) helpView.getBackground().mutate();
            shape.setColor(UiUtils.getColor(casa, R.color.transparent));
            helpView.setBackground(shape);
        }
        UiUtils.setIcon(casa, helpView, R.drawable.icon_help,
                newPage instanceof ScannerPage ? R.color.scannerhelpicon : R.color.helpicon);
        helpView.setVisibility(View.VISIBLE);
    }

    /**
     * Serves as a log prefix: this + "stopTimer" logs "UI: stopTimer".
     */
    @Override
    public String toString()
    {
        return "UI: ";
    }
}
