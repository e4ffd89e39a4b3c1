/*
 * Base for gateway settings attached to a unit. Subclasses read and write their JSON and name
 * their unit, and this class passes changes on to that unit and formats device times for display.
 */
package app.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Settings of a gateway unit kept with the unit (saved as JSON in the unit's export).
 */
public abstract class GatewayBase {
    public final String type;

    public GatewayBase(String type) {
        this.type = type;
    }

    public abstract void loadJson(JSONObject json);

    public abstract JSONObject toJson();

    public abstract Unit getUnit();

    /**
     * Tells the unit; with save the change is also stored (the unit's configuration changed).
     */
    public void notifyChanged(boolean save) {
        // With no unit the change is dropped without any notice.
        Unit unit = getUnit();
        if (unit != null) {
            if (save) {
                // Saving goes through markChanged; without save only the state-changed notice is
                // sent.
                unit.markChanged(true, true);
            } else {
                unit.notifyStateChanged();
            }
        }
    }

    /**
     * A time in milliseconds as local date and time.
     */
    public static String formatTime(long millis) {
        // A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared; the device's default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }

    /**
     * A device timestamp in seconds since 1970; 0 reads as unknown.
     */
    public static String formatTimestamp(long seconds) {
        // Seconds become milliseconds first, e.g. 60 gives 60000; zero or a negative value prints
        // "-".
        return seconds > 0 ? formatTime(seconds * 1000L) : "-";
    }
}
