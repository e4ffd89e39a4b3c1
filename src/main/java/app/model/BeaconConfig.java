/*
 * Holds a beacon configuration and keeps the scene both as an object and as an id. Only the id
 * reaches JSON, so fromJson fills sceneId and leaves scene null until someone calls setScene. The
 * setters clamp the numbers to the ranges the beacon format holds. Direct field writes and
 * fromJson skip that clamping.
 */
package app.model;

import app.ui.model.BeaconTxPower;
import app.util.Log2;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * iBeacon settings of a network or of one unit: UUID, major and minor numbers, measured power at
 * 1 m (dBm), transmit power, and the scene the beacon triggers.
 */
public class BeaconConfig {
    public boolean enabled;
    public String uuid;
    public int major;
    public int minor;
    public int power;
    /**
     * Never null after construction or fromJson, so toJson can call ordinal() on it.
     */
    public BeaconTxPower txPower = BeaconTxPower.BeaconTxPowerUndefined;
    public Scene scene;
    /**
     * Kept alongside scene so the link survives JSON loading before the scenes exist.
     */
    public int sceneId;

    // major and minor are 16-bit numbers
    public void setMajor(int major) {
        // Clamps to 0..65535: 70000 becomes 65535 and -5 becomes 0.
        this.major = Math.max(0, Math.min(0xffff, major));
    }

    public void setMinor(int minor) {
        this.minor = Math.max(0, Math.min(0xffff, minor));
    }

    // the measured power is a signed byte
    public void setPower(int power) {
        // Clamps to -128..127: -200 becomes -128.
        this.power = Math.max(-128, Math.min(127, power));
    }

    public void setScene(Scene scene) {
        this.scene = scene;
        // Keeps the id in step with the object; clearing the scene also clears the id to 0.
        this.sceneId = scene != null ? scene.sceneId : 0;
    }

    /**
     * Field-by-field copy; the Scene object itself is shared, not duplicated.
     */
    public BeaconConfig copy() {
        BeaconConfig b = new BeaconConfig();
        b.enabled = enabled;
        b.uuid = uuid;
        b.major = major;
        b.minor = minor;
        b.power = power;
        b.txPower = txPower;
        b.scene = scene;
        b.sceneId = sceneId;
        return b;
    }

    /**
     * The scene is stored by id; the network resolves it after loading its scenes.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", enabled);
            if (uuid != null) {
                json.put("uuid", uuid);
            }
            json.put("major", major);
            json.put("minor", minor);
            json.put("power", power);
            json.put("txPower", txPower.ordinal());
            // Prefers the live scene's current id and falls back to the stored id when no scene is
            // set.
            json.put("scene", scene != null ? scene.sceneId : sceneId);
        } catch (JSONException e) {
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }

    /**
     * Null for a null object; an unknown transmit power reads as undefined.
     */
    public static BeaconConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        BeaconConfig b = new BeaconConfig();
        b.enabled = json.optBoolean("enabled");
        // A missing uuid stays null, matching toJson, which omits a null uuid.
        b.uuid = json.optString("uuid", null);
        // Missing numbers read as 0 and are taken as they are, without the setters' clamping.
        b.major = json.optInt("major");
        b.minor = json.optInt("minor");
        b.power = json.optInt("power");
        int tx = json.optInt("txPower");
        // A value outside BeaconTxPower.VALUES, such as 99, reads as undefined.
        b.txPower = tx >= 0 && tx < BeaconTxPower.VALUES.length ? BeaconTxPower.VALUES[tx] : BeaconTxPower.BeaconTxPowerUndefined;
        // Only the id is restored; scene stays null until setScene is called.
        b.sceneId = json.optInt("scene");
        return b;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BeaconConfig)) {
            return false;
        }
        BeaconConfig o = (BeaconConfig) obj;
        // The scene is compared by identity, so a loaded copy with a null scene differs from one
        // whose scene is set, even with the same sceneId.
        return enabled == o.enabled && Objects.equals(uuid, o.uuid) && major == o.major && minor == o.minor && power == o.power
                && txPower == o.txPower && scene == o.scene && sceneId == o.sceneId;
    }

    @Override
    public int hashCode() {
        // scene is left out, which keeps the hash consistent because equal configs already share
        // sceneId.
        return Objects.hash(enabled, uuid, major, minor, power, txPower, sceneId);
    }
}
