/*
 * Holds a network's security and performance options as public fields and writes them to JSON for
 * the network. equals and hashCode use the same eight option fields and leave out revision. Two
 * option sets that differ only in revision are therefore equal and hash alike. The JSON still
 * carries the revision.
 */
package app.model;

import app.util.Log2;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security and performance options of a network ("securityOptions"): radio payload size and
 * bandwidth, who may unpair devices, whether updates are allowed and how long devices stay
 * visible.
 */
public class AccessRights {
    /**
     * Written by toJson, but equals and hashCode ignore it.
     */
    public int revision;
    public int payloadSize;
    public float bandwidth;
    public boolean allowUnpair;
    public boolean allowFlickUnpair;
    public boolean allowAdminUnpair;
    public boolean allowUpdates;
    public boolean alwaysVisible;
    public int visibilityTime;

    /**
     * The keys the network reads back (app.core.model.Unit); the bandwidth is stored under
     * "saturation".
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("revision", revision);
            json.put("payloadSize", payloadSize);
            // The JSON key differs from the field name, so anything reading this JSON must look
            // for "saturation", not "bandwidth".
            json.put("saturation", bandwidth);
            json.put("allowUnpair", allowUnpair);
            json.put("allowFlickUnpair", allowFlickUnpair);
            json.put("allowAdminUnpair", allowAdminUnpair);
            json.put("allowUpdates", allowUpdates);
            json.put("alwaysVisible", alwaysVisible);
            json.put("visibilityTime", visibilityTime);
        } catch (JSONException e) {
            // A failed put is only logged; the object built so far is still returned, so callers
            // never see an exception.
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }

    /**
     * The revision is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AccessRights)) {
            return false;
        }
        AccessRights o = (AccessRights) obj;
        return payloadSize == o.payloadSize && bandwidth == o.bandwidth && allowUnpair == o.allowUnpair
                && allowFlickUnpair == o.allowFlickUnpair && allowAdminUnpair == o.allowAdminUnpair
                && allowUpdates == o.allowUpdates && alwaysVisible == o.alwaysVisible && visibilityTime == o.visibilityTime;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal option sets hash alike while
        // revision stays out of both.
        return Objects.hash(payloadSize, bandwidth, allowUnpair, allowFlickUnpair, allowAdminUnpair, allowUpdates, alwaysVisible, visibilityTime);
    }
}
