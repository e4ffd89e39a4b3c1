/*
 * Turns a device information key into display text, preferring a string resource found by name.
 */
package app.model;

import veldenia.ambi.ui.Casa;

import java.util.Locale;

/**
 * Labels for the keys of device information rows: the string resource of that name when there
 * is one, otherwise the key made readable ("device_type" gives "Device type").
 */
public final class Labels {
    public static String labelFor(String key) {
        if (key == null) {
            return "";
        }
        Casa casa = Casa.instance;
        if (casa != null) {
            // Looks the key up as a string resource of the veldenia.ambi package; 0 means there is
            // none, and a null Casa.instance skips the lookup.
            int id = casa.getResources().getIdentifier(key, "string", "veldenia.ambi");
            if (id > 0) {
                return casa.getString(id);
            }
        }
        // Fallback example: "device_type" becomes "device type", then its first letter is raised
        // to give "Device type"; a blank key gives an empty string.
        String text = key.replace('_', ' ').trim();
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }
}
