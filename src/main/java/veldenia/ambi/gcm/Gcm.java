/*
 * Registers for Firebase messaging on start when Google Play Services are usable, and replays
 * pending push notifications as data refreshes. A pending count and space-separated id list are
 * persisted in a "gcm_count" file and held in static fields guarded by LOCK. onStart reloads them
 * from the file and then calls syncIds. syncIds takes and zeroes them under the lock, saves the
 * zeroed state, then refreshes the listed users and networks, or everything when no usable ids are
 * stored.
 */
package veldenia.ambi.gcm;

import android.app.Dialog;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import app.core.push.GcmTokenListener;
import app.model.DomainCallback;
import app.core.model.Unit;
import app.model.User;
import app.core.util.DirProvider;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored", "HardCodedStringLiteral"})
public class Gcm implements LifecycleObserver {
  public final Casa activity;
  public final DirProvider storageDirs;
  public final Domain domain;
  // Guards pendingCount and pendingIds, which are static and so shared by every instance.
  public final static Object LOCK = new Object();
  // A value above zero means a sync is owed; syncIds resets it to 0.
  public static int pendingCount;
  public static String pendingIds;
  public FirebaseMessaging messaging;
  public String token;

  public Gcm(Lifecycle lifecycle, Casa activity, Domain domain, DirProvider storageDirs) {
    this.activity = activity;
    this.domain = domain;
    this.storageDirs = storageDirs;
    lifecycle.addObserver(this);
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    boolean ok;

    try {
      ok = checkPlayServices(activity);
    }
    catch (Throwable t) {
      Log2.error("checkPlayServices throw " + t, t);
      ok = false;
    }

    if (ok) {
      messaging = FirebaseMessaging.getInstance();

      // The token result is delivered to a GcmTokenListener bound to this instance.
      messaging.getToken().addOnCompleteListener(new GcmTokenListener(this));
    }
    else {
      Log2.info("No valid Google Play Services APK found.");
    }

    synchronized (LOCK) {
      // load the stored count and ids
      pendingIds = null;
      JSONObject data = UiUtils.readJson(new File(storageDirs.getStorageDir(activity), "gcm_count"));
      int count = 0;
      if (null != data) {
        count = data.optInt("gcmCount", 0);
        pendingIds = data.optString("ids", null);
      }
      pendingCount = count;
    }

    syncIds();
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void onDestroy() {
    if (messaging != null) {
      messaging = null;
    }
  }

  // Copies and clears the pending state inside the lock, so two concurrent calls cannot both sync
  // the same batch.
  public void syncIds() {
    int currentGcmCount = 0;
    String ids = null;

    boolean sync = false;
    synchronized (LOCK) {
      if (pendingCount > 0) {
        sync = true;
        currentGcmCount = pendingCount;
        ids = pendingIds;

        pendingCount = 0;
        pendingIds = null;

        // Saves the now-zeroed values while still holding the lock, so a restart does not replay
        // the same batch.
        storeGcmCount(storageDirs.getStorageDir(activity));
      }
    }

    if (sync) {
      Log2.info("gcm syncing " + currentGcmCount);

      // ids are "u:<user id>" or "n:<network id>" separated by spaces; without them everything is refreshed
      if (ids != null && !ids.isEmpty() && (ids.startsWith("n:") || ids.startsWith("u:"))) {
        for (String id : ids.split(" ")) {
          if (id.startsWith("u:")) {
            String userId = id.substring(2);
            User user = domain.user;
            // A user id is honoured only when it matches the signed-in user.
            if (domain.signedIn && user != null && Objects.equals(userId, user.uuid)) {
              domain.cloudConnector.fetchUser(user, new DomainCallback(domain));
            }
          }
          else {
            String networkId = id.startsWith("n:") ? id.substring(2) : id;
            Unit network = domain.findNetwork(networkId);
            if (network != null) {
              network.synchronize(null);
            }
          }
        }
      }
      else {
        // Fallback: every network is synchronized and the signed-in user is fetched again.
        for (Unit network : domain.getNetworks()) {
          network.synchronize(null);
        }
        User user = domain.user;
        if (domain.signedIn && user != null) {
          domain.cloudConnector.fetchUser(user, new DomainCallback(domain));
        }
      }
    }

  }

  // Returns true only when status is 0; a resolvable error shows a dialog when the domain allows
  // it, but still returns false.
  private boolean checkPlayServices(Casa activity) {
    boolean rc = false;

    final int REQUEST_PLAY_SERVICE = 9000;
    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    int status = availability.isGooglePlayServicesAvailable(activity);
    // 0 means the services are available
    if (status != 0) {
      if (availability.isUserResolvableError(status)) {
        if (domain.googlePlayServicesEnabled) {
          Dialog dialog = availability.getErrorDialog(activity, status, REQUEST_PLAY_SERVICE);
          dialog.show();
        }
      }
      else {
        Log2.info("This device is not supported.");
      }
    }
    else {
      rc = true;
    }
    return rc;
  }

  // Writes the current static values as they are, so callers should hold LOCK; write errors are
  // only logged.
  public static void storeGcmCount(File storageDir) {
    try {
      JSONObject data = new JSONObject();
      data.put("gcmCount", pendingCount);
      data.put("ids", pendingIds);
      UiUtils.writeJson(new File(storageDir, "gcm_count"), data);
    }
    catch (Exception e) {
      Log2.error("storeGcmCount " + e, e);
    }
  }

}
