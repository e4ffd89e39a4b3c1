/*
 * Resolves the storage directory from whatever context it is given, so every context of the app
 * gets the same directory.
 */
package app.core.util;

import android.content.Context;

import java.io.File;

/**
 * Where the push state (gcm_count) is kept: the app's files directory, which the push service and
 * the activity share.
 */
public class DirProvider {
    public File getStorageDir(Context context) {
        return context.getFilesDir();
    }
}
