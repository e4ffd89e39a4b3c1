/*
 * Opens the store page of this app's own package, taken from the running activity's package name.
 */
package app.core.pages;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * "Go to Play Store" in the app-update dialog: opens the app's store entry, in the browser when
 * no store app is there.
 */
public final class GotoPlayStoreListener implements DialogInterface.OnClickListener {
    public final UI ui;

    public GotoPlayStoreListener(UI ui) {
        this.ui = ui;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Casa casa = ui.casa;
        String packageName = casa.getPackageName();
        try {
            // The market scheme needs an installed store app; without one, startActivity throws
            // ActivityNotFoundException.
            casa.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // Fallback web address for the same package, opened by whatever app handles https
            // links.
            casa.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
