/*
 * Holds the permission list the app asks for, fixed once when the class loads. It also filters any
 * permission list down to the entries the injected context does not hold yet.
 */
package app.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Runtime permission check of the main activity.
 */
public class InvocationResponseHandler {
    /**
     * What the app asks for at start: location for Bluetooth scanning, and from Android 12 the
     * Bluetooth scan and connect permissions.
     */
    public static final List<String> requiredPermissions = new ArrayList<>();

    static {
        requiredPermissions.add("android.permission.ACCESS_FINE_LOCATION");
        // Decided by the API level of the running device, not the build target.
        if (Build.VERSION.SDK_INT >= 31) {
            requiredPermissions.addAll(Arrays.asList("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"));
        }
    }

    public final Context context;

    @Inject
    public InvocationResponseHandler(Context context) {
        this.context = context;
    }

    /**
     * The given permissions that are not granted yet, in their order.
     */
    public String[] missingPermissions(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Anything other than PERMISSION_GRANTED counts as missing.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // For example, [A, B] with only A granted gives [B]; an empty input gives an empty array,
        // never null.
        return missing.toArray(new String[0]);
    }
}
