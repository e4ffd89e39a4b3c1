/*
 * Posts a backup request for the page's network through the cloud connector, using the network's
 * session. When the request answers, the history is fetched again on the UI thread, whatever the
 * result code. A missing network, or one without an id, sends nothing.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.util.Log2;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OK of the create-backup dialog: the cloud stores a backup of the network with the description
 * typed in, and the history list is fetched again.
 */
public final class CreateBackupClickListener implements DialogInterface.OnClickListener {
    public final NetworkHistoryPage page;
    public final EditText descriptionField;

    public CreateBackupClickListener(NetworkHistoryPage page, EditText descriptionField) {
        this.page = page;
        this.descriptionField = descriptionField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Unit network = this.page.network;
        if (network == null || network.id == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("type", "backup");
            // The description is trimmed, so a blank entry is sent as an empty string.
            body.put("description", this.descriptionField.getText().toString().trim());
        } catch (JSONException e) {
            // On a JSON error the request is still sent, with whatever fields were already set.
            Log2.error(this + " createBackup " + e, e);
        }
        // Example: an id of 42 gives the path network/42/history.
        String path = "network/" + network.id + "/history";
        Casa.instance.cloudConnector.sendRequest(path, "createNetworkBackup " + path + ": ", network.session, true,
                "POST", body, CloudConnector.ResponseFormat.JsonObject, new ResultCallback() {
                    @Override
                    public void onResult(ResultCode code, Object data) {
                        Casa.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the network captured at click time, not whatever the page
                                // holds when the answer arrives.
                                page.fetchHistory(network);
                            }
                        });
                    }
                });
    }
}
