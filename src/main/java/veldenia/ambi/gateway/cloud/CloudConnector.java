/*
 * Routes the app's cloud calls to the server picked in serverUrls. Most request methods build a
 * relative path and hand it to sendRequest, together with method, signing flag, session and
 * ResponseFormat. sendRequest wraps them in a SendRequestCallback and passes it through
 * requireNetwork. requireNetwork answers at once when a network is up, answers false when the
 * pendingRequest flag is set, and otherwise shows a retry dialog. serverIndex and the custom host
 * live in the app's preferences, and buildApiUrl turns them into baseUrl on ON_CREATE and after
 * setServer. On ON_START the connector checks connectivity; on ON_STOP, if no network is active,
 * it flushes queued requests.
 */
package veldenia.ambi.gateway.cloud;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.core.gateway.cloud.DaliExecuteCallback;
import app.core.gateway.cloud.DownloadImageCallback;
import app.cloud.FeedbackCallback;
import app.core.gateway.cloud.FlushRequestsTask;
import app.cloud.HttpRequest;
import app.core.gateway.cloud.LoadFixtureIconCallback;
import app.core.gateway.cloud.ResolveNetworkCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.gateway.cloud.ResumeFeedback;
import app.core.gateway.cloud.RetryFeedback;
import app.core.gateway.cloud.SendNetworkTask;
import app.core.gateway.cloud.SendRequestCallback;
import app.cloud.UserFetchCallback;
import app.model.AccessControl;
import app.model.Fixture;
import app.model.PhotoImage;
import app.core.model.Unit;
import app.model.User;

import app.util.Log2;
import app.util.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudConnector implements LifecycleObserver {
    public static final int defaultEnvironment = 0;
    public final Domain domain;
    public final Casa activity;
    public final BluetoothAdapter bluetoothAdapter;
    public final ConnectivityManager connectivityManager;
    /**
     * Shared across threads, and every access here synchronizes on the list itself.
     * cancelPendingRequests empties it and removePendingRequest drops one entry.
     */
    public final ArrayList<HttpRequest> pendingRequests = new ArrayList();
    /**
     * Slots 0 and 1 are the built-in servers and slot 2 holds the custom host set through
     * setServer; serverIndex selects one. Both are kept in the app's preferences ("server",
     * "customHost"), so a custom host such as http://127.0.0.1:8080 stays in use.
     */
    public final String[] serverUrls = {"https://cloud.example", "https://dev.cloud.example", ""};
    public int serverIndex;
    public URL baseUrl;
    /**
     * While set, an offline requireNetwork call answers false at once instead of opening the retry
     * dialog. The connected path and the flagged path both clear it; the dialog path leaves it
     * unchanged.
     */
    public boolean pendingRequest;
    /**
     * The only write here is the reset to false in cancelPendingRequests.
     */
    public boolean queueScheduled;
    /** 1 while the last check found the internet, else 0. */
    public static int connectionState;

    /**
     * Carried with each request into SendRequestCallback to state which shape of response the
     * caller wants.
     */
    public static enum ResponseFormat {
        ByteArray,
        JsonObject,
        JsonArray,
        String;
    }

    public CloudConnector(Lifecycle lifecycle, Casa activity, BluetoothAdapter adapter, ConnectivityManager connectivityManager, Domain domain) {
        this.activity = activity;
        // getPreferences goes through activity, so activity has to be assigned before this call.
        SharedPreferences preferences = getPreferences();
        serverIndex = preferences.getInt("server", defaultEnvironment);
        serverUrls[2] = preferences.getString("customHost", "");
        this.bluetoothAdapter = adapter;
        this.connectivityManager = connectivityManager;
        this.domain = domain;
        // Registers on domain, which is how HueConnector reaches connectivityManager through
        // domain.cloudConnector.
        domain.cloudConnector = this;
        lifecycle.addObserver(this);
    }

    /**
     * A missing unit or unit id counts as nothing to resolve and reports ResultOk with no data.
     * Otherwise the work runs in ResolveNetworkCallback once requireNetwork has its answer.
     */
    public void resolveNetwork(Unit unit, ResultCallback cb) {
        if (unit == null || unit.id == null) {
            cb.onResult(ResultCode.ResultOk, null);
        } else {
            requireNetwork(new ResolveNetworkCallback(this, unit, cb));
        }
    }

    /**
     * Unlike resolveNetwork, a missing unit or id is a failure here. For unit id 42, history 7 and
     * step 3 the path is network/42/history/7/3, sent as a signed PUT with the unit's session,
     * expecting a JSON object back.
     */
    public void networkRestoreResolve(Unit unit, int historyId, int historyStep, ResultCallback cb) {
        if (unit == null || unit.id == null) {
            cb.onResult(ResultCode.ResultFailed, null);
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("network/");
        builder.append(unit.id);
        builder.append("/history/");
        builder.append(historyId);
        builder.append('/');
        builder.append(historyStep);
        String path = builder.toString();
        sendRequest(path, new StringBuilder().append("networkRestoreResolve ").append(path).append(": ").toString(), unit.session, true, "PUT", null, ResponseFormat.JsonObject, cb);
    }

    /**
     * Handles three cases: online runs the callback with true, offline with pendingRequest set
     * runs it with false, and otherwise the user is asked to retry or cancel.
     */
    public void requireNetwork(final FeedbackCallback callback) {
        if (isNetworkConnected()) {
            callback.onFeedback(true);
            this.pendingRequest = false;
            return;
        }

        if (this.pendingRequest) {
            callback.onFeedback(false);
            this.pendingRequest = false;
            return;
        }

        // Retry goes through RetryFeedback with the same callback and Cancel through
        // DaliExecuteCallback.
        UiUtils.showDialog(this.activity, "no_network", R.string.internet_notAvailableTitle, R.string.internet_notAvailableMessage, R.string.btn_retry, new RetryFeedback(this, callback), R.string.btn_cancel, new DaliExecuteCallback(callback));
    }

    /**
     * Snapshots and clears the list under its lock, then posts a FlushRequestsTask with the copy
     * to Unit.handler, so that task never touches the shared list.
     */
    public final void cancelPendingRequests() {
        Object copy;
        synchronized (this.pendingRequests) {
            copy = new ArrayList(this.pendingRequests);
            this.pendingRequests.clear();
        }
        final ArrayList finalArray = (ArrayList) copy;
        Unit.handler.post(new FlushRequestsTask(finalArray));
        this.queueScheduled = false;
    }

    /**
     * serverIndex is not range-checked, so a value outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getServerUrl() {
        return serverUrls[serverIndex];
    }

    /**
     * If buildApiUrl yields an unparsable URL, the exception is logged and baseUrl keeps its
     * previous value, which is null before the first success.
     */
    public final void updateBaseUrl() {
        try {
            baseUrl = new URL(buildApiUrl());
        } catch (MalformedURLException e) {
            Log2.error("wrong url " + e, e);
        }
        Log2.debug(this + "setBaseURL " + baseUrl);
    }

    /**
     * Also records the result in the static connectionState. A null active network counts as
     * disconnected.
     */
    public boolean isNetworkConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean connected = networkInfo != null && networkInfo.isConnected();
        connectionState = connected ? 1 : 0;
        return connected;
    }

    /**
     * Fails without any network check when the access control, the signed-in user or the path is
     * missing; unit itself may be null.
     */
    public void sendNetworkData(AccessControl accessControl, String path, Unit unit, ResultCallback callback) {
        if (accessControl == null || domain.user == null || path == null) {
            callback.onResult(ResultCode.ResultFailed, null);
        } else {
            requireNetwork(new SendNetworkTask(this, unit, accessControl, path, callback));
        }
    }

    /**
     * Sends a signed GET to user/<uuid> with no session; UserFetchCallback receives the JSON
     * together with user and cb.
     */
    public void fetchUser(User user, ResultCallback cb) {
        if (user == null) {
            cb.onResult(ResultCode.ResultFailed, null);
        } else {
            StringBuilder path = new StringBuilder();
            path.append("user/");
            path.append(user.uuid);
            String path2 = path.toString();
            sendRequest(path2, new StringBuilder().append("getUser ").append(path2).append(": ").toString(), null, true, "GET", null, ResponseFormat.JsonObject, new UserFetchCallback(this, user, cb));
        }
    }

    /**
     * Setting pendingRequest first means that, when offline, requireNetwork fails the request
     * straight away instead of showing the retry dialog. The icon is fetched unsigned, as raw
     * bytes.
     */
    public void loadFixtureIcon(Fixture fixture, ResultCallback cb) {
        pendingRequest = true;
        StringBuilder path = new StringBuilder();
        path.append("fixture/");
        path.append(fixture.id);
        path.append("/icon");
        String path2 = path.toString();
        sendRequest(path2, new StringBuilder().append("loadFixtureIcon ").append(path2).append(": ").toString(), null, false, "GET", null, ResponseFormat.ByteArray, new LoadFixtureIconCallback(fixture, cb));
    }

    /**
     * Requires demoKey, owner and the owner's visitorKey; if any one is missing, it fails without
     * sending.
     */
    public void downloadImage(PhotoImage image, ResultCallback callback) {
        if (image.demoKey == null || image.owner == null || image.owner.visitorKey == null) {
            Log2.debug("downloadImage with unproper image " + image);
            callback.onResult(ResultCode.ResultFailed, null);
            return;
        }

        // As in loadFixtureIcon, this makes an offline attempt fail quietly instead of opening the
        // dialog.
        pendingRequest = true;
        StringBuilder path = new StringBuilder();
        path.append("image/");
        path.append(image.demoKey);
        String path2 = path.toString();
        // Sends a signed GET to image/<demoKey> with the owner's session. The log label shows the
        // image itself rather than the path.
        sendRequest(path2, new StringBuilder().append("downloadImage ").append(image).append(": ").toString(), image.owner.session, true, "GET", null, ResponseFormat.ByteArray, new DownloadImageCallback(image, callback));
    }

    /**
     * Starts from unit.exportPublic(false) and adds token, device name and client info. A
     * JSONException is logged, and the object is returned with whatever was added before the
     * error.
     */
    public final JSONObject exportNetwork(Unit unit) {
        JSONObject data = unit.exportPublic(false);

        try {
            data.put("token", domain.token);
            data.put("deviceName", bluetoothAdapter != null ? bluetoothAdapter.getName() : "");
            data.put("clientInfo", activity.buildUserAgent());
        } catch (JSONException e) {
            Log2.error(this + " exportNetwork: " + e, e);
        }

        return data;
    }

    /**
     * Adds the domain's update channel as a query parameter when one is set. For example,
     * "updates" with channel "beta" becomes "updates?channel=beta", and "list?x=1" becomes
     * "list?x=1&channel=beta". The request is always an unsigned GET.
     */
    public final void requestWithChannel(String to, String from, ResponseFormat format, ResultCallback callback) {
        StringBuilder request = new StringBuilder(to);
        String channel = domain.updateChannel;

        String s;
        if (channel != null) {
            try {
                channel = "channel=" + URLEncoder.encode(channel, "UTF-8");
                request.append(to.contains("=") || to.contains("?") ? '&' : '?');
                request.append(channel);
            } catch (UnsupportedEncodingException e) {
                Log2.error(from + ": channel=" + channel + ": " + e, e);
            }
        }
        s = request.toString();
        sendRequest(s, from + " " + s + ": ", null, false, "GET", null, format, callback);
    }

    /**
     * Takes the same lock as cancelPendingRequests, so the two can be called from different
     * threads.
     */
    public void removePendingRequest(HttpRequest request) {
        synchronized (pendingRequests) {
            pendingRequests.remove(request);
        }
    }

    /**
     * Maps an HTTP status to a ResultCode. A status of 0 means no connection, and 404 and 410 both
     * mean not found. Any other code, success codes included, gives ResultFailed.
     */
    public static ResultCode toResult(int code) {
        switch (code) {
            case 0:
                return ResultCode.ResultNoConnection;
            case 401:
                return ResultCode.ResultUnauthorized;
            case 403:
                return ResultCode.ResultForbidden;
            case 404:
            case 410:
                return ResultCode.ResultNotFound;
            default:
                return ResultCode.ResultFailed;
        }
    }

    /**
     * An empty custom host counts as unset and gives null.
     */
    public String getCustomHost() {
        String host = serverUrls[2];
        if (host == null || host.isEmpty()) return null;
        return host;
    }

    public String getAppServerUrl() {
        if (serverIndex == 1 || serverIndex == 2) {
            return getServerUrl();
        }
        String url = getServerUrl();
        url = url.replace("//", "//app.");
        return url;
    }

    public final String buildApiUrl() {
        String base = getServerUrl();
        String apiServerUrl = base;
        // the two built-in servers get an "api" host prefix, a custom host gets the "/api/" path
        if (this.serverIndex < 2) {
            int start = 0;
            int offset = apiServerUrl.indexOf("://");
            if (offset != -1) {
                start = offset + 3;
                StringBuilder buf = new StringBuilder();
                buf.append(apiServerUrl.substring(0, start));
                buf.append("api");
                String str;
                if (this.serverIndex == 0) {
                    str = ".";
                } else {
                    str = "-";
                }
                buf.append(str);
                buf.append(apiServerUrl.substring(start));
                apiServerUrl = buf.toString();
            }
        }
        // This is a reference comparison. apiServerUrl is still the same object as base only when
        // no prefix was inserted, meaning the custom host or a URL without "://", so only those
        // get "/api/".
        if (apiServerUrl == base) {
            apiServerUrl = base + "/api/";
        }
        return apiServerUrl;
    }

    /**
     * Nothing is sent here; every argument travels inside the SendRequestCallback that
     * requireNetwork runs.
     */
    public final void sendRequest(String url, String logUrl, String session, boolean sign, String method, JSONObject body, ResponseFormat format, ResultCallback callback) {
        requireNetwork(new SendRequestCallback(this, url, session, sign, method, body, format, logUrl, callback));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // baseUrl stays null until this runs or setServer is called.
        updateBaseUrl();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Setting the flag first makes an offline start answer false to ResumeFeedback instead of
        // opening the retry dialog.
        pendingRequest = true;
        requireNetwork(ResumeFeedback.INSTANCE);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // Queued requests are kept while domain still has active networks. A failure while
        // cancelling is logged rather than thrown out of the lifecycle callback.
        if (!domain.hasActiveNetworks()) {
            pendingRequest = false;
            try {
                cancelPendingRequests();
            } catch (Throwable e) {
                Log2.error(this + "cleanRequests " + e, e);
            }
        }
    }

    /**
     * An index of -1 keeps the current one and a null customUrl keeps the custom host. Both values
     * are written back to preferences with apply, baseUrl is rebuilt, and domain.onServerChanged
     * runs only when update is true.
     */
    public void setServer(int serverIndex, String customUrl, boolean update) {
        if (serverIndex != -1) {
            this.serverIndex = serverIndex;
        }
        if (customUrl != null) {
            serverUrls[2] = customUrl;
        }
        getPreferences().edit().putInt("server", this.serverIndex).putString("customHost", serverUrls[2]).apply();
        updateBaseUrl();
        if (update) domain.onServerChanged();
    }

    /**
     * This is the file name Android uses for default shared preferences; HueConnector reads
     * hueDiscoveryUrl from the same file.
     */
    public SharedPreferences getPreferences() {
        return activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
