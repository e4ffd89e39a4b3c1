/*
 * Holds one cloud public key read from a JSON object, with its hex text decoded to bytes, and
 * writes it back as hex.
 */
package app.model;

import app.util.Log2;
import app.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A public key of the cloud (init data "publicKeys"): devices sign with it, and the app checks
 * their signatures. key is the raw key, valid false when the entry could not be read.
 */
public class NetworkKey {
    public int id;
    public byte[] key;
    public boolean valid;

    /**
     * {"id": n, "key": hex}; null for a null object.
     */
    public static NetworkKey fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        NetworkKey k = new NetworkKey();
        // A missing id reads as 0.
        k.id = json.optInt("id");
        String hex = json.optString("key", null);
        // An absent key leaves key null and the entry invalid.
        k.key = hex != null ? fromHex(hex) : null;
        // Bad hex gives null and empty hex gives zero bytes; both count as invalid.
        k.valid = k.key != null && k.key.length > 0;
        return k;
    }

    /**
     * Bytes of a hex string; null when it is not hex or has an odd length.
     */
    public static byte[] fromHex(String hex) {
        // Odd lengths are rejected, e.g. "abc" gives null.
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // Each byte takes two characters; Character.digit returns -1 for a non-hex character,
            // and upper and lower case are both accepted.
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            // Example: "1F" gives hi 1 and lo 15, so 31; "FF" gives 255, stored as the byte -1.
            b[i] = (byte) (hi << 4 | lo);
        }
        return b;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            // A null key is left out, so reading this object back gives an invalid entry.
            if (key != null) {
                json.put("key", UiUtils.toHex(key));
            }
        } catch (JSONException e) {
            // On a JSON error the fields put so far are still returned.
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }
}
