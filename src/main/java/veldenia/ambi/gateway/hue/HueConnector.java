/*
 * Finds and keeps Hue bridges while the lifecycle owner is started, for every gateway variant
 * except three excluded ones. ON_START starts a Timer that runs HueSyncTask every 1500 ms, and
 * starts discovery if no discovery window is open. Discovery sends one request to the lookup
 * service; its JSON reply goes to HueBridgeLookupCallback and its string reply to
 * DiscoveryFailedCallback. lastDiscoveryTime marks the end of the open window and is reset to 0 by
 * stopDiscovery. ON_STOP, when domain has no active networks, cancels polling, closes the window,
 * and stops and forgets the known gateways.
 */
package veldenia.ambi.gateway.hue;

import android.content.Context;
import android.net.NetworkInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.model.Domain;

import app.cloud.HttpRequest;
import app.core.gateway.hue.DiscoveryFailedCallback;
import app.gateway.hue.HueBridgeLookupCallback;
import app.gateway.hue.HueGateway;
import app.gateway.hue.HueSyncTask;
import app.core.model.Unit;
import app.model.VariantConfig;

import app.util.Log2;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HueConnector implements LifecycleObserver {
    /** Bridge discovery service; the setting hueDiscoveryUrl in the app's preferences overrides it. */
    public static final String DISCOVERY_URL = "https://discovery.meethue.com/";

    public final Domain domain;
    public final VariantConfig.Variant gatewayType;
    public boolean discoveryEnabled;
    /**
     * Set by startDiscovery(true); nothing in this class clears it.
     */
    public boolean discoveryForced;
    /**
     * End of the current discovery window in epoch milliseconds, or 0 when no window is open.
     * onStart uses 0 to decide whether to discover.
     */
    public long lastDiscoveryTime;
    public Timer pollTimer;
    public TimerTask pollTask;
    /**
     * Guarded by synchronizing on the list itself, and read elsewhere through getGateways copies.
     */
    public final ArrayList<HueGateway> gateways = new ArrayList();

    /**
     * Runs from Unit.handler once a window's delay has passed; the reset to 0 lets the next
     * onStart discover again.
     */
    public void stopDiscovery() {
        this.lastDiscoveryTime = 0;
        Log2.debug(this + "stopDiscovery");
    }

    public HueConnector(Lifecycle lifecycle, Domain domain, VariantConfig.VariantEntry variant) {
        this.domain = domain;
        this.gatewayType = variant.key;
        this.discoveryEnabled = false;
        this.discoveryForced = false;
        lifecycle.addObserver(this);
    }

    public void startDiscovery(final boolean force) {
        if (force) {
            discoveryForced = true;
        }

        // Returns before the network check, although force has already been recorded.
        if (domain.isCloudDisabled()) return;
        // network type 1 is Wi-Fi
        NetworkInfo wifiInfo = domain.cloudConnector.connectivityManager.getNetworkInfo(1);
        if ((wifiInfo != null && wifiInfo.isConnected()) && !domain.shuttingDown) {
            Log2.debug(this + "discover 5000");
            long now = System.currentTimeMillis();
            // Extends a window but never shortens it. At time t with a window already ending at
            // t+8000, it stays at t+8000; with no window it becomes t+5000.
            this.lastDiscoveryTime = Math.max(now + 5000, this.lastDiscoveryTime);
            try {
                HttpRequest request = new HttpRequest(new URL(getDiscoveryUrl()), null);
                request.retryable = true;
                request.method = "GET";
                request.prepare();
                request.jsonCallback = new HueBridgeLookupCallback(this);
                request.stringCallback = new DiscoveryFailedCallback(this);
                request.send();
            } catch (Exception ex) {
                Log2.error(this + "startMeetHUEDiscovery " + ex, ex);
            }
            // So the delay is always at least 5000 ms, and it is posted even when building or
            // sending the request threw.
            long timeout = this.lastDiscoveryTime - now;
            Unit.handler.postDelayed(this::stopDiscovery, timeout);
        }
    }

    public String getDiscoveryUrl() {
        return domain.casa.getSharedPreferences(domain.casa.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("hueDiscoveryUrl", DISCOVERY_URL);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (isStandardGateway()) {
            if (!domain.shuttingDown && pollTimer == null) {
                // Keeps to a single timer: a later onStart leaves the existing one alone until
                // cancelPolling sets it back to null.
                pollTimer = new Timer();
                pollTask = new HueSyncTask(this);
                // The first run is immediate, then it repeats every 1500 ms on the Timer's own
                // background thread.
                pollTimer.schedule(pollTask, 0, 1500);
            }
            if (lastDiscoveryTime == 0) {
                startDiscovery(false);
            }
            // Works on a copy from getGateways, so the flags are cleared without holding the list
            // lock.
            for (HueGateway gateway : getGateways()) {
                gateway.disposed = false;
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // Nothing is stopped while domain still has active networks.
        if (domain.hasActiveNetworks()) return;
        if (isStandardGateway()) {
            cancelPolling();
            this.lastDiscoveryTime = 0;
            if (!domain.shuttingDown) {
                // Copies under the lock so each gateway.stop() runs without holding it, then
                // clears the shared list in a second locked step.
                ArrayList<HueGateway> gateways;
                synchronized (this.gateways) {
                    gateways = new ArrayList(this.gateways);
                }
                for (HueGateway gateway : gateways) {
                    gateway.stop();
                }
                synchronized (this.gateways) {
                    this.gateways.clear();
                }
            }
        }
    }
    
    /**
     * Adds a "hueGateways" array with one entry per gateway, built under the list lock. A
     * JSONException is logged and leaves data without that key.
     */
    public void buildDiagnostics(JSONObject data) {
        try {
            JSONArray bData = new JSONArray();
            synchronized (this.gateways) {
                for (HueGateway gateway : this.gateways) {
                    bData.put(gateway.buildDiagnostics());
                }
            }
            data.put("hueGateways", bData);
        } catch (JSONException e) {
            Log2.error(this + " buildDiagnostics " + e, e);
        }
    }

    @Override
    public String toString() {
        // Serves as the prefix of this class's log lines.
        return "HueConnector: ";
    }

    /**
     * Returns a copy, so callers can iterate without the lock and without seeing later changes.
     */
    public List<HueGateway> getGateways() {
        synchronized (gateways) {
            return new ArrayList(gateways);
        }
    }

    /**
     * True for every variant except the three listed; all lifecycle work in this class is skipped
     * for those.
     */
    public boolean isStandardGateway() {
        return gatewayType != VariantConfig.Variant.Hafele
                && gatewayType != VariantConfig.Variant.Tridonic
                && gatewayType != VariantConfig.Variant.Sylvania;
    }

    /**
     * Cancels the task, purges cancelled tasks and cancels the timer. Setting pollTimer to null
     * lets the next onStart create a fresh one, since a cancelled Timer cannot schedule again.
     */
    public final void cancelPolling() {
        if (pollTimer != null) {
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
            pollTimer.purge();
            pollTimer.cancel();
            pollTimer = null;
        }
    }
}
