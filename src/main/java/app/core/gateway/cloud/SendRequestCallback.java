/*
 * Carries one cloud call through its stages. onFeedback runs after the connection check and builds
 * and starts a CloudRequest. The same object then receives the answer as both the JSON and the
 * string callback, and turns it into one ResultCode and data value for the caller's callback. The
 * request field is set in onFeedback and read in onJson, so the answer methods depend on that
 * order.
 */
package app.core.gateway.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.FeedbackCallback;
import app.cloud.JsonCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.cloud.StringCallback;
import app.model.User;
import app.util.Log2;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CloudConnector.sendRequest once the internet is there: the path is resolved against the API
 * URL, a signed request without a session of its own carries the user's session, and the answer
 * is handed over in the requested format (a null format hands over no data).
 */
public final class SendRequestCallback implements FeedbackCallback, JsonCallback, StringCallback {
    public final CloudConnector cloud;
    public final String url;
    public final String session;
    public final boolean sign;
    public final String method;
    public final JSONObject body;
    public final CloudConnector.ResponseFormat format;
    public final String logUrl;
    public final ResultCallback callback;
    /**
     * Set in onFeedback; onJson reads the raw response bytes from it for the ByteArray and String
     * formats.
     */
    public CloudRequest request;

    public SendRequestCallback(CloudConnector cloud, String url, String session, boolean sign, String method, JSONObject body,
            CloudConnector.ResponseFormat format, String logUrl, ResultCallback callback) {
        this.cloud = cloud;
        this.url = url;
        this.session = session;
        this.sign = sign;
        this.method = method;
        this.body = body;
        this.format = format;
        this.logUrl = logUrl;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        if (!ok) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        String token = session;
        User user = cloud.domain.user;
        // An explicit session always takes precedence. The user's session is used only for signed
        // requests, and with neither the request goes out with a null session.
        if (token == null && sign && user != null) {
            token = user.session;
        }
        try {
            // A malformed path makes the URL constructor throw; the caller then gets ResultFailed
            // and no request is started.
            request = new CloudRequest(new URL(cloud.baseUrl, url), cloud);
        } catch (Exception e) {
            Log2.error(logUrl + e, e);
            callback.onResult(ResultCode.ResultFailed, null);
            return;
        }
        request.method = method;
        request.setSession(token);
        request.setBody(body);
        request.jsonCallback = this;
        request.stringCallback = this;
        // start adds the request to the connector's pending list before it is sent.
        request.start();
    }

    @Override
    public void onJson(int responseCode, Object data) {
        Log2.debug(logUrl + responseCode);
        Object result = null;
        boolean ok = true;
        // A null format skips the switch, so the caller gets ResultOk with null data whatever the
        // answer held.
        if (format != null) {
            switch (format) {
                case ByteArray:
                    result = request.response;
                    break;
                case String:
                    // The raw response bytes are decoded as UTF-8.
                    result = new String(request.response, StandardCharsets.UTF_8);
                    break;
                case JsonObject:
                    // The JSON formats check the parsed type; for example, a JsonObject request
                    // answered with an array gives ResultFailed and null.
                    ok = data instanceof JSONObject;
                    result = ok ? data : null;
                    break;
                case JsonArray:
                    ok = data instanceof JSONArray;
                    result = ok ? data : null;
                    break;
            }
        }
        callback.onResult(ok ? ResultCode.ResultOk : ResultCode.ResultFailed, result);
    }

    @Override
    public void onFailure(int responseCode, String errorText) {
        Log2.debug(logUrl + responseCode + " " + errorText);
        // No data is passed on failure; CloudConnector.toResult maps the HTTP code.
        callback.onResult(CloudConnector.toResult(responseCode), null);
    }
}
