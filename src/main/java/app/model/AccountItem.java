/*
 * Lets the target of an access entry add its own icon and JSON fields. Every method has an empty
 * default: no icon gives null, and writing or loading extras does nothing.
 */
package app.model;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an access entry (AccessControl.extension) refers to: a site, a network or the user. It
 * has an icon for the privileges list, writes its own fields into the entry's JSON and reads
 * them back.
 */
public interface AccountItem {
    default Bitmap getIcon() {
        return null;
    }

    default void writeJson(JSONObject json) throws JSONException {
    }

    default void loadExtras(JSONObject json) {
    }
}
