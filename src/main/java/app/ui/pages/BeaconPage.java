/*
 * Edits an iBeacon configuration either for a whole network (device null) or for one unit, working
 * on a copy taken in bindSource and writing it back only when the "done" action is clicked.
 * bindSource must run before the view is built, because onPopupLayoutChanged and refreshSummary
 * read beaconConfig, network and device. onPopupLayoutChanged fills the fields, registers this
 * page as click, text-change and editor-action listener, and stores the summary views that
 * refreshSummary fills. onClick handles every action by view id or tag: it opens selection pages
 * for scene and transmit power, changes units' beacons directly, or saves. run advances a power
 * calibration one tick at a time and, at the end, averages the RSSI samples gathered by the
 * Bluetooth connector into the power field.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.model.BeaconConfig;
import app.ui.model.BeaconTxPower;
import app.model.DeviceInfo;
import app.model.Displayable;
import app.model.NetworkEvent;
import app.model.Scene;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows and modifies the iBeacon configuration of a network or a {@link Unit}.
 */
public class BeaconPage extends BaseFragment implements Runnable {
    /**
     * Network whose settings hold the network-level beacon and whose units are counted and
     * bulk-enabled; set by bindSource.
     */
    public app.core.model.Unit network;

    /**
     * The iBeacon configuration that is being edited.
     */
    public BeaconConfig beaconConfig;

    /**
     * A device if the iBeacon configuration being edited is for a device level. Null if editing for
     * a network level.
     */
    public Unit device;

    /**
     * True once any field, toggle or scene changes; decides whether the done button is shown when
     * navigation is rebuilt.
     */
    public boolean changed;

    /**
     * Inflated beacon layout, not the wrapping ScrollView; null until createChildView has run.
     */
    public ViewGroup pageView;

    /**
     * Input fields looked up in onPopupLayoutChanged and read back in the done branch of onClick.
     */
    public EditText uuidField;
    public EditText majorField;
    public EditText minorField;
    public EditText powerField;

    /**
     * Summary views filled by refreshSummary.
     */
    public TextView enabledLampsView;
    public TextView sceneView;
    public TextView distanceView;

    /** Whether calibrating the Bluetooth power. */
    public boolean calibrating;

    /** How long the calibration has been going on. */
    public int calibrationTicks;

    /** Timer of the calibration. */
    public Timer timer;

    /**
     * Task of the running calibration; cancelled and cleared together with the timer by
     * cancelCalibration.
     */
    public TimerTask timerTask;

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit in one of the four fields reaches here, because onPopupLayoutChanged
        // registers this page as their text watcher.
        showDoneButton(true);
        this.changed = true;
    }

    @Override
    public boolean updateNavigation(boolean canShow) {
        // The action bar is set up only when the base class allows it; the done button reappears
        // only if edits are pending, so a rebuild after an edit keeps it visible.
        if (super.updateNavigation(canShow)) {
            ActionBarHost actionBar = getActionBarController();
            if (actionBar != null) {
                actionBar.resetViews(false, this);
                actionBar.setTitle("iBeacon");
                actionBar.setLeftText(
                        UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, true);
            }

            showDoneButton(this.changed);

            return true;
        } else {
            return false;
        }
    }

    public final void showDoneButton(final boolean show) {
        ActionBarHost actionBar = getActionBarController();
        if (actionBar != null) {
            String doneText = UiUtils.getString(Casa.instance, R.string.btn_done_android);
            actionBar.setRightText(doneText, "done", null, this, show);
        }
    }

    public void bindSource(app.core.model.Unit network, Unit device) {
        this.network = network;
        this.device = device;

        // A device edits its own beacon; the network level reads it from the settings object,
        // which getOrCreateSettings returns even if none existed yet.
        BeaconConfig b = device != null ? device.beacon : network.getOrCreateSettings().beacon;
        if (b != null) {
            // The page edits the result of copy(), and the stored config is replaced only in the
            // done branch of onClick, so cancel leaves it untouched.
            this.beaconConfig = b.copy();
        }
        // Preset values are filled only for the network level; a new device config keeps the
        // BeaconConfig defaults, so its zero fields show the network values as hints.
        if (this.beaconConfig == null) {
            this.beaconConfig = new BeaconConfig();
            if (device == null) {
                this.beaconConfig.uuid = "E32E691C-CA5A-4145-A322-F00A08216417";
                this.beaconConfig.setMajor(100);
                this.beaconConfig.setMinor(0);
                this.beaconConfig.txPower = BeaconTxPower.BeaconTxPowerUndefined;
                this.beaconConfig.setPower(-75);
            }
        }

        // Binding is not an edit, so the done button starts hidden.
        this.changed = false;
    }

    public final void refreshSummary() {
        // Counts units whose beacon exists and is enabled and shows the count against
        // network.countNearbyUnits(); for example, 3 enabled of 5 gives "3/5".
        int deviceBeaconCount = 0;
        for (Unit u : (ArrayList<Unit>) (ArrayList) network.getUnits()) {
            BeaconConfig ub = u.beacon;
            if (ub != null && ub.enabled) {
                ++deviceBeaconCount;
            }
        }
        this.enabledLampsView.setText(
                String.format(Locale.US, "%d/%d", deviceBeaconCount, network.countNearbyUnits()));

        this.sceneView.setText(this.beaconConfig.scene != null ? this.beaconConfig.scene.name : "");

        // A device with an undefined transmit power inherits the network one, shown in light gray;
        // if the network has no beacon, the undefined option's own text is shown.
        if (this.device != null && this.beaconConfig.txPower == BeaconTxPower.BeaconTxPowerUndefined) {
            BeaconConfig netBeacon = this.network.getOrCreateSettings().beacon;
            BeaconTxPower netTxPower =
                    netBeacon != null ? netBeacon.txPower : BeaconTxPower.BeaconTxPowerUndefined;
            this.distanceView.setText(netTxPower.getDisplayText());
            this.distanceView.setTextColor(
                    UiUtils.getColor(Casa.instance, R.color.lightgray));
        } else {
            this.distanceView.setText(this.beaconConfig.txPower.getDisplayText());
            this.distanceView.setTextColor(Color.BLACK);
        }
    }

    public static String intToText(int i) {
        // Zero maps to an empty string so the field stays empty and its hint shows: 0 gives "" and
        // 100 gives "100". parseIntField maps the empty text back to 0.
        if (i != 0) {
            return Integer.toString(i);
        } else {
            return "";
        }
    }

    @Override
    public void onPopupLayoutChanged() {
        // Layout callbacks can arrive before createChildView has stored the page view.
        if (this.pageView == null) {
            return;
        }

        // The UUID and bulk-control sections apply only to the network level, and calibration only
        // to a single device.
        if (this.device == null) {
            this.pageView.findViewById(R.id.beacon_uuid_holder).setVisibility(View.VISIBLE);
            this.pageView.findViewById(R.id.beacon_control_holder).setVisibility(View.VISIBLE);
            this.pageView.findViewById(R.id.beacon_calibrate_holder).setVisibility(View.GONE);
        } else {
            this.pageView.findViewById(R.id.beacon_uuid_holder).setVisibility(View.GONE);
            this.pageView.findViewById(R.id.beacon_control_holder).setVisibility(View.GONE);
            this.pageView.findViewById(R.id.beacon_calibrate_holder).setVisibility(View.VISIBLE);
        }

        uuidField = (EditText) this.pageView.findViewById(R.id.beacon_uuid);
        majorField = (EditText) this.pageView.findViewById(R.id.beacon_major);
        minorField = (EditText) this.pageView.findViewById(R.id.beacon_minor);
        powerField = (EditText) this.pageView.findViewById(R.id.beacon_power);

        // Fields are filled before this page is added as their text watcher, so the initial values
        // do not set changed.
        uuidField.setText(this.beaconConfig.uuid);
        majorField.setText(intToText(this.beaconConfig.major));
        minorField.setText(intToText(this.beaconConfig.minor));
        powerField.setText(intToText(this.beaconConfig.power));

        if (this.device != null) {
            BeaconConfig netBeacon = this.network.getOrCreateSettings().beacon;
            if (netBeacon != null) {
                // Hints show the network values a device inherits when its own field is left
                // empty.
                majorField.setHint(Integer.toString(netBeacon.major));
                minorField.setHint(Integer.toString(netBeacon.minor));
                powerField.setHint(Integer.toString(netBeacon.power));
            }

            final View footer = this.pageView.findViewById(R.id.control_footer);
            footer.setVisibility(View.VISIBLE);
            // Hides the view directly after the footer in the page's child order, so the layout
            // must keep that sibling in place.
            this.pageView.getChildAt(this.pageView.indexOfChild(footer) + 1).setVisibility(View.GONE);
        }

        ((TextView) this.pageView.findViewById(R.id.beacon_common_footer))
                .setText(this.device == null ? R.string.beacon_commonFooter : R.string.beacon_commonFooterOverwrite);

        final View enabledLine = this.pageView.findViewById(R.id.beacon_enabled);
        final ToggleButton enabledToggle = (ToggleButton) this.pageView.findViewById(R.id.beacon_enabled_toggle);
        // Clicks on the whole line go to onClick, which flips the config and syncs the toggle;
        // direct toggle changes go through BeaconEnabledToggleListener.
        enabledToggle.setChecked(this.beaconConfig.enabled);
        enabledLine.setEnabled(true);
        enabledLine.setOnClickListener(this);
        enabledToggle.setOnCheckedChangeListener(new BeaconEnabledToggleListener(this, enabledLine));

        EditText[] fields = new EditText[]{uuidField, majorField, minorField, powerField};
        for (EditText e : fields) {
            UiUtils.styleEditText(Casa.instance, e);
        }
        for (EditText e : fields) {
            e.addTextChangedListener(this);
            e.setOnEditorActionListener(this);
        }

        this.pageView.findViewById(R.id.beacon_disableAll).setOnClickListener(this);
        this.pageView.findViewById(R.id.beacon_enableAll).setOnClickListener(this);
        this.pageView.findViewById(R.id.beacon_calibrate).setOnClickListener(this);
        final View sceneLine = this.pageView.findViewById(R.id.beacon_scene);
        sceneLine.setOnClickListener(this);
        sceneLine.setOnLongClickListener(new BeaconLongClickListener(this));
        this.pageView.findViewById(R.id.beacon_distance).setOnClickListener(this);

        // Summary views must be looked up before refreshSummary, which writes to them.
        this.enabledLampsView = (TextView) this.pageView.findViewById(R.id.beacon_enabledLamps);
        this.sceneView = (TextView) this.pageView.findViewById(R.id.beacon_scene_cur);
        this.distanceView = (TextView) this.pageView.findViewById(R.id.beacon_distance_cur);
        this.refreshSummary();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstace) {
        Log2.debug(this + "onCreateView");
        View view = inflater.inflate(R.layout.beacon_page, container, false);

        // Wraps the inflated page in a ScrollView; pageView keeps the inner layout, so
        // findViewById lookups search the beacon views.
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(
                UiUtils.getColor(Casa.instance, R.color.lightbackground));
        scrollView.addView(view);

        this.pageView = (ViewGroup) view;

        UiUtils.setupView(Casa.instance, view, this);

        return scrollView;
    }

    public static int parseIntField(EditText field) {
        try {
            // Empty or non-numeric text yields 0: "" and "-" both give 0, which matches
            // intToText's empty display of 0.
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View v) {
        // Scene and transmit power are each picked as a single item.
        final SceneSelectMode mode = SceneSelectMode.SceneSelectModeSingle;
        if (v.getId() == R.id.beacon_enabled) {
            // Flipping the line also updates the toggle, so both show the same state.
            this.beaconConfig.enabled = !this.beaconConfig.enabled;
            ((Checkable) this.pageView.findViewById(R.id.beacon_enabled_toggle))
                    .setChecked(this.beaconConfig.enabled);
            showDoneButton(true);
            this.changed = true;
        } else if (v.getId() == R.id.beacon_enableAll) {
            // Bulk changes apply at once through setBeacon and are not held back until done; only
            // commissionable units are touched, and a unit without a beacon gets a new, enabled
            // one.
            for (Unit u : (ArrayList<Unit>) (ArrayList) network.getUnits()) {
                if (u.isCommissionable()) {
                    BeaconConfig b =
                            (u.beacon != null ? u.beacon.copy() : new BeaconConfig());
                    b.enabled = true;
                    u.setBeacon(b);
                }
            }
            this.refreshSummary();
        } else if (v.getId() == R.id.beacon_disableAll) {
            // Units without a beacon are skipped, since there is nothing to disable.
            for (Unit u : (ArrayList<Unit>) (ArrayList) network.getUnits()) {
                if (u.isCommissionable()) {
                    BeaconConfig b = u.beacon;
                    if (b != null) {
                        b = b.copy();
                        b.enabled = false;
                        u.setBeacon(b);
                    }
                }
            }
            this.refreshSummary();
        } else if (v.getId() == R.id.beacon_calibrate) {
            // Starting is left to CalibrationStartListener; cancelling the dialog does nothing.
            UiUtils.showDialog(Casa.instance, "calibrate",
                    R.string.beacon_calibrationInfo,
                    R.string.btn_start,
                    new CalibrationStartListener(this),
                    R.string.btn_cancel, null);
        } else if (v.getId() == R.id.beacon_scene) {
            BaseFragment page = BaseFragment.create(SceneSelectFragment.class.getName(),
                    this.parentPage, null, null);
            UI.showPage(page, "SceneSelectPage", true, true);
            SceneSelectFragment select = (SceneSelectFragment) page;
            List<Scene> scenes = this.network.getScenes();
            // The current scene, if any, is passed as the preselected item.
            List selected = new ArrayList<>();
            Scene scene = beaconConfig.scene;
            if (scene != null) {
                selected.add(scene);
            }
            select.setItems(scenes, selected, mode, false, false,
                    new SceneSelectListener(this));
        } else if (v.getId() == R.id.beacon_distance) {
            BaseFragment page = BaseFragment.create(SceneSelectFragment.class.getName(),
                    this.parentPage, null, null);
            UI.showPage(page, "TxSelectPage", true, true);
            SceneSelectFragment select = (SceneSelectFragment) page;
            List items = new ArrayList<>();
            List selected = new ArrayList<>();
            for (BeaconTxPower txp : BeaconTxPower.values()) {
                // The undefined option, named "use default" by TxPowerOption, is offered only to a
                // device, which can inherit the network power; the network level must pick a
                // concrete value.
                if (device != null || txp != BeaconTxPower.BeaconTxPowerUndefined) {
                    TxPowerOption option = new TxPowerOption(txp);
                    items.add(option);
                    if (beaconConfig.txPower == txp) {
                        selected.add(option);
                    }
                }
            }
            select.setItems(items, selected, mode, false, false,
                    new TxPowerSelectListener(this));
            select.footerText = UiUtils.getString(Casa.instance, R.string.beacon_commonDistanceFooter);
        } else if (v.getId() == R.string.btn_delete) {
            // Clears the chosen scene and marks the page changed.
            this.beaconConfig.setScene(null);
            this.changed = true;
            this.refreshSummary();
            showDoneButton(true);
        } else if (v.getTag() == "cancel") {
            UiUtils.hideKeyboard(pageView, Casa.instance, this.parentPage);
            UiUtils.closePage(Casa.instance, this.parentPage, this);
        } else if (v.getTag() == "done") {
            // Empty or invalid number fields are stored as 0.
            this.beaconConfig.setMajor(parseIntField(majorField));
            this.beaconConfig.setMinor(parseIntField(minorField));
            this.beaconConfig.setPower(parseIntField(powerField));

            // A device's config is written back unconditionally; the UUID field is hidden for
            // devices and is not read.
            if (this.device != null) {
                this.device.setBeacon(this.beaconConfig);
            } else {
                String s = uuidField.getText().toString().trim();
                // A blank or whitespace-only UUID is stored as null.
                if (s.isEmpty()) {
                    this.beaconConfig.uuid = null;
                } else {
                    this.beaconConfig.uuid = s;
                }
                DeviceInfo netSettings = this.network.getOrCreateSettings();
                BeaconConfig config = this.beaconConfig;
                BeaconConfig current = netSettings.beacon;
                // Settings are saved and networkBeaconChanged is dispatched only when the edited
                // config differs from the stored one by equals.
                if (!Objects.equals(config, current)) {
                    netSettings.beacon = config;
                    netSettings.save();
                    app.core.model.Unit session = netSettings.network;
                    session.dispatchEvent(NetworkEvent.networkBeaconChanged, session);
                }
            }

            UiUtils.hideKeyboard(pageView, Casa.instance, this.parentPage);
            UiUtils.closePage(Casa.instance, this.parentPage, this);
        }
    }

    public final void cancelCalibration() {
        // Cancels the task before the timer and nulls both so a new calibration can create fresh
        // ones; with nothing running it only clears calibrating.
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        if (this.timer != null) {
            this.timer.purge();
            this.timer.cancel();
            this.timer = null;
        }
        this.calibrating = false;
    }

    @Override
    public void run() {
        // Each call is one tick, and the level shown is ticks divided by 20: tick 20 shows a full
        // level and tick 21 ends calibration.
        ++calibrationTicks;

        Casa.instance.mainUi.getDimmer().showLevelText(
                UiUtils.getString(Casa.instance, R.string.beacon_calibrationInProgress),
                calibrationTicks / 20f);

        if (calibrationTicks >= 21) {
            // Stops further ticks and detaches the callback before the samples are read.
            cancelCalibration();
            Casa.instance.mainUi.hideDimmer();

            BeaconConfig beacon = this.beaconConfig;
            BluetoothConnector connector = Casa.instance.bluetoothConnector;
            connector.calibrationCallback = null;

            // Average of the samples, leaving out the lowest and the highest fifth.
            int power;
            // Sorting ascending puts the lowest samples first, so trimming both ends drops the
            // extremes.
            Collections.sort(connector.rssiSamples);
            int count = connector.rssiSamples.size();
            if (count > 0) {
                // With 10 samples, weightSize is round(2.0)=2 and indices 2 to 7 are averaged;
                // with 3 samples it is 1 and only the middle one is kept; with 1 or 2 samples
                // nothing is dropped. The kept range never has zero size, so the division below
                // has a nonzero divisor.
                int weightSize = Math.round(0.2f * count);
                List<Integer> averageList = connector.rssiSamples.subList(weightSize, count - weightSize);
                connector.rssiSamples = null;

                int sum = 0;
                for (Integer i : averageList) {
                    sum += i;
                }
                // Integer division truncates toward zero, for example a sum of -452 over 6 samples
                // gives -75.
                power = sum / averageList.size();
            } else {
                // Without samples the power falls back to -75, the same value bindSource presets
                // for a network.
                power = -75;
            }

            // Updating to UI.
            beacon.setPower(power);
            // The field shows the stored power, so a later done click reads it back.
            powerField.setText(String.format(Locale.US, "%d", beaconConfig.power));
        }

        this.calibrating = false;
    }

    /**
     * Wraps a transmit power value as a selectable item for the selection page.
     */
    public class TxPowerOption implements Displayable {
        public final BeaconTxPower option;

        public TxPowerOption(BeaconTxPower option) {
            this.option = option;
        }

        @Override
        public String name() {
            // Undefined shows the localized "use default" text and has no title; other values
            // index labels and titles by ordinal, so those arrays must follow the enum order.
            if (this.option == BeaconTxPower.BeaconTxPowerUndefined) {
                return UiUtils.getString(Casa.instance,
                        R.string.btn_useDefault);
            } else {
                return BeaconTxPower.labels[this.option.ordinal()];
            }
        }

        @Override
        public String getTitle() {
            if (this.option != BeaconTxPower.BeaconTxPowerUndefined) {
                return BeaconTxPower.titles[this.option.ordinal()];
            } else {
                return null;
            }
        }

        @Override
        public int getColor() {
            return 0;
        }

        @Override
        public Bitmap getIconBitmap() {
            return null;
        }

        @Override
        public String getExtraText() {
            return null;
        }
    }

}
