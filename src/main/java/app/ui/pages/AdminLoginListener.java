/*
 * Logs in as admin against the cloud with the typed credentials. On success it stores the returned
 * session and user name in the domain, saves them and reloads the settings page. On any failure it
 * shows the login dialog again with a message. The cloud answer is handled on the UI thread.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

/**
 * OK in the admin login dialog: the server's admin session ("session" in its answer) is kept
 * with the user name, and the settings page shows the admin rows; a failed login asks again.
 */
public final class AdminLoginListener implements DialogInterface.OnClickListener {
    public final SettingsPage page;
    public final EditText userInput;
    public final EditText passwordInput;

    public AdminLoginListener(SettingsPage page, EditText userInput, EditText passwordInput) {
        this.page = page;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The user name is trimmed, but the password is sent exactly as typed.
        final String username = userInput.getText().toString().trim();
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("password", passwordInput.getText().toString());
        } catch (JSONException e) {
            Log2.error(page + " admin login: " + e, e);
        }
        CloudConnector connector = Casa.instance.cloudConnector;
        // This is a POST whose answer is read as a JSON object.
        connector.sendRequest("admin/login", "adminLogin admin/login: ", null, true, "POST", body, CloudConnector.ResponseFormat.JsonObject, new ResultCallback() {
            @Override
            public void onResult(final ResultCode result, final Object data) {
                Casa.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A session exists only when the call succeeded, the answer is a JSON
                        // object and it has a "session" entry; every other case gives null.
                        String session = result == ResultCode.ResultOk && data instanceof JSONObject ? ((JSONObject) data).optString("session", null) : null;
                        if (session == null) {
                            page.showAdminLoginDialog("Login failed.");
                            return;
                        }
                        Domain domain = Casa.instance.domain;
                        // Session and user name are set together and then saved, so the stored
                        // domain keeps both.
                        domain.adminSession = session;
                        domain.adminUsername = username;
                        domain.save();
                        // The page is reloaded so that it is drawn again with the admin rows.
                        UiUtils.reloadPage(page);
                    }
                });
            }
        });
    }
}
