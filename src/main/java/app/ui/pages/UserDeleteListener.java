/*
 * Handles the confirm button of the account-deletion dialog. It builds a JSON body from the
 * current user's email and the typed password, then sends it as a DELETE request on the cloud
 * "user" path. DeleteUserCallback receives the answer for the page.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Log2;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

/**
 * OK in the delete-account dialog: the account is deleted in the cloud with the typed password,
 * and DeleteUserCallback reports the result.
 */
public final class UserDeleteListener implements DialogInterface.OnClickListener {
    public final UserPage page;
    public final EditText passwordInput;

    public UserDeleteListener(UserPage page, EditText passwordInput) {
        this.page = page;
        this.passwordInput = passwordInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JSONObject body = new JSONObject();
        // A JSONException is only logged; the request below is still sent with whatever fields
        // were put before the failure.
        try {
            body.put("email", page.user.email);
            body.put("password", passwordInput.getText().toString());
        } catch (JSONException e) {
            Log2.error(page + " delete user: " + e, e);
        }
        CloudConnector connector = Casa.instance.cloudConnector;
        connector.sendRequest("user", "deleteUser user: ", null, true, "DELETE", body, CloudConnector.ResponseFormat.JsonObject, new DeleteUserCallback(page));
    }
}
