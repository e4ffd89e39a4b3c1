/*
 * Wraps the caller's callback. The cloud's reply passes through onResult, which checks the code
 * and payload, parses each array entry against the connector's domain and reports the finished
 * list once.
 */
package app.gateway.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.model.AccessControl;
import app.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the access list the cloud sent (a JSON array) into AccessControl entries for the
 * callback, each with the user it is given to as its extension; entries that do not parse are
 * left out, failures pass on without data.
 */
public final class AclResponseCallback implements ResultCallback {
    public final CloudConnector cloud;
    public final ResultCallback callback;

    public AclResponseCallback(CloudConnector cloud, ResultCallback callback) {
        this.cloud = cloud;
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode resultCode, Object data) {
        if (resultCode != ResultCode.ResultOk || !(data instanceof JSONArray)) {
            // Non-OK codes pass on unchanged. An OK reply whose data is not a JSONArray becomes
            // ResultFailed, so the callback never sees OK without a list.
            callback.onResult(resultCode == ResultCode.ResultOk ? ResultCode.ResultFailed : resultCode, null);
            return;
        }
        JSONArray array = (JSONArray) data;
        List<AccessControl> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            AccessControl access = AccessControl.fromJson(json, cloud.domain);
            // Entries that fromJson rejects are skipped; an empty array still reports OK with an
            // empty list.
            if (access != null) {
                // the entry's uuid and email are the user the access is given to
                User user = new User(cloud.domain);
                // optString with a null fallback leaves the field null when the key is absent.
                user.uuid = json.optString("uuid", null);
                user.email = json.optString("email", null);
                access.extension = user;
                list.add(access);
            }
        }
        callback.onResult(ResultCode.ResultOk, list);
    }
}
