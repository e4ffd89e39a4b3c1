/*
 * This page edits a network's security options on a working copy. setNetwork copies the Unit's
 * AccessRights field by field into settings. onPopupLayoutChanged builds one slider or on/off row
 * per option, and each row's CellBase reads and writes that copy. Done, through saveSettings,
 * writes the copy back to the Unit and exports it, while Cancel closes the page without touching
 * the Unit. A change or update to the same network rebuilds the copy from the Unit and reloads the
 * page, which discards unsaved edits.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.AccessRights;
import app.model.CellBase;
import app.model.FixtureControl;
import app.core.model.Unit;
import veldenia.ambi.model.Domain;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import java.util.Objects;

import org.json.JSONObject;

public class SecurityPage extends BaseFragment
{
    public Unit network;
    /**
     * Working copy edited by the rows; it stays null until setNetwork receives a non-null network.
     */
    public AccessRights settings;
    /**
     * Cleared whenever setNetwork rebuilds the copy.
     */
    public boolean settingsChanged;

    @Override
    public boolean updateNavigation(boolean inTransition)
    {
        // The title and the Cancel/Done buttons are set only when the base class accepts the
        // update; their tags "cancel" and "done" are what onClick matches.
        if (super.updateNavigation(inTransition)) {
            ActionBarHost host = getActionBarController();
            if (host != null) {
                host.setTitleResource(R.string.more_network_setup_performance);
                host.resetViews(false, this);
                host.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel),"cancel", null, this, true);
                host.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android),"done", null, this, true);
            }
            return true;
        }
        return false;
    }

    /**
     * The copy lets the rows edit freely until save. Copying revision too means saveSettings
     * increments from the network's current value.
     */
    public void setNetwork(Unit network)
    {
        this.network = network;
        if (network != null) {
            AccessRights current = network.getSecurityOptions();
            AccessRights copy = new AccessRights();
            copy.revision = current.revision;
            copy.payloadSize = current.payloadSize;
            copy.bandwidth = current.bandwidth;
            copy.allowUnpair = current.allowUnpair;
            copy.allowFlickUnpair = current.allowFlickUnpair;
            copy.allowAdminUnpair = current.allowAdminUnpair;
            copy.allowUpdates = current.allowUpdates;
            copy.alwaysVisible = current.alwaysVisible;
            copy.visibilityTime = current.visibilityTime;
            this.settings = copy;
        }
        // Reset even when network is null, so a fresh page never starts with the unpair warning
        // armed.
        settingsChanged = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops domain callbacks for this page once it is stopped.
        Casa.instance.domain.removeListener(this);
    }

    /**
     * The page is closed first, and the rest runs regardless. It requires network to be non-null.
     * Nothing is written when the copy equals the current options.
     */
    public void saveSettings()
    {
        UiUtils.closePage(Casa.instance, parentPage, this);
        Unit network = this.network;
        AccessRights settings = this.settings;
        if (!Objects.equals(network.securityOptions, settings)) {
            network.securityOptions = settings;
            if (settings != null) {
                // The revision is incremented on the copy before the copy is published. Reaching
                // 2000 also bumps the network generation, so a revision of 1999 becomes 2000 and
                // triggers bumpGeneration.
                if (++settings.revision >= 2000) {
                    network.bumpGeneration();
                }
                network.notifyChanged();
                network.exportChanges();
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onPopupLayoutChanged()
    {
        // This rebuilds the whole list on each call. setLevel calls it again when row 6 changes,
        // so toggling "always visible" adds or removes the visibility time row.
        View rootView = this.getView();
        if (rootView == null) {
            return;
        }

        Domain session = Casa.instance.domain;
        EventDispatcher dispatcher = session.eventDispatcher;
        if (dispatcher != null) {
            // Registration for this network with the given mask is repeated on every rebuild.
            dispatcher.register(this, new Object[]{network}, 201326592L);
        }

        LinearLayout listView = (LinearLayout) rootView.findViewById(R.id.security_container);

        // Clearing first keeps a rebuild from stacking duplicate rows.
        listView.removeAllViews();

        String minutesAbbreviation = UiUtils.getString(Casa.instance, R.string.time_minutesShort);
        // The arrays below are parallel, one entry per row: 0 payload size, 1 bandwidth, 2 to 4
        // the three unpair switches, 5 updates, 6 always visible, and 7 visibility time.
        String[] units =
                {
                        "bytes", "%",
                        "", "", "", "", "",
                        minutesAbbreviation
                };
        // The visibility time row is only shown when the network is not always visible
        int countInics = settings.alwaysVisible ? 7 : 8;
        int[] icons =
                {
                        0, 0,
                        R.drawable.icon_delete,
                        R.drawable.icon_wallswitch,
                        R.drawable.icon_settings,
                        R.drawable.icon_update,
                        R.drawable.icon_signal,
                        0
                };

        String[] types = {"slider", "slider", "onoff", "onoff", "onoff", "onoff", "onoff", "slider"};
        final String[] format = {"%.0f", null, null, null, null, null, null, "%.0f"};
        final int[] text =
                {
                        R.string.network_performance_payloadSize, R.string.network_performance_bandwidth,
                        R.string.network_performance_allowUnpair,
                        R.string.network_performance_allowFlickUnpair,
                        R.string.network_performance_allowAdminUnpair,
                        R.string.network_performance_allowUpdates,
                        R.string.network_performance_visibility,
                        R.string.network_performance_visibilityTime
                };
        // Each row's min and max map the control's 0..1 level onto the stored value. For example,
        // payload size at level 0.5 is 0.5*(200-80)+80 = 140.
        final float[] maxf = {200, 60, 1, 1, 1, 1, 1, 60};
        final float[] minf = {80, 5, 0, 0, 0, 0, 0, 1};

        listView.addView(UiUtils.createDivider(Casa.instance));

        for (int ind = 0; ind < countInics; ind++) {
            // A final copy so the anonymous CellBase can capture the row index.
            final int index = ind;

            // Payload size and bandwidth are only shown in developer mode
            if (ind <= 1 && !Casa.instance.domain.developerMode) {
                continue;
            }

            // Each row is described by a JSON string built from the parallel arrays. If parsing
            // throws, the row is logged and skipped.
            JSONObject json = null;
            try {
                json = new JSONObject(
                        "{" +
                                "\"type\":\"" + types[ind] + "\"" +
                                ", \"name\":\"" + UiUtils.getString(Casa.instance, text[ind]) + "\"" +
                                ",\"unit\":\"" + units[ind] + "\"" +
                                ",\"minf\":" + minf[ind] +
                                ",\"maxf\":" + maxf[ind] +
                                "}");
            } catch (Exception ex) {
                Log2.debug("fake " + ex);
                continue;
            }
            final FixtureControl fc = FixtureControl.fromJson(Casa.instance, json);

            // Only the first layout returned by the control is inflated and used as the row view.
            View fcv = Casa.instance.getLayoutInflater().inflate(fc.getLayout()[0], null);

            fcv.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.white));

            // An icon is attached only for rows with a non-zero icon resource and only when
            // isNotOcchio returns true.
            if (icons[index] != 0 && Casa.instance.mainUi.isNotOcchio()) {
                TextView tv = (TextView) fcv.findViewById(R.id.device_control_label);
                if (tv != null) {
                    Drawable icon = UiUtils.getDrawable(Casa.instance, icons[index]);
                    if (icon != null) {
                        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(icon.mutate(), null, null, null);
                        Casa.instance.mainUi.applyBrandColorFilter(tv, false, false);
                    }
                }
            }

            FixtureControlView fcv2 = new FixtureControlView(null, fc, fcv, new CellBase() {
                @Override
                public float getLevel() {
                    // The stored value is normalized to 0..1. For example, a visibility time of 30
                    // gives (30-1)/(60-1) ≈ 0.49. Booleans map to 0 or 1, and with min 0 and max 1
                    // they stay unchanged.
                    float value = 0;
                    switch (index) {
                        case 0: value = settings.payloadSize; break;
                        case 1: value = settings.bandwidth; break;
                        case 2: value = settings.allowUnpair ? 1 : 0; break;
                        case 3: value = settings.allowFlickUnpair ? 1 : 0; break;
                        case 4: value = settings.allowAdminUnpair ? 1 : 0; break;
                        case 5: value = settings.allowUpdates ? 1 : 0; break;
                        case 6: value = settings.alwaysVisible ? 1 : 0; break;
                        case 7: value = settings.visibilityTime; break;
                    }
                    Log2.debug(this + " level ind=" + index + " value=" + value);
                    return UiUtils.clamp((value - minf[index]) / (maxf[index] - minf[index]));
                }

                @Override
                public void setLevel(float level) {
                    // This inverts getLevel. On/off rows get 0 or 1 back and compare with > 0,
                    // while integer fields are rounded: level 0.5 on row 7 gives 30.5, stored as
                    // 31.
                    float value = level * (maxf[index] - minf[index]) + minf[index];
                    Log2.debug(this + " setLevel ind=" + index + " level=" + level + " value=" + value);
                    // Only changes to the unpair options are tracked for the warning on save
                    switch (index) {
                        case 0: settings.payloadSize = Math.round(value); break;
                        case 1: settings.bandwidth = value; break;
                        case 2: settings.allowUnpair = value > 0; settingsChanged = true; break;
                        case 3: settings.allowFlickUnpair = value > 0; settingsChanged = true; break;
                        case 4: settings.allowAdminUnpair = value > 0; settingsChanged = true; break;
                        case 5: settings.allowUpdates = value > 0; break;
                        case 6: settings.alwaysVisible = value > 0; onPopupLayoutChanged(); break;
                        case 7: settings.visibilityTime = Math.round(value); break;
                    }
                }
            }, false, Casa.instance);

            // Only payload size and visibility time get a whole-number format; the other rows keep
            // the view's default.
            if (format[index] != null) {
                fcv2.valueFormat = format[index];
            }
            // Fixed at 1 for every row.
            fcv2.sliderScale = 1f;

            listView.addView(fcv);
            listView.addView(UiUtils.createDivider(Casa.instance));

            // The footer is shown after the last row built. Its text follows alwaysVisible, which
            // also decides whether row 7 exists.
            if (index == countInics - 1) {
                TextView tv = (TextView) rootView.findViewById(R.id.security_footer);
                tv.setVisibility(View.VISIBLE);
                tv.setText(settings.alwaysVisible ? R.string.network_performance_visibilityTime_footerAlways : R.string.network_performance_visibilityTime_footerTimed);
            }

            // Spacers separate groups after bandwidth, admin unpair and updates. The first of
            // these appears only in developer mode, since rows 0 and 1 are skipped otherwise.
            if (index == 1 || index == 4 || index == 5) {
                listView.addView(UiUtils.createSpacer(Casa.instance));
            }
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log2.debug(this + "onCreateView ");
        // The inflated security_page layout is wrapped in a ScrollView that fills the viewport, so
        // a short list still stretches to full height.
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        scrollView.addView(inflater.inflate(R.layout.security_page, container, false));
        scrollView.setFillViewport(true);
        return scrollView;
    }

    /**
     * Static helper that shows an informational dialog with an OK button and no click listener.
     */
    public static void showUnpairDisabled(Casa casa)
    {
        UiUtils.showDialog(casa, "UnpairDisabled", R.string.network_performance_unpairDisabled, R.string.btn_ok, null, -1, null);
    }

    @Override
    public void onNetworkChanged(Unit network)
    {
        // The network is matched by identity. A rebuild replaces the working copy, so unsaved
        // edits are lost.
        if (network == this.network) {
            setNetwork(network);
            UiUtils.reloadPage(this);
        }
    }

    @Override
    public void onNetworkUpdated(Unit network)
    {
        if (network == this.network) {
            setNetwork(network);
            UiUtils.reloadPage(this);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Tags are compared by reference. This works because they are the same string literals
        // passed to setLeftText and setRightText, and Java interns literals.
        if (v.getTag() == "cancel") {
            UiUtils.closePage(Casa.instance, parentPage, this);
        }
        else if (v.getTag() == "done") {
            // The warning appears only if an unpair switch was edited and all three end up off.
            // Otherwise, including when unpair switches are unchanged but already all off, the
            // settings save directly.
            if (settingsChanged && !settings.allowUnpair && !settings.allowFlickUnpair && !settings.allowAdminUnpair) {
                UiUtils.showDialog(Casa.instance, "UnpairDisabledWarning", R.string.network_performance_unpairDisabled_warning, R.string.btn_ok,
                        new UnpairConfirmListener(this), R.string.btn_cancel, null);
            }
            else {
                saveSettings();
            }
        }
    }
}
