/*
 * Counts each incoming push and merges its "ids" into the pending set shared with Gcm under
 * Gcm.LOCK, then writes both through Gcm.storeGcmCount. While the stored count is zero the push's
 * ids replace the pending ones; after that they are appended to the stored ids. A null on either
 * side leaves the pending ids null. After the lock is released, the push may relaunch Casa as a
 * new task.
 */
package veldenia.ambi.gcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import veldenia.ambi.ui.Casa;

import app.core.util.DirProvider;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Receives the pushes: each one is counted in the gcm_count file together with its "ids" ("u:<user
 * id>" / "n:<network id>", space separated), which Gcm.syncIds refreshes. A push without ids makes
 * the next sync refresh everything. With restartGatewayOnClose, a push that finds the app closed on
 * a phone that is a network's gateway (the "gw" marker) starts it again.
 */
public class GcmListenerService extends FirebaseMessagingService {
    public static boolean restartGatewayOnClose;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String ids = message.getData().get("ids");
        File dir = new DirProvider().getStorageDir(this);
        synchronized (Gcm.LOCK) {
            JSONObject data = UiUtils.readJson(new File(dir, "gcm_count"));
            int count = data != null ? data.optInt("gcmCount", 0) : 0;
            // A stored "ids" value of null, or a push without ids, makes the merged value null on
            // any later push, so everything is refreshed.
            String stored = data != null ? data.optString("ids", null) : null;
            if (count == 0) {
                Gcm.pendingIds = ids;
            } else {
                // Example: stored "u:5" and incoming "n:7" give "u:5 n:7".
                Gcm.pendingIds = stored != null && ids != null ? stored + " " + ids : null;
            }
            Gcm.pendingCount = count + 1;
            Gcm.storeGcmCount(dir);
        }
        Log2.info("gcm message ids=" + ids);
        Casa casa = Casa.instance;
        // The "gw" marker is looked up in the app's files directory, not in the storage directory
        // that holds gcm_count.
        if (restartGatewayOnClose && (casa == null || casa.isClosing()) && new File(getFilesDir(), "gw").exists()) {
            Intent intent = new Intent(this, Casa.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
