/*
 * Shows the switch units of the current network as a list of rows, or an empty-state layout when
 * there are none. createChildView takes a snapshot of the switches and picks the layout, and
 * onPopupLayoutChanged builds one row per unit, tagged with that unit. bindSwitchView fills a
 * row's on state, battery or signal, and action summary. Unit state events rebind single rows
 * found by tag, while events that change which switches exist, or that concern the current
 * network, dismiss the page instead of editing the list. suppressReload blocks dismissal after the
 * search button starts input identification, until the next click clears it.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.device.Device;
import app.model.BatteryInfo;
import app.model.ControlAction;
import app.model.ControlActionType;
import app.model.FixtureType;
import app.model.Fixture;
import app.model.Role;
import app.model.Unit;
import app.model.VariantConfig;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import java.util.List;

public class SwitchListPage extends SensorListPage implements MenuListener {
    /**
     * Snapshot taken in createChildView; null before that or when there is no current network. The
     * event handlers compare against it and dismiss rather than changing it.
     */
    public List<Unit> switches;
    /**
     * Set only by the config click and cleared at the start of every click; while it is true,
     * dismiss does nothing.
     */
    public boolean suppressReload;

    @Override
    public void onNetworkChanged(app.core.model.Unit network2) {
        // Ignored until the switch list exists, and for networks other than the current one.
        if (isAdded() && this.switches != null && network2 == Casa.instance.domain.currentNetwork) {
            dismiss();
        }
    }

    @Override
    public boolean updateNavigation(boolean z) {
        // A pending refresh forces the navigation update even when the caller passes false.
        if (super.updateNavigation(z || this.needsRefresh)) {
            ActionBarHost actionBarController = getActionBarController();
            if (actionBarController != null) {
                actionBarController.setTitle(UiUtils.getString(Casa.instance, R.string.switches_title));
                actionBarController.resetViews(false, this);
                actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
                app.core.model.Unit network2 = network;
                // The search button appears only when the network has a gateway runner, the same
                // check onClick makes before identifyInput.
                if (network2 != null && network2.gatewayLink.runner != null) {
                    actionBarController.setRightText("", "config", UiUtils.getDrawable(Casa.instance, R.drawable.icon_search), this, Boolean.TRUE);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The view's tag must be a Unit, as set in onPopupLayoutChanged. A virtual fixture counts as
     * on when bit 0 of its first state value is set, so 3 is on and 2 is off; any other switch
     * takes its device's on state, or off when it has no device.
     */
    public final void bindSwitchView(View view) {
        Unit unit = (Unit) view.getTag();
        SensorListPage.bindSensorView(view, unit, unit.fixtureType.isVirtual() ? (unit.getState().valueAt(0) & 1) != 0 : unit.getDevice() != null && unit.getDevice().isOn());
        view.findViewById(R.id.lamp_version).setVisibility(View.GONE);
        view.findViewById(R.id.lamp_status).setVisibility(View.GONE);
        view.findViewById(R.id.item_arrow).setVisibility(View.VISIBLE);
        TextView detailText = (TextView) view.findViewById(R.id.lamp_detail);
        ImageView batteryImage = (ImageView) view.findViewById(R.id.switch_item_battery);
        ProgressBar signalBar = (ProgressBar) view.findViewById(R.id.lamp_signal);
        Fixture fixture = unit.fixtureType;
        BatteryInfo battery = fixture.timerControl;
        // Virtual switches show neither battery nor signal, a fixture with timerControl shows the
        // battery, and otherwise the signal bar shows only while the device is connected.
        if (fixture.isVirtual()) {
            batteryImage.setVisibility(View.GONE);
            signalBar.setVisibility(View.GONE);
        } else if (battery != null) {
            signalBar.setVisibility(View.GONE);
            batteryImage.setVisibility(View.VISIBLE);
            SwitchDetailPage.showBatteryState(Casa.instance, unit, batteryImage, null);
        } else {
            batteryImage.setVisibility(View.GONE);
            if (unit.getDevice() != null && unit.getDevice().isConnected()) {
                signalBar.setVisibility(View.VISIBLE);
            } else {
                signalBar.setVisibility(View.GONE);
            }
        }
        String text;
        // Battery switches show their battery status instead of action titles, or nothing when
        // that status is null.
        if (unit.fixtureType.fixtureType == FixtureType.FixtureTypeBatterySwitch) {
            if (unit.getBatteryStatus() != null) {
                text = unit.getBatteryStatus().toString();
            } else {
                text = "";
            }
        } else {
            // comma separated titles of all assigned button and rotary actions
            StringBuilder builder = new StringBuilder();
            Fixture switchFixture = unit.fixtureType;
            if (switchFixture.hasPushButton) {
                int count = switchFixture.pushButtonCount;
                // Buttons with no action or the None type are skipped: two buttons titled On and
                // Off plus a rotary set to None give the text On, Off.
                for (int i = 0; i < count; i++) {
                    ControlAction action = unit.getPushButton(i);
                    if (action != null && action.getType() != ControlActionType.ControlActionTypeNone) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(action.getTitle());
                    }
                }
            }
            if (unit.fixtureType.hasRotarySwitch) {
                ControlAction action = unit.getRotarySwitch();
                if (action != null && action.getType() != ControlActionType.ControlActionTypeNone) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(action.getTitle());
                }
            }
            text = builder.toString();
        }
        // An empty text hides the detail view.
        detailText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        detailText.setText(text);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onPopupLayoutChanged() {
        // Cleared first so that updateNavigation does not force another refresh for this layout.
        this.needsRefresh = false;
        View view = getView();
        if (view == null) {
            return;
        }
        // The row controllers are rebuilt below, so the old ones are dropped.
        this.sensorItems.clear();
        app.core.model.Unit session = this.network;
        if (session != null) {
            EventDispatcher dispatcher = session.eventDispatcher;
            if (dispatcher != null) {
                dispatcher.register(this, null, -1L);
            }
        }
        boolean canEdit = isSensorSupported(false);
        List<Unit> list = this.switches;
        // This is the same emptiness test createChildView used, so the ids looked up here belong
        // to the layout inflated there.
        if (list != null && !list.isEmpty()) {
            LinearLayout container = (LinearLayout) view.findViewById(R.id.switch_container);
            // Removes rows from an earlier pass so a repeated layout change does not duplicate
            // them.
            container.removeAllViews();
            for (Unit unit : this.switches) {
                LinearLayout item = new LinearLayout(Casa.instance);
                item.setOrientation(1);
                // -1 and -2 are MATCH_PARENT for the width and WRAP_CONTENT for the height.
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(-1, -2);
                item.setLayoutParams(new LinearLayout.LayoutParams(params));
                DeviceCell controller = createSensorItem(unit, item);
                this.sensorItems.add(controller);
                item.addView(UiUtils.createDivider(Casa.instance));
                // onUnitStateChanged finds the row by this tag with findViewWithTag, and onClick
                // recognises rows by checking it with instanceof Unit.
                item.setTag(unit);
                item.setOnClickListener(this);
                item.setOnLongClickListener(this);
                bindSwitchView(item);
                container.addView(item);
            }
            View addButton = view.findViewById(R.id.add_dolphin);
            Casa.instance.mainUi.applyBrandColorFilter(addButton, true, false);
            // Without edit support the add button stays visible but is drawn disabled and gets no
            // click listener.
            if (canEdit) {
                addButton.setOnClickListener(this);
                view.findViewById(R.id.dolphin_footer_android).setVisibility(View.VISIBLE);
            } else {
                ButtonStyles.setButtonEnabled(addButton, false, 2);
            }
        } else {
            UiUtils.tintImage(Casa.instance, (ImageView) view.findViewById(R.id.empty_wallswitch_image), false);
            View emptyButton = view.findViewById(R.id.empty_wallswitch_button);
            if (canEdit) {
                TextView buttonText = (TextView) emptyButton;
                Casa casa = Casa.instance;
                buttonText.setTextColor(UiUtils.getColor(casa,
                        casa.mainUi.isSpecialVendor() ? R.color.highlightColorDark : R.color.highlightColor));
                buttonText.setOnClickListener(this);
                String footer = UiUtils.getString(Casa.instance, R.string.dolphin_footer_android);
                // One app variant shows only the footer; every other variant puts the empty-list
                // info text before it.
                String text = Casa.instance.appMode.key != VariantConfig.Variant.Hafele
                        ? UiUtils.getString(Casa.instance, R.string.switches_emptyInfo) + "\n\n\n" + footer : footer;
                ((TextView) view.findViewById(R.id.empty_wallswitch_text)).setText(text);
            } else {
                emptyButton.setVisibility(View.GONE);
            }
        }
        startRefreshTimer();
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.debug(this + " onCreateView");
        this.needsRefresh = false;
        // The network goes into the shared field before the switch list is read. From here on the
        // list stays fixed, and changes lead to dismissal rather than a rebuilt list.
        app.core.model.Unit network2 = Casa.instance.domain.currentNetwork;
        network = network2;
        if (network2 != null) {
            this.switches = network2.getSwitchUnits(true);
        }
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        List<Unit> list = this.switches;
        // A null or empty list selects the empty layout.
        scrollView.addView(layoutInflater.inflate(list != null && !list.isEmpty() ? R.layout.switch_list_page
                : R.layout.empty_wallswitch, viewGroup, false));
        scrollView.setFillViewport(true);
        return scrollView;
    }

    @Override
    public void onClick(View view) {
        Log2.debug(this + "onClick " + view);
        // Every click clears suppressReload, so a config click holds off dismissal only until the
        // next click.
        this.suppressReload = false;
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
        } else {
            if (view.getTag() == "config") {
                // Set before identifyInput so that network events arriving during identification
                // do not dismiss the page.
                this.suppressReload = true;
                app.core.model.Unit network2 = network;
                if (network2 != null && network2.gatewayLink.runner != null) {
                    Log2.debug(this + " findInput");
                    network.gatewayLink.runner.identifyInput(new FindInputCallback(this));
                    Casa.instance.mainUi.getIdentifyPrompt().show(UiUtils.getString(Casa.instance, R.string.switches_identifyMessage));
                    // hide the prompt after 10 seconds
                    Casa.instance.mainUi.getIdentifyPrompt().setTimeout(10000, new IdentifyTimeoutCallback(this));
                    return;
                }
                return;
            }
            // The add button and the empty-state button both fall through to the admin access
            // request below. Unit rows request manager access with their view, and any other view
            // goes to the superclass onClick.
            if (view.getId() != R.id.add_dolphin) {
                if (view.getId() != R.id.empty_wallswitch_button) {
                    if (view.getTag() instanceof Unit) {
                        app.core.model.Unit network3 = network;
                        if (network3 != null) {
                            network3.requestAccess(Role.RoleManager, new RoleManagerCallback(this, view));
                            return;
                        }
                        return;
                    }
                    super.onClick(view);
                    return;
                }
            }
            app.core.model.Unit network4 = network;
            if (network4 != null) {
                network4.requestAccess(Role.RoleAdmin, new RoleAdminCallback(this, false));
            }
        }
    }

    @Override
    public void showHelp() {
        HelpDialogFragment2 create = HelpDialogFragment2.create(Casa.instance, parentPage);
        app.core.model.Unit network2 = network;
        // Identify help rows appear only when the search button can be shown, and the delete hint
        // only when rows exist.
        if (network2 != null && network2.gatewayLink.runner != null) {
            create.addIconRow(R.drawable.icon_search, R.string.help_switches_identify, UiUtils.highlightFilter);
            create.addIconRow(R.drawable.icon_search, R.string.help_switches_identify2, UiUtils.highlightFilter);
        }
        create.addIconRow(R.drawable.icon_battery_full, R.string.help_switches_battery, UiUtils.highlightFilter);
        List<Unit> list = this.switches;
        if (list != null && !list.isEmpty()) {
            create.addIconRow(R.drawable.icon_hold, R.string.help_switches_delete_android, UiUtils.highlightFilter);
        }
        create.showHelp(Casa.instance.getSupportFragmentManager(), "SwitchListPage");
    }

    @Override
    public void onNetworkStatusChanged(app.core.model.Unit network2) {
        // Same rule as onNetworkChanged: only the current network counts, and only after the list
        // exists.
        if (isAdded() && this.switches != null && network2 == Casa.instance.domain.currentNetwork) {
            dismiss();
        }
    }

    @Override
    public void onDeviceRemoved(Device device) {
        Log2.debug(this + "deviceLost " + device);
        // Only a device whose unit is in the snapshot causes a dismissal; devices of other units
        // are ignored.
        if (isAdded() && this.switches != null && device != null && device.getUnit() != null && this.switches.contains(device.getUnit())) {
            dismiss();
        }
    }

    @Override
    public void onUnitAdded(Unit unit) {
        // A new switch missing from the snapshot dismisses the page; non-switches and units
        // already listed are ignored.
        if (isAdded() && this.switches != null && unit.isSwitch() && !this.switches.contains(unit)) {
            dismiss();
        }
    }

    @Override
    public void onFixtureChanged(Fixture fixture) {
        // A unit added while its fixture was loading is known as a switch only now.
        if (network != null) {
            // onUnitAdded filters out units already listed and non-switches, so only new switches
            // trigger a dismissal.
            for (Unit unit : network.getUnits()) {
                onUnitAdded(unit);
            }
        }
    }

    @Override
    public void onUnitChanged(Unit unit) {
        // Any unit change is treated as a state change, so it only rebinds that unit's row.
        onUnitStateChanged(unit);
    }

    @Override
    public void dismiss() {
        // Blocks every dismissal path in this class while an input identification is pending.
        if (this.suppressReload) {
            return;
        }
        super.dismiss();
    }

    @Override
    public void onDeviceAdded(Device device) {
        Log2.debug(this + "deviceFound " + device);
        if (isAdded() && this.switches != null && device != null && device.getUnit() != null && this.switches.contains(device.getUnit())) {
            dismiss();
        }
    }

    @Override
    public void onUnitStateChanged(Unit unit) {
        if (isAdded()) {
            List<Unit> list = this.switches;
            if (list != null && list.contains(unit)) {
                View view = getView();
                if (view == null) {
                    return;
                }
                // Rows are found by their Unit tag; a listed unit without a row is skipped.
                View switchView = ((LinearLayout) view.findViewById(R.id.switch_container)).findViewWithTag(unit);
                if (switchView != null) {
                    bindSwitchView(switchView);
                }
            }
        }
    }

    @Override
    public void onUnitRemoved(Unit unit) {
        if (isAdded()) {
            List<Unit> list = this.switches;
            if (list != null && list.contains(unit)) {
                dismiss();
            }
        }
    }
}
