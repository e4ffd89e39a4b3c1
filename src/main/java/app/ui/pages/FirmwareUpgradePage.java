/*
 * Drives a network-wide firmware upgrade as a step machine: upgradeStep picks what run() does on
 * each call, and waitTicks is a shared countdown that holds a step back for a number of calls. The
 * start button waits for network access through the cloud connector, and startRefresh and
 * refreshNextFixture reload init data and each queued fixture before the step becomes
 * UpgradeStepUpdateFirmware. Next, updateFirmware watches active units other than battery switches
 * until all are current. After that, promptPowerOnSwitches and advanceUpgrade update battery
 * switches and sensors one at a time over Bluetooth, and startConfigRefresh pushes a protocol
 * version before the page closes itself. Progress from the running FirmwareUpdateProcess arrives
 * in onUpdateProgress, and cancel, onStop and failure tear down the timer and any running update.
 */
package app.ui.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.device.Device;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.bluetooth.device.NetworkListener;
import app.bluetooth.device.UpdateState;
import app.model.FixtureType;
import app.model.FirmwareGrade;
import app.model.Fixture;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpgradePage extends BaseFragment implements NetworkListener, Runnable {
    public static final int NONE = 0;
    /**
     * Wait, in run() calls, after a switch update ends and before the page closes in the
     * configuration step.
     */
    private static final int SEED_DELAY = 3;
    /**
     * Longer wait, in run() calls, after an update reports its verifying stage.
     */
    private static final int SETTLE_DELAY = 10;
    /**
     * Fixtures queued by addFixture and reloaded one by one by refreshNextFixture at position
     * fixtureIndex.
     */
    public List<Fixture> fixtures;
    public DialogFragment alertDialog;
    /**
     * Last status computed by updateFirmware; its dialogs and actions run only when a newly
     * computed status differs from this one.
     */
    public FirmwareUpgradeStatus firmwareStatus;
    public int fixtureIndex;
    public app.core.model.Unit network;
    /**
     * Load attempts counted by refreshNextFixture; once a call finds it above 3, the refresh is
     * reported as failed.
     */
    public int refreshAttempts;
    public TextView statusText;
    public Timer timer;
    public TimerTask timerTask;
    public TextView updateButton;
    public FirmwareUpdateProcess updateTask;
    /**
     * Chooses the work run() does; run() matches its ordinal against case numbers, so the enum
     * order must stay as declared.
     */
    public UpgradeStep upgradeStep;
    public ProgressBar upgradeView;
    /**
     * Battery switches and sensors still awaiting an update; findUpgradeController drops units
     * that already reach the domain firmware version.
     */
    public List<Unit> switches;
    /**
     * Shared countdown: while it is positive, updateFirmware and advanceUpgrade only decrement it
     * and return.
     */
    public int waitTicks;

    public enum FirmwareUpgradeStatus {
        FirmwareUpgradeStatusNone,
        FirmwareUpgradeStatusWaiting,
        FirmwareUpgradeStatusUpdating,
        FirmwareUpgradeStatusSeeding,
        FirmwareUpgradeStatusSeedingSomeOff,
        FirmwareUpgradeStatusComplete
    }

    /**
     * Only ordinals 3, 4 and 5 make run() act; the other steps leave it idle.
     */
    public enum UpgradeStep {
        UpgradeStepNone,
        UpgradeStepRefreshInit,
        UpgradeStepRefreshFixtures,
        UpgradeStepUpdateFirmware,
        UpgradeStepUpdateSwitches,
        UpgradeStepRefreshConfiguration
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        return inflater.inflate(R.layout.network_upgrade_page, container, false);
    }

    @Override
    public void onPopupLayoutChanged() {
        View view = getView();
        if (view != null) {
            UiUtils.hideKeyboard(view, Casa.instance, null);
            this.statusText = (TextView) view.findViewById(R.id.upgrade_status);
            // The status text and spinner start fully transparent until the upgrade flow uses
            // them.
            this.statusText.setAlpha(0.0f);
            this.updateButton = (TextView) view.findViewById(R.id.upgrade_start);
            // This page handles both the start and release-notes clicks in onClick.
            this.updateButton.setOnClickListener(this);
            ((TextView) view.findViewById(R.id.upgrade_release_notes)).setOnClickListener(this);
            this.upgradeView = (ProgressBar) view.findViewById(R.id.upgrade_activity);
            this.upgradeView.setAlpha(0.0f);
        }
    }

    /**
     * Turns an update stage into status text, prefixed by the unit name on its own line, e.g.
     * "Lamp 2\n" followed by the downloading text.
     */
    @Override
    public void onUpdateProgress(final UpdateState stage, final float progress) {
        String message = "";
        // Always None: the end stages reset firmwareStatus to it, so the next updateFirmware pass
        // sees a change and evaluates its dialogs and actions again.
        final FirmwareUpgradeStatus nextStatus = FirmwareUpgradeStatus.FirmwareUpgradeStatusNone;
        FirmwareUpdateProcess task = this.updateTask;
        BtDevice device = task != null ? task.device : null;
        Unit unit = device != null ? device.unit : null;
        final String name = unit != null ? unit.name() : "";
        // cases are the ordinals of the update stages
        switch (stage.ordinal()) {
            case 0:
                message = UiUtils.getString(Casa.instance, R.string.update_stateDownloading);
                break;
            case 1:
            case 2:
                message = UiUtils.getString(Casa.instance, R.string.update_stateConnecting);
                break;
            case 3:
                FirmwareUpdateProcess task2 = this.updateTask;
                if (task2 != null && task2.firmwareImage != null) {
                    // Progress is a fraction: 0.456 becomes round(45.6) = 46, shown as the
                    // uploading text plus " (46 %)". Without a firmware image the message stays
                    // empty and the text is cleared.
                    message = String.format(Locale.US, "%s (%d %%)", UiUtils.formatString(Casa.instance, R.string.update_stateUploading, this.updateTask.firmwareImage.describe(Casa.instance)), Integer.valueOf(Math.round(progress * 100.0f)));
                }
                break;
            case 4:
                message = UiUtils.formatString(Casa.instance, R.string.update_stateUploadingVendorFw, Integer.valueOf(Math.round(100.0f * progress)));
                break;
            // Verifying releases the task so advanceUpgrade can start the next unit after
            // SETTLE_DELAY calls; the text is set here without the name prefix.
            case 7:
                message = UiUtils.getString(Casa.instance, R.string.update_stateVerifying);
                this.updateTask = null;
                this.firmwareStatus = nextStatus;
                this.waitTicks = SETTLE_DELAY;
                this.statusText.setText(message);
                return;
            // This stage also releases the task, with the shorter SEED_DELAY wait; its message
            // stays empty, so the status text is cleared.
            case 6:
                this.updateTask = null;
                this.firmwareStatus = nextStatus;
                this.waitTicks = SEED_DELAY;
                break;
        }
        // Stages without a case also leave the message empty and clear the status text.
        if (!message.isEmpty()) {
            message = String.format(Locale.US, "%s\n%s", name, message);
        }
        this.statusText.setText(message);
    }

    @Override
    public void onClick(View view) {
        // The "cancel" tag belongs to the left action-bar button set in updateNavigation;
        // cancelling stops the timer and any running update before the page closes.
        if (view.getTag() == "cancel") {
            cancelTasks();
            FirmwareUpdateProcess task = this.updateTask;
            if (task != null) {
                task.stop();
                this.updateTask = null;
            }
            UiUtils.closePage(Casa.instance, this.parentPage, this);
        } else if (view.getId() == R.id.upgrade_start) {
            // While switches are being updated the start button reads Skip, so a press abandons
            // the current switch update and goes straight to configuration refresh.
            if (this.upgradeStep == UpgradeStep.UpgradeStepUpdateSwitches) {
                FirmwareUpdateProcess task2 = this.updateTask;
                if (task2 != null) {
                    task2.stop();
                    this.updateTask = null;
                }
                startConfigRefresh();
                return;
            }
            // Otherwise the upgrade starts from ProfileRefreshCallback once the cloud connector
            // has network access.
            Casa.instance.cloudConnector.requireNetwork(new ProfileRefreshCallback(this));
        } else if (view.getId() == R.id.upgrade_release_notes) {
            BaseFragment parentFragment = this.parentPage;
            // Release notes open an AboutPage under the parent page, which is then pointed at the
            // domain firmware version.
            BaseFragment page = BaseFragment.create(AboutPage.class.getName(), parentFragment, null, null);
            UI.showPage(page, "AboutPage", true, true);
            ((AboutPage) page).firmwareIndex = Casa.instance.domain.firmwareVersion;
        }
    }

    /**
     * Leaving the page clears the busy flag and the window's keep-screen-on flag (128), and stops
     * any running update and the timer.
     */
    @Override
    public void onStop() {
        Casa.instance.mainUi.pageBusy = false;
        super.onStop();
        Casa.instance.getWindow().clearFlags(128);
        if (this.updateTask != null) {
            this.updateTask.stop();
            this.updateTask = null;
        }
        cancelTasks();
    }

    /**
     * Both the task and the timer are nulled after cancelling, so repeated calls do nothing.
     */
    public final void cancelTasks() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        Timer timer2 = this.timer;
        if (timer2 != null) {
            timer2.purge();
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Switch step: after the countdown it drops current units and moves to configuration refresh
     * when none remain. Otherwise it starts one batch update at a time, and while updateTask is
     * set it waits for onUpdateProgress to release the task.
     */
    public final void advanceUpgrade() {
        int i = this.waitTicks;
        if (i > 0) {
            this.waitTicks = i - 1;
            return;
        }
        Device next = findUpgradeController();
        if (this.switches.isEmpty()) {
            startConfigRefresh();
        } else if (this.updateTask == null) {
            if (next != null) {
                // The update uses the target device's own firmware grade, and this page receives
                // its progress as pendingConnection.
                FirmwareUpdateProcess task = new FirmwareUpdateProcess(next, null, next.getFirmwareGrade(), false, false);
                this.updateTask = task;
                task.pendingConnection = this;
                task.batchUpdate = true;
                task.start();
                return;
            }
            // No remaining unit has a Bluetooth device yet, so the text shows how many are left,
            // e.g. 3, and the start button becomes a visible Skip.
            this.statusText.setText(UiUtils.formatString(Casa.instance, R.string.network_upgrade_updatingSwitches, Integer.valueOf(this.switches.size())));
            this.updateButton.setText(R.string.btn_skip);
            this.updateButton.setAlpha(1.0f);
        }
    }

    /**
     * Returns to the idle step so run() stops acting, puts the controls back in their start state
     * and replaces any open dialog with an error alert.
     */
    public final void onUpgradeFailed() {
        Log2.debug(this + "failed");
        this.upgradeStep = UpgradeStep.UpgradeStepNone;
        cancelTasks();
        this.upgradeView.setAlpha(0.0f);
        this.updateButton.setText(R.string.btn_start);
        this.statusText.setAlpha(0.0f);
        this.updateButton.setAlpha(1.0f);
        UiUtils.dismissDialog(this.alertDialog);
        this.alertDialog = UiUtils.showDialog(Casa.instance, "upgradeError", R.string.network_upgrade_failed, R.string.btn_ok, null, -1, null);
    }

    /**
     * Walks a copy so units can be removed from switches during the loop. With domain version 40
     * and units at 40, at 38 with no Bluetooth device and at 38 with one, the first is removed and
     * the third is returned. Returns null if none qualifies.
     */
    public final Device findUpgradeController() {
        Device next = null;
        Iterator<Unit> i = new ArrayList<>(this.switches).iterator();
        while (i.hasNext()) {
            Unit unit = i.next();
            Device device = unit.getDevice();
            if (unit.firmware >= Casa.instance.domain.firmwareVersion) {
                this.switches.remove(unit);
            } else if (next == null && device.getBluetoothDevice() != null) {
                next = device;
            }
        }
        return next;
    }

    public final void startRefresh() {
        Log2.debug(this + "refreshInit");
        this.upgradeStep = UpgradeStep.UpgradeStepRefreshInit;
        Casa.instance.domain.loadInit(new RefreshInitCallback(this));
    }

    /**
     * Requests the fixture at fixtureIndex; advancing the index and retrying are left to
     * FixtureRefreshCallback. When every fixture is past, it switches to the firmware step that
     * run() handles next.
     */
    public final void refreshNextFixture() {
        if (this.fixtureIndex < this.fixtures.size()) {
            int i = this.refreshAttempts;
            this.refreshAttempts = i + 1;
            // The check reads the count before the increment, so calls made with 0 to 3 earlier
            // attempts load. A call made with 4 or more posts the failure action on the UI thread.
            if (i > 3) {
                Casa.instance.runOnUiThread(new RefreshFailedAction(this));
                return;
            }
            Fixture f = this.fixtures.get(this.fixtureIndex);
            Log2.debug(this + "refreshNextFixture " + this.fixtureIndex + " fixture=" + f);
            Domain domain = Casa.instance.domain;
            FixtureRefreshCallback callback = new FixtureRefreshCallback(this);
            // A null fixture starts no load, so no callback follows for it.
            if (f != null) {
                domain.loadFixtureFromServer(f, callback);
            }
            return;
        }
        this.upgradeStep = UpgradeStep.UpgradeStepUpdateFirmware;
    }

    /**
     * Final step: hides the button, shows the refreshing text, and always bumps the network
     * generation after adjusting the protocol version.
     */
    public final void startConfigRefresh() {
        this.updateButton.setAlpha(0.0f);
        this.statusText.setText(R.string.network_upgrade_refreshingConfig);
        this.upgradeStep = UpgradeStep.UpgradeStepRefreshConfiguration;
        // With 3 set, run() reads 3, 2 and 1 on successive calls and closes the page on the fourth
        // call, when it reads 0.
        this.waitTicks = SEED_DELAY;
        // The regular firmware grade gets protocol version 5 and every other grade 11; observers
        // are notified only when the value changes.
        int exportSpeed = this.network.grade == FirmwareGrade.FirmwareGradeRegular ? 5 : 11;
        if (this.network.protocolVersion != exportSpeed) {
            this.network.protocolVersion = exportSpeed;
            this.network.notifyChanged();
        }
        this.network.bumpGeneration();
    }

    /**
     * Gathers active battery switches and sensors for the Bluetooth step. The step is set to idle,
     * so run() does nothing while the dialog is open.
     */
    public final void promptPowerOnSwitches() {
        Log2.debug(this + "updateSwitches");
        this.upgradeStep = UpgradeStep.UpgradeStepNone;
        this.switches.clear();
        Iterator<Unit> i = this.network.getUnitsByType(FixtureType.FixtureTypeBatterySwitch).iterator();
        while (i.hasNext()) {
            Unit unit = i.next();
            if (unit.isActive()) {
                this.switches.add(unit);
            }
        }
        Iterator<Unit> i2 = this.network.getUnitsByType(FixtureType.FixtureTypeBatterySensor).iterator();
        while (i2.hasNext()) {
            Unit unit2 = i2.next();
            if (unit2.isActive()) {
                this.switches.add(unit2);
            }
        }
        // Called for its pruning only: units already at the latest version are removed and the
        // returned device is ignored.
        findUpgradeController();
        if (this.switches.isEmpty()) {
            // With nothing left to update, no dialog is shown and configuration refresh starts at
            // once.
            startConfigRefresh();
            return;
        }
        UiUtils.dismissDialog(this.alertDialog);
        this.alertDialog = UiUtils.showDialog(Casa.instance, "UpdateSwitchesAlert", R.string.network_upgrade_powerOnSwitches, R.string.btn_ok, new SwitchesAlertListener(this), -1, null);
    }

    /**
     * Firmware step: after the countdown, it counts the active units other than battery switches
     * and derives a status. It acts only when that status changes.
     */
    private void updateFirmware() {
        FirmwareUpgradeStatus nextStatus;
        int openFW = this.waitTicks;
        if (openFW > 0) {
            this.waitTicks = openFW - 1;
            return;
        }
        int latestFirmware = Casa.instance.domain.firmwareVersion;
        int closedFW = 0;
        int uutOffline = 0;
        int openCount = 0;
        int closedCount = 0;
        Iterator<Unit> i = this.network.getUnits().iterator();
        while (i.hasNext()) {
            Unit unit = i.next();
            // closedCount counts every such unit, openCount those at the latest version,
            // uutOffline the offline ones and closedFW the reachable ones whose update state is
            // nonzero.
            if (unit.isActive() && !unit.fixtureType.isBatterySwitch()) {
                closedCount++;
                if (unit.firmware >= latestFirmware) {
                    openCount++;
                }
                if (!unit.online) {
                    uutOffline++;
                }
                Device device = unit.getDevice();
                if (device.isReachable() && device.getUpdateState() != 0) {
                    closedFW++;
                }
            }
        }
        // With 4 units counted: all 4 current gives Complete. With 1 current and none offline it
        // gives Seeding, or SeedingSomeOff if any are offline. With none current or updating, 4
        // offline gives Waiting and 2 offline gives Updating.
        if (closedCount == 0 || openCount == closedCount) {
            nextStatus = FirmwareUpgradeStatus.FirmwareUpgradeStatusComplete;
        } else if (closedFW > 0 || openCount > 0) {
            if (uutOffline > 0) {
                nextStatus = FirmwareUpgradeStatus.FirmwareUpgradeStatusSeedingSomeOff;
            } else {
                nextStatus = FirmwareUpgradeStatus.FirmwareUpgradeStatusSeeding;
            }
        } else if (uutOffline == closedCount) {
            nextStatus = FirmwareUpgradeStatus.FirmwareUpgradeStatusWaiting;
        } else {
            nextStatus = FirmwareUpgradeStatus.FirmwareUpgradeStatusUpdating;
        }
        // Because it acts only on a change, each dialog or update start happens once per
        // transition; any open dialog is dismissed first.
        if (nextStatus != this.firmwareStatus) {
            this.firmwareStatus = nextStatus;
            Log2.debug(this + "updateFirmware status " + this.firmwareStatus);
            UiUtils.dismissDialog(this.alertDialog);
            this.alertDialog = null;
            switch (nextStatus) {
                case FirmwareUpgradeStatusWaiting:
                    this.statusText.setText(R.string.network_upgrade_waitingForDevices);
                    this.alertDialog = UiUtils.showDialog(Casa.instance, "UpgradePower", R.string.network_upgrade_powerOnSomeDevice, R.string.btn_ok, null, -1, null);
                    return;
                case FirmwareUpgradeStatusUpdating:
                    this.statusText.setText("");
                    // Updates the first device the gateway link reports as connected; with none
                    // connected, it shows the same waiting text and power-on alert as Waiting.
                    List<Device> list = this.network.gatewayLink.getConnectedDevices();
                    if (list == null || list.isEmpty()) {
                        this.statusText.setText(R.string.network_upgrade_waitingForDevices);
                        this.alertDialog = UiUtils.showDialog(Casa.instance, "UpgradePower", R.string.network_upgrade_powerOnSomeDevice, R.string.btn_ok, null, -1, null);
                        return;
                    }
                    Device device = list.get(0);
                    Log2.debug(this + "updateFirmware " + device);
                    FirmwareUpdatePage.startUpdate(Casa.instance, device, new DeviceUpdateCallback(this, device));
                    return;
                case FirmwareUpgradeStatusSeeding:
                case FirmwareUpgradeStatusSeedingSomeOff:
                    this.alertDialog = UiUtils.showDialog(Casa.instance, "UpgradeSeeding", nextStatus == FirmwareUpgradeStatus.FirmwareUpgradeStatusSeedingSomeOff ? R.string.network_upgrade_powerOnAllDevices : R.string.network_upgrade_firmwareSeeding, R.string.btn_ok, new SeedingAlertListener(this), -1, null);
                    return;
                case FirmwareUpgradeStatusComplete:
                    // Every counted unit is current, so the flow moves on to the battery switches
                    // and sensors.
                    promptPowerOnSwitches();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Ordinals 3, 4 and 5 are UpgradeStepUpdateFirmware, UpgradeStepUpdateSwitches and
     * UpgradeStepRefreshConfiguration.
     */
    @Override
    public void run() {
        switch (this.upgradeStep.ordinal()) {
            case 3:
                updateFirmware();
                return;
            case 4:
                advanceUpgrade();
                return;
            case 5:
                // The count is decremented even at 0, and the page closes once the value read is 0
                // or below.
                int i = this.waitTicks;
                this.waitTicks = i - 1;
                if (i <= 0) {
                    Log2.debug(this + "complete");
                    cancelTasks();
                    this.upgradeView.setAlpha(0.0f);
                    UiUtils.closePage(Casa.instance, this.parentPage, this);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        if (!super.updateNavigation(animated)) {
            return false;
        }
        ActionBarHost actionBarController = getActionBarController();
        if (actionBarController != null) {
            app.core.model.Unit network2 = this.network;
            actionBarController.setTitle(network2 != null ? network2.name : "");
            actionBarController.resetViews(false, this);
            // The "cancel" tag given here is the one onClick checks; the title is empty when there
            // is no network.
            actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
        }
        return true;
    }

    /**
     * Queues a fixture for refreshNextFixture, skipping null, fixtures equal to one already queued
     * and ids of 65536 or more.
     */
    public final void addFixture(Fixture fixture) {
        if (fixture != null && fixture.id < 65536 && !this.fixtures.contains(fixture)) {
            this.fixtures.add(fixture);
        }
    }
}
