/*
 * Builds a JSON body holding the typed password and sends a DELETE for the page's site through the
 * shared cloud connector, with no session. The result code is then posted to the UI thread wrapped
 * in a SiteDeleteTask.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.util.Log2;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

/**
 * OK in the delete-site dialog: the site is deleted in the cloud with the typed password, and
 * SiteDeleteTask reports the result.
 */
public final class DeletePasswordListener implements DialogInterface.OnClickListener {
    public final SitePage2 page;
    public final EditText passwordInput;

    public DeletePasswordListener(SitePage2 page, EditText passwordInput) {
        this.page = page;
        this.passwordInput = passwordInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JSONObject body = new JSONObject();
        try {
            // The password is sent exactly as typed, without trimming.
            body.put("password", passwordInput.getText().toString());
        } catch (JSONException e) {
            // A JSON error is only logged; the request still goes out.
            Log2.error(page + " delete site: " + e, e);
        }
        String path = "site/" + page.site.id;
        CloudConnector connector = Casa.instance.cloudConnector;
        connector.sendRequest(path, "deleteSite " + path + ": ", null, true, "DELETE", body, CloudConnector.ResponseFormat.JsonObject, new ResultCallback() {
            @Override
            public void onResult(ResultCode result, Object data) {
                // The result is moved to the UI thread before the page is touched.
                Casa.instance.runOnUiThread(new SiteDeleteTask(page, result));
            }
        });
    }
}
