/*
 * Handles the reply to a cloud request made before a network history entry is restored. On an OK
 * reply it reads four device lists from the returned JSON and builds a warning text. If that text
 * is non-empty, a dialog with restore and cancel buttons is shown. Otherwise the callback calls
 * page.restoreSnapshot at once. Any other result code dismisses the progress indicator and posts a
 * failure message to the UI thread.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.screens.more.setup.history.list.entries.NetworkHistoryEntry;
import app.core.model.Unit;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConflictCallback implements ResultCallback {
    public final NetworkHistoryPage page;
    public final Unit network;
    public final NetworkHistoryEntry action;

    @Override
    public final void onResult(ResultCode resultCode, Object obj) {
        if (resultCode == ResultCode.ResultOk) {
            // The cast relies on an OK reply carrying a JSONObject. A null payload skips every
            // mismatch check and falls through to the direct restore.
            JSONObject result = (JSONObject) obj;
            // Reset on every OK reply, whether or not a dialog follows.
            UiUtils.alertShowing = false;
            if (result != null) {
                // optJSONArray yields null for a missing key or a non-array value, so any of these
                // four arrays may be null when passed on.
                JSONArray conflictingDevices = result.optJSONArray("conflictingDevices");
                JSONArray replacedDevices = result.optJSONArray("replacedDevices");
                JSONArray addedDevices = result.optJSONArray("addedDevices");
                JSONArray removedDevices = result.optJSONArray("removedDevices");
                StringBuilder message = new StringBuilder();
                // Conflicts are reported alone; otherwise list replaced, added and removed devices
                if (NetworkHistoryPage.hasEntries(conflictingDevices)) {
                    page.appendNames(message, R.string.networkHistory_mismatchConflict, conflictingDevices);
                } else if (NetworkHistoryPage.hasEntries(replacedDevices) || NetworkHistoryPage.hasEntries(addedDevices)
                        || NetworkHistoryPage.hasEntries(removedDevices)) {
                    // All three sections are appended as soon as any one list has entries, so
                    // appendNames also receives the empty or null lists.
                    page.appendNames(message, R.string.networkHistory_mismatchReplaced, replacedDevices);
                    page.appendNames(message, R.string.networkHistory_mismatchAdded, addedDevices);
                    page.appendNames(message, R.string.networkHistory_mismatchRemoved, removedDevices);
                }
                // An empty builder means no warning text was produced, so control reaches the
                // immediate restore below.
                if (message.length() > 0) {
                    AlertDialog.Builder dialog = UiUtils.createDialogBuilder(Casa.instance, R.string.networkHistory_mismatchWarning, null, -1,
                            message.toString(), R.string.btn_restore, new RestoreConfirmListener(page, network, action),
                            R.string.btn_cancel, new RestoreCancelListener(page));
                    // The return skips the direct restore; from here the outcome is left to the
                    // dialog's restore and cancel listeners.
                    UiUtils.showDialog(Casa.instance, "resolveConflict", dialog, true);
                    return;
                }
            }
            page.restoreSnapshot(network, action);
        } else {
            // Progress is dismissed on the calling thread, while the failure text is shown through
            // runOnUiThread.
            page.dismissProgress();
            String text = page.getString(R.string.networkHistory_restoreFailed);
            Casa.instance.runOnUiThread(new RestoreFailedMessage(page, text));
        }
    }

    public ConflictCallback(NetworkHistoryPage networkHistoryPage, Unit network2, NetworkHistoryEntry networkHistoryEntry) {
        this.page = networkHistoryPage;
        this.network = network2;
        this.action = networkHistoryEntry;
    }
}
