/*
 * Once the network check passes, encodes the address into the query and sends a GET with no body,
 * no session and no response format. The outcome goes unchanged to the caller's callback.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.util.Log2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Asks the cloud, once the internet is there, to mail a new account password to the address:
 * GET user/password?email=<address>.
 */
public final class PasswordResetRequest implements FeedbackCallback {
    public final CloudConnector cloud;
    public final String email;
    public final ResultCallback callback;

    public PasswordResetRequest(CloudConnector cloud, String email, ResultCallback callback) {
        this.cloud = cloud;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        if (!ok) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        String path;
        try {
            path = "user/password?email=" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log2.error("resetPassword " + e, e);
            callback.onResult(ResultCode.ResultFailed, null);
            return;
        }
        cloud.sendRequest(path, "resetPassword " + path + ": ", null, false, "GET", null, null, callback);
    }
}
