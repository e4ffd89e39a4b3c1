/*
 * Shows and edits a unit's gateway settings. These cover whether this device acts as the gateway,
 * e-mail notification, the sensor and extended logging option bits, an optional external bridge
 * switch and URL, and a task interval. onPopupLayoutChanged binds the row views into fields, wires
 * click and toggle listeners, builds the interval slider and then calls refreshViews, which copies
 * the unit's current state onto those views. onClick changes the shared gateway Unit, calls
 * notifyChanged and refreshes. The network and device callbacks only refresh, so the page follows
 * outside changes.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.device.Device;
import app.core.gateway.GatewayLink;
import app.cloud.link.BridgeConnection;
import app.model.CellBase;
import app.model.FixtureControl;
import app.model.GatewayState;
import app.core.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Objects;

import org.json.JSONObject;

public class GatewayPage extends BaseFragment implements MenuListener {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Row views bound by onPopupLayoutChanged and null before it runs; refreshViews and onClick
     * rely on them being bound, and setupToggle compares a row against sensorsLoggingRow to decide
     * which option to read.
     */
    public View extendedLoggingRow;
    public View extRow;
    public View extSwitchRow;
    public View extUrlRow;
    /**
     * Unit whose gateway settings are shown; onPopupLayoutChanged skips the gateway and
     * external-bridge wiring and refreshViews does nothing while it is null.
     */
    public Unit gateway;
    public View moreGatewayRow;
    public View moreGatewayStatus;
    public View notifyRow;
    public View sensorsLoggingRow;

    /**
     * Maps the gateway state ordinal to a status line: 1 gives the "enabled on other device" text
     * formatted with gatewayName, 2 gives "enabled on this device", and every other ordinal,
     * including 0, gives "disabled".
     */
    public static String gatewayStatusText(Casa casa, Unit network) {
        int stringId;
        int ordinal = network.getGatewayState().ordinal();
        if (ordinal == 1) {
            return UiUtils.formatString(casa, R.string.gateway_enabledOnOtherDevice, network.gatewayName);
        }
        if (ordinal != 2) {
            stringId = R.string.gateway_disabled;
        } else {
            stringId = R.string.gateway_enabledOnThisDevice;
        }
        return UiUtils.getString(casa, stringId);
    }

    /**
     * Syncs one logging row and its toggle; container is the page root from getView, so nothing
     * happens when the view is already gone.
     */
    public final void setupToggle(View container, View row, int toggleId, boolean enabled) {
        boolean flagEnabled;
        if (container == null) {
            return;
        }
        row.setEnabled(enabled);
        // A disabled row gets a null click listener, clearing any listener set by an earlier
        // refresh.
        row.setOnClickListener(enabled ? this : null);
        if (row == this.sensorsLoggingRow) {
            flagEnabled = this.gateway.hasOptionTwo();
        } else {
            flagEnabled = this.gateway.hasOptionFour();
        }
        // The toggle shows on only when both the row's own option and option bit 1 are set, e.g.
        // sensors on but bit 1 clear shows off.
        boolean checked = flagEnabled && this.gateway.hasGatewayOption(1);
        SettingToggleListener settingToggleListener = null;
        ((ToggleButton) container.findViewById(toggleId)).setEnabled(enabled);
        ToggleButton toggleButton = (ToggleButton) container.findViewById(toggleId);
        if (enabled) {
            // Passing null to setOnCheckedChangeListener for a disabled row removes the previous
            // listener, so the toggle stops reacting to changes.
            settingToggleListener = new SettingToggleListener(this, checked, row);
        }
        toggleButton.setOnCheckedChangeListener(settingToggleListener);
        ((ToggleButton) container.findViewById(toggleId)).setChecked(checked);
    }

    /**
     * Only when the base class accepts the update does it rebuild the action bar with the gateway
     * title and a back button tagged "back", which onClick matches to close the page.
     */
    @Override
    public boolean updateNavigation(boolean update) {
        if (super.updateNavigation(update)) {
            ActionBarHost actionBarController = getActionBarController();
            if (actionBarController != null) {
                actionBarController.resetViews(false, this);
                actionBarController.setTitle(UiUtils.getString(Casa.instance, R.string.more_gateway));
                actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
            }
            return true;
        }
        return false;
    }

    /**
     * Pushes the unit's state onto every bound view; it runs after layout and after each change,
     * so it must stay safe to repeat and returns early when the fragment is detached or no unit is
     * set.
     */
    public void refreshViews() {
        boolean enabledOnThisDevice;
        if (isAdded() && this.gateway != null) {
            GatewayState gatewayState = this.gateway.getGatewayState();
            String statusText = gatewayStatusText(Casa.instance, this.gateway);
            int ordinal = gatewayState.ordinal();
            // Only ordinal 2, enabled on this device, counts as on; the main toggle and the
            // external switch row follow this flag.
            if (ordinal != 1 && ordinal == 2) {
                enabledOnThisDevice = true;
            } else {
                enabledOnThisDevice = false;
            }
            ((Checkable) this.moreGatewayRow.findViewById(R.id.more_gateway_toggle)).setChecked(enabledOnThisDevice);
            ((TextView) this.moreGatewayStatus.findViewById(R.id.more_gateway_detail)).setText(statusText);
            View view = this.notifyRow;
            // The notify row is shown only when the unit has an e-mail address, and the footer
            // beneath it, found through the row's parent, shows with it.
            boolean hasEmail = UiUtils.hasText(this.gateway.email);
            MorePage.setRowVisibility(view, hasEmail, 0);
            TextView footer = (TextView) ((ViewGroup) view.getParent()).findViewById(R.id.gateway_notify_footer);
            // 0 and 8 are View.VISIBLE and View.GONE.
            int visibility = hasEmail ? 0 : 8;
            if (hasEmail) {
                footer.setText(UiUtils.formatString(Casa.instance, R.string.gateway_notify_footer, this.gateway.email));
                ToggleButton toggleButton = (ToggleButton) this.notifyRow.findViewById(R.id.gateway_notify_toggle);
                toggleButton.setChecked(this.gateway.changed);
                this.notifyRow.setEnabled(true);
                this.notifyRow.setOnClickListener(this);
                toggleButton.setEnabled(true);
                toggleButton.setOnCheckedChangeListener(new NotifyToggleListener(this));
            }
            footer.setVisibility(visibility);
            // The external bridge rows are refreshed only when onPopupLayoutChanged made them
            // visible.
            if (this.extRow.getVisibility() == View.VISIBLE) {
                this.extSwitchRow.setEnabled(enabledOnThisDevice);
                Checkable extSwitch = (Checkable) this.extSwitchRow.findViewById(R.id.gateway_ext_switch_toggle);
                Unit network = this.gateway;
                extSwitch.setChecked(network.externalBridgeEnabled);
                String url = network.externalBridgeUrl;
                TextView urlDetail = (TextView) this.extUrlRow.findViewById(R.id.gateway_ext_url_detail);
                // An empty or missing URL is shown as a placeholder instead of a blank line.
                urlDetail.setText(!UiUtils.hasText(url) ? "not defined" : url);
            }
            // Both logging rows are rebuilt on every refresh so their toggles follow option
            // changes made through onClick.
            setupToggle(getView(), this.sensorsLoggingRow, R.id.gateway_logging_sensors_toggle, true);
            setupToggle(getView(), this.extendedLoggingRow, R.id.gateway_logging_extended_toggle, true);
        }
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    public void onPopupLayoutChanged() {
        // Registers the page with the unit's event dispatcher before touching views, so network
        // and device callbacks reach refreshViews.
        Unit networkSession = this.gateway;
        if (networkSession != null) {
            EventDispatcher eventDispatcher = networkSession.eventDispatcher;
            if (eventDispatcher != null) {
                eventDispatcher.register(this, null, -1L);
            }
        }
        View view = getView();
        if (view == null) {
            return;
        }
        view.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        ((ImageView) view.findViewById(R.id.gateway_page_image)).setColorFilter(UiUtils.highlightFilter);
        this.moreGatewayRow = view.findViewById(R.id.more_gateway);
        this.moreGatewayStatus = view.findViewById(R.id.more_gateway_status);
        View disclaimerRow = view.findViewById(R.id.gateway_disclaimer);
        this.notifyRow = view.findViewById(R.id.gateway_notify);
        this.sensorsLoggingRow = view.findViewById(R.id.gateway_logging_sensors);
        this.extendedLoggingRow = view.findViewById(R.id.gateway_logging_extended);
        this.extRow = view.findViewById(R.id.gateway_ext);
        this.extSwitchRow = view.findViewById(R.id.gateway_ext_switch);
        this.extUrlRow = view.findViewById(R.id.gateway_ext_url);
        // External bridge rows appear only when a unit is set and the domain enables external
        // gateways; otherwise they stay gone and unwired.
        if (this.gateway == null || !Casa.instance.domain.extGatewayEnabled) {
            this.extRow.setVisibility(View.GONE);
        } else {
            this.extRow.setVisibility(View.VISIBLE);
            this.extSwitchRow.setEnabled(true);
            this.extUrlRow.setEnabled(true);
            this.extSwitchRow.setOnClickListener(this);
            this.extUrlRow.setOnClickListener(this);
            ((CompoundButton) view.findViewById(R.id.gateway_ext_switch_toggle)).setOnCheckedChangeListener(new ExtSwitchToggleListener(this));
        }
        // The main gateway row becomes clickable only when a unit exists, since its handler
        // dereferences gateway.
        if (this.gateway != null) {
            this.moreGatewayRow.setEnabled(true);
            this.moreGatewayRow.setOnClickListener(this);
            ((CompoundButton) view.findViewById(R.id.more_gateway_toggle)).setOnCheckedChangeListener(new MoreGatewayToggleListener(this));
        }
        disclaimerRow.setOnClickListener(this);
        // Clears the container first so a repeated layout pass does not stack a second slider.
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.gateway_logging_taskinterval_container);
        linearLayout.removeAllViews();
        JSONObject sliderJson;
        try {
            // Slider spec built as JSON with localized name and unit, bounded to 30 to 10080
            // minutes.
            sliderJson = new JSONObject("{\"type\":\"slider\", \"name\":\"" + UiUtils.getString(Casa.instance, R.string.more_gateway_task_interval) + "\",\"unit\":\"" + UiUtils.getString(Casa.instance, R.string.time_hours) + "\",\"min\":30,\"max\":10080}");
        } catch (Exception e) {
            // A failed parse leaves sliderJson null, which is then handed to
            // FixtureControl.fromJson as it is.
            Log2.error("fake " + e, e);
            sliderJson = null;
        }
        FixtureControl fixtureControl = FixtureControl.fromJson(Casa.instance, sliderJson);
        View sliderView = Casa.instance.getLayoutInflater().inflate(fixtureControl.getLayout()[0], null);
        sliderView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.white));
        // The slider position maps linearly onto a task interval of 30..10080 minutes.
        new FixtureControlView(null, fixtureControl, sliderView, new CellBase() {
            @Override
            public float getLevel() {
                Unit network = GatewayPage.this.gateway;
                // An unset interval (0) is treated as 1440 minutes; e.g. 1440 gives (1440 - 30) /
                // 10050 = 0.1403, the slider position.
                int minutes = network.gwT1;
                if (minutes == 0) {
                    minutes = 1440;
                }
                return UiUtils.clamp((minutes - 30.0f) / 10050.0f);
            }

            @Override
            public void setLevel(float value) {
                // Inverse of getLevel: position 0.5 gives round(5025 + 30) = 5055 minutes, and the
                // unit is notified only when the value differs.
                int round = Math.round((value * 10050.0f) + 30.0f);
                Unit network = GatewayPage.this.gateway;
                if (round != network.gwT1) {
                    network.gwT1 = round;
                    network.notifyChanged();
                }
            }
        }, false, Casa.instance).formatter = SliderDefaults.INSTANCE;
        // The container itself is clickable and opens the interval picker in onClick.
        linearLayout.addView(sliderView);
        linearLayout.setOnClickListener(this);
        refreshViews();
    }

    /**
     * Dispatches on the back tag first, then on the clicked row id; every branch that changes the
     * unit calls notifyChanged and then refreshViews.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        boolean anyLogging;
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPage, this);
            return;
        }
        int id = view.getId();
        boolean enable = false;
        if (id != R.id.gateway_logging_taskinterval_container) {
            if (id != R.id.more_gateway) {
                if (id != R.id.gateway_notify) {
                    if (id != R.id.gateway_logging_sensors) {
                        if (id != R.id.gateway_logging_extended) {
                            if (id == R.id.gateway_disclaimer) {
                                String pageName = UI.previousNetworkName;
                                // Opens the about page and then sets its pageName so it shows the
                                // gateway disclaimer.
                                PopupFragment aboutPage = PopupFragment.create(AboutPage.class.getName(), this.parentPage, null, null);
                                UI.showPage(aboutPage, "AboutPage", true, true);
                                ((AboutPage) aboutPage).pageName = "gatewayDisclaimer";
                                return;
                            }
                            if (id == R.id.gateway_ext_switch) {
                                // The external switch acts only while this device is the gateway
                                // (ordinal 2); otherwise the click just refreshes, which restores
                                // the switch to the stored value.
                                if (this.gateway.getGatewayState().ordinal() == 2) {
                                    Unit network = this.gateway;
                                    boolean bridgeEnabled = network.externalBridgeEnabled;
                                    if (!bridgeEnabled != bridgeEnabled) {
                                        network.externalBridgeEnabled = !bridgeEnabled;
                                        network.notifyChanged();
                                    }
                                    Unit current = this.gateway;
                                    // After flipping the stored flag, pushes it to the gateway
                                    // link so the running connection uses the new setting.
                                    current.gatewayLink.setExternalBridge(current.externalBridgeEnabled);
                                }
                                refreshViews();
                            } else if (id == R.id.gateway_ext_url) {
                                // Reuses the scene-name dialog layout as a one-field URL editor
                                // prefilled with the current URL; BridgeUrlDialogListener receives
                                // the EditText to read it when OK is pressed.
                                View dialogView = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
                                EditText editText = (EditText) dialogView.findViewById(R.id.scene_name);
                                editText.setHint("Lumora gateway URL");
                                editText.setText(this.gateway.externalBridgeUrl);
                                editText.getBackground().setColorFilter(UiUtils.highlightFilter);
                                BridgeUrlDialogListener dialogListener = new BridgeUrlDialogListener(this, editText);
                                AlertDialog.Builder dialogBuilder = UiUtils.createDialogBuilder(Casa.instance, R.string.network_setup_gateway_title, null, -1, "", R.string.btn_ok, dialogListener, R.string.btn_cancel, null);
                                dialogBuilder.setView(dialogView);
                                UiUtils.showDialog(Casa.instance, "edit", dialogBuilder, true);
                            }
                        } else {
                            Log2.debug("changeLoggingExtended ");
                            // The extended row toggles: enable is true only when the option is
                            // currently off.
                            if (!this.gateway.hasOptionFour()) {
                                enable = true;
                            }
                            Unit network = this.gateway;
                            // Extended logging switches several option bits together.
                            network.gatewayOptions = Unit.withFlag(Unit.withFlag(Unit.withFlag(Unit.withFlag(network.gatewayOptions, 32852, enable), 458760, enable), 128, enable), 32, enable);
                            Unit current = this.gateway;
                            // Re-read after the masks change, so bit 1 reflects the new sensor and
                            // extended state together.
                            if (!current.hasOptionTwo() && !this.gateway.hasOptionFour()) {
                                anyLogging = false;
                            } else {
                                anyLogging = true;
                            }
                            // Bit 1 stays set while any kind of logging is on.
                            current.gatewayOptions = Unit.withFlag(current.gatewayOptions, 1, anyLogging);
                            this.gateway.notifyChanged();
                            refreshViews();
                        }
                    } else {
                        Log2.debug("changeLoggingSenssors ");
                        // The sensor row toggles the same way: enable is true only when the option
                        // is currently off, and the mask is set or cleared as one unit.
                        if (!this.gateway.hasOptionTwo()) {
                            enable = true;
                        }
                        Unit network = this.gateway;
                        network.gatewayOptions = Unit.withFlag(network.gatewayOptions, 7938, enable);
                        Unit current = this.gateway;
                        // Same rule as the extended branch: bit 1 is cleared only when neither
                        // logging kind remains on.
                        if (!current.hasOptionTwo() && !this.gateway.hasOptionFour()) {
                            anyLogging = false;
                        } else {
                            anyLogging = true;
                        }
                        current.gatewayOptions = Unit.withFlag(current.gatewayOptions, 1, anyLogging);
                        this.gateway.notifyChanged();
                        refreshViews();
                    }
                } else {
                    // Flips the unit's changed flag, which refreshViews shows as the notify
                    // toggle, and notifies listeners.
                    Log2.debug("changeNotify " + this.gateway.changed);
                    Unit network = this.gateway;
                    boolean notify = network.changed;
                    if (!notify != notify) {
                        network.changed = !notify;
                        network.notifyChanged();
                    }
                    refreshViews();
                }
            } else {
                Log2.debug("changeGateway " + this.gateway.getGatewayState());
                // Ordinals 0 and 1 (disabled, or enabled elsewhere) make this device the gateway;
                // ordinal 2 releases it; any other ordinal changes nothing but still refreshes.
                int ordinal = this.gateway.getGatewayState().ordinal();
                if (ordinal != 0 && ordinal != 1) {
                    if (ordinal == 2) {
                        // Releasing clears the token, closes any open bridge connection,
                        // deactivates the link's network and turns the external bridge off.
                        this.gateway.setGatewayToken(null);
                        GatewayLink gatewayLink = this.gateway.gatewayLink;
                        BridgeConnection connection = gatewayLink.connection;
                        if (connection != null) {
                            connection.close();
                            gatewayLink.connection = null;
                            gatewayLink.network.deactivate();
                        }
                        this.gateway.gatewayLink.setExternalBridge(false);
                    }
                } else {
                    Unit network = this.gateway;
                    // Taking over copies the domain token, renames the gateway to this device's
                    // name, notifying only when the name differs, then connects and applies the
                    // stored external bridge flag.
                    network.setGatewayToken(network.domain.token);
                    Unit current = this.gateway;
                    String deviceName = Casa.instance.getDeviceName();
                    String oldName = current.gatewayName;
                    byte[] byteTable = UiUtils.EMPTY_BYTES;
                    if (!Objects.equals(oldName, deviceName)) {
                        current.gatewayName = deviceName;
                        current.notifyChanged();
                    }
                    StringBuilder message = new StringBuilder(" deviceName=");
                    message.append(this.gateway.gatewayName);
                    message.append(" token=");
                    // The token itself is never logged; "***" appears when a token is set.
                    Log2.debug(message.toString() + (this.gateway.gatewayToken != null ? "***" : null));
                    this.gateway.gatewayLink.connect();
                    Unit updated = this.gateway;
                    updated.gatewayLink.setExternalBridge(updated.externalBridgeEnabled);
                }
                refreshViews();
            }
        } else {
            String pageName = UI.previousNetworkName;
            // The picker works in seconds: bounds 1800 to 604800 match the slider's 30 to 10080
            // minutes, and the current value is gwT1 * 60, e.g. 1440 minutes gives 86400.
            IntervalPickerPage intervalPickerPage = (IntervalPickerPage) PopupFragment.create(IntervalPickerPage.class.getName(), this.parentPage, null, null);
            UI.showPage(intervalPickerPage, "IntervalPickerPage", true, true);
            String title = UiUtils.getString(Casa.instance, R.string.more_gateway_task_interval);
            intervalPickerPage.configure(IntervalPickerPage.IntervalType.IntervalTypeHourMinute, title, 1800, 604800, this.gateway.gwT1 * 60, false, null, new IntervalResultListener(this));
        }
    }

    @Override
    public void showHelp() {
        // Builds a help dialog from four icon rows tinted with the shared highlight filter and
        // shows it under the tag GatewayPageHelp.
        HelpDialogFragment2 create = HelpDialogFragment2.create(Casa.instance, this.parentPage);
        LightingColorFilter filter = UiUtils.highlightFilter;
        create.addIconRow(R.drawable.icon_toggle_switch, R.string.help_gateway_general, filter);
        create.addIconRow(R.drawable.icon_info, R.string.help_gateway_general_2, filter);
        create.addIconRow(R.drawable.icon_info, R.string.help_gateway_general_3, filter);
        create.addIconRow(R.drawable.icon_info, R.string.help_gateway_general_4, filter);
        create.showHelp(Casa.instance.getSupportFragmentManager(), "GatewayPageHelp");
    }

    @Override
    public void onNetworkUpdated(Unit network) {
        // Every network and device callback below only refreshes, keeping the page in step with
        // outside changes.
        refreshViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Unit networkSession = this.gateway;
        if (networkSession != null) {
            // Detaches the page from the unit when its views go away, so later callbacks stop
            // reaching refreshViews.
            networkSession.removeListener(this);
        }
    }

    @Override
    public void onDeviceChanged(Device device) {
        refreshViews();
    }

    @Override
    public void onDeviceAdded(Device device) {
        refreshViews();
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Only inflates the layout; row binding waits for onPopupLayoutChanged.
        Log2.debug(this + "onCreateView ");
        return layoutInflater.inflate(R.layout.gateway_page, viewGroup, false);
    }

    @Override
    public void onDeviceRemoved(Device device) {
        refreshViews();
    }

    @Override
    public void onNetworkChanged(Unit network) {
        refreshViews();
    }
}
