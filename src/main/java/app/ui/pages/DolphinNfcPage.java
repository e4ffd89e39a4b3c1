/*
 * Keeps NFC tag intents going to the running activity while this page for adding a device or
 * sensor is in the foreground. onCreate sends the user to the system NFC settings when an adapter
 * exists but is switched off. onResume and onPause enable and disable foreground dispatch, and the
 * title depends on sensor. showError shows a dialog whose OK closes the page. onDetach clears
 * device, nfcSettings and sensor, then calls openNfcPage with null values for the parent page.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public class DolphinNfcPage extends BaseFragment {
    public app.core.model.Unit device;
    public Unit nfcSettings;
    public boolean sensor;

    /**
     * messageRes is a string resource id for the dialog text.
     */
    public final void showError(int messageRes) {
        // OK ends this attempt and closes the page.
        UiUtils.showDialog(Casa.instance, "DolphinError", messageRes, R.string.btn_ok, (dialog, which) -> UiUtils.closePage(Casa.instance, this.parentPage, this), -1, null);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        Log2.debug(this + "onCreateView ");
        return inflater.inflate(R.layout.dolphin_nfc_page, parent, false);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onPopupLayoutChanged() {
        this.getView().setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass receives null, so saved state is not passed on.
        super.onCreate(null);
        // A null adapter means the device has no NFC; then no settings prompt is shown.
        NfcAdapter defaultAdapter = Casa.instance.nfcAdapter;
        // Send the user to the system settings when NFC is switched off.
        if (defaultAdapter != null && !defaultAdapter.isEnabled()) {
            Intent intent = new Intent("android.settings.NFC_SETTINGS");
            Context context = getContext();
            // getContext returns null when the fragment is not attached, so the settings screen
            // cannot be started.
            if (context == null) {
                throw new IllegalStateException("Fragment " + this + " not attached to Activity");
            }
            context.startActivity(intent, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.device = null;
        this.nfcSettings = null;
        this.sensor = false;
        // Passing nulls together with this page's parent page; the effect depends on openNfcPage.
        Casa.instance.mainUi.openNfcPage(null, null, this.parentPage, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Casa activity = Casa.instance;
        NfcAdapter nfcAdapter = activity.nfcAdapter;
        if (nfcAdapter != null) {
            // This must stay paired with the enable in onResume. Foreground dispatch is valid only while
            // the activity is in the foreground, so it is turned off whenever the page leaves that
            // state.
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Casa activity = Casa.instance;
        NfcAdapter nfcAdapter = activity.nfcAdapter;
        // Deliver NFC intents to the running activity instead of starting a new one.
        if (nfcAdapter != null) {
            // Passing null for both the filters and the tech lists makes the activity receive
            // every discovered tag while dispatch is on.
            nfcAdapter.enableForegroundDispatch(activity, PendingIntent.getActivity(Casa.instance, 0, new Intent(activity, activity.getClass()).addFlags(536870912), 0), null, null);
            Log2.debug("enabled foreground dispatch nfc");
        }
    }

    @Override
    public String toString() {
        // Adds sensor to the text used in debug logs such as the onCreateView entry.
        return super.toString() + "{sensor=" + this.sensor + "} ";
    }

    @Override
    public void onClick(View view) {
        // Matches the literal tag given to setLeftText below; other clicks are ignored.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
        }
    }

    @Override
    public boolean updateNavigation(boolean enabled) {
        if (!super.updateNavigation(enabled)) {
            return false;
        }
        ActionBarHost ab = getActionBarController();
        if (ab != null) {
            // The sensor flag picks between the two add titles.
            ab.setTitleResource(this.sensor ? R.string.dolphin_sensor_add : R.string.dolphin_add);
            ab.resetViews(false, this);
            ab.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
        }
        return true;
    }
}
