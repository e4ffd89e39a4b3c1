/*
 * Turns a successful result holding a JSON array into a list of network units made by the
 * connector's domain, then hands that list to the optional downstream callback. Array entries that
 * are not JSON objects are skipped. Any other result code is passed on unchanged, with null data.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.core.model.Unit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkListCallback implements ResultCallback {

    public final CloudConnector cloud;
    public final ResultCallback callback; // nullable

    public NetworkListCallback(CloudConnector cloud, ResultCallback callback) {
        this.cloud = cloud;
        this.callback = callback;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object data) {
        if (resultCode == ResultCode.ResultOk) {
            // An OK result is expected to carry a JSONArray; any other type throws
            // ClassCastException here.
            JSONArray array = (JSONArray) data;
            ArrayList<Unit> list = new ArrayList<>();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                // optJSONObject returns null for entries that are not objects, so those entries
                // are dropped from the list rather than failing it.
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    Unit net = cloud.domain.createNetwork();
                    net.importSummary(item, false);
                    list.add(net);
                }
            }
            if (callback != null) {
                callback.onResult(ResultCode.ResultOk, list);
            }
        } else if (callback != null) {
            callback.onResult(resultCode, null);
        }
    }
}
