/*
 * Builds a scroll view whose vertical list is filled by DeviceFoundFragment.updateDeviceViews from
 * the connector's visible devices. Once the popup layout is ready, the page registers with the
 * event dispatcher, reloads and starts a one-second timer that posts the page itself to the UI
 * thread, so run reloads the list. Device added and removed events also reload. onStop ends the
 * timer and any blinking. Taps reach onClick, which tells them apart by tag, menu item id or
 * device cell. Pairing requests queue in pendingPairs, so only one asks the user at a time.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.Compatibility;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.bluetooth.device.ResultCallback;
import app.device.Device;
import app.model.Fixture;
import app.model.Role;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The nearby devices page: every device the Bluetooth scan sees, refreshed each second. A tap on a
 * device pairs it to the page's network (or picks it for the pairing page that opened this one),
 * or makes a paired lamp blink; a long press offers its details, a firmware update and an
 * administrative unpair.
 */
public class DevicePage extends BaseFragment implements Runnable, View.OnLongClickListener {
    /**
     * Network new devices are paired to. Null lets the user pick a network for each device.
     */
    public app.core.model.Unit pairingNetwork;
    /**
     * Set when the pairing page opened this page to pick the device it pairs next.
     */
    public PairingPage pairingPage;
    /**
     * The devices shown; reload rebuilds this list from the connector's devices that are not
     * hidden.
     */
    public final List<Device> devices = new ArrayList<>();
    /**
     * Pairings run one at a time; the head of the list is the one running.
     */
    public final List<PairRequest> pendingPairs = new ArrayList<>();
    /**
     * The vertical list inside the scroll view. It is null until createChildView has run, and
     * reload does nothing while it is null.
     */
    public ViewGroup deviceList;
    /**
     * Cell the context menu was opened on.
     */
    public DeviceCell selectedItem;
    /**
     * The open long-press menu, or null; dismissContextMenu and onDestroyOptionsMenu clear it.
     */
    public ActionMenuDialog contextMenu;
    /**
     * Blinker of the lamp tapped last; startBlinking stops the previous one, and onStop stops this
     * one.
     */
    public LampBlinker blinker;
    /**
     * True while a cloud check runs, so repeated taps on the check button start no second check.
     */
    public boolean checking;
    /**
     * The timer and task exist together between startRefresh and stopRefresh; a non-null timer
     * means refreshing is on.
     */
    public Timer refreshTimer;
    public TimerTask refreshTask;

    /**
     * A non-null pairingPage makes a tap hand the device back to that page, whatever network is
     * set.
     */
    public void setPairing(app.core.model.Unit network, PairingPage pairingPage) {
        this.pairingNetwork = network;
        this.pairingPage = pairingPage;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        LinearLayout list = new LinearLayout(Casa.instance);
        list.setOrientation(LinearLayout.VERTICAL);
        // The list fills the width and wraps its content, so the scroll view scrolls once the rows
        // outgrow it.
        scrollView.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        deviceList = list;
        return scrollView;
    }

    @Override
    public boolean updateNavigation(boolean refresh) {
        if (!super.updateNavigation(refresh)) {
            return false;
        }
        ActionBarHost bar = getActionBarController();
        if (bar != null) {
            bar.resetViews(false, this);
            bar.setTitle(pairingNetwork != null ? pairingNetwork.name : UiUtils.getString(Casa.instance, R.string.lamps_nearbyLamps));
            bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
        }
        updateCheckButton();
        return true;
    }

    /**
     * The right button reloads the fixture data of the devices from the cloud. It is enabled again
     * once a check has ended.
     */
    public void updateCheckButton() {
        // Clearing checking here is what lets onClick start another check; this runs on every
        // navigation update and also reloads the list.
        checking = false;
        ActionBarHost bar = getActionBarController();
        if (bar != null) {
            // The button has no text, only the sync icon, and its tag, check, routes taps to
            // onClick.
            bar.setRightText("", "check", UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, true);
        }
        reload();
    }

    @Override
    public void onPopupLayoutChanged() {
        // Before createChildView there is no list to fill, so nothing is registered or started.
        if (deviceList == null) {
            return;
        }
        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if (dispatcher != null) {
            dispatcher.register(this, null, -1L);
        }
        reload();
        // startRefresh does nothing while a timer exists, so repeated layout changes start only
        // one timer.
        startRefresh();
    }

    /**
     * Reads the devices of the scan again. While a pairing runs, the rows stay as they are, so a
     * name typed for the new unit is kept.
     */
    public final void reload() {
        if (deviceList == null || !pendingPairs.isEmpty()) {
            return;
        }
        // The list is rebuilt from scratch each time, so devices that left the scan disappear.
        devices.clear();
        BluetoothConnector connector = Casa.instance.bluetoothConnector;
        if (connector != null) {
            for (BtDevice device : connector.getDevices()) {
                if (!device.isHidden()) {
                    devices.add(device);
                }
            }
        }
        // The divider must be child 0, because updateDeviceViews puts row i at child i + 1.
        if (deviceList.getChildCount() == 0) {
            deviceList.addView(UiUtils.createDivider(Casa.instance));
        }
        // The page is passed as both click and long-click listener, so taps reach onClick and long
        // presses reach onLongClick.
        DeviceFoundFragment.updateDeviceViews(Casa.instance, deviceList, devices, deviceList, this, this);
    }

    public final void startRefresh() {
        // A second call while refreshing keeps the existing timer.
        if (refreshTimer != null) {
            return;
        }
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Views can only be touched on the UI thread, so the timer task posts the page
                // there, where run reloads the list.
                Casa.instance.runOnUiThread(DevicePage.this);
            }
        };
        // The first reload comes one second after the start, then one every second.
        refreshTimer.schedule(refreshTask, 1000L, 1000L);
    }

    public final void stopRefresh() {
        // The task is cancelled and the timer purged and cancelled, so no queued reload stays
        // behind; nulling the timer lets startRefresh create a new one.
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (refreshTimer != null) {
            refreshTimer.purge();
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void run() {
        reload();
    }

    @Override
    public void onStop() {
        super.onStop();
        // No reload runs after this until startRefresh is called again.
        stopRefresh();
        if (blinker != null) {
            blinker.stopBlinking();
            blinker = null;
        }
        Casa.instance.domain.removeListener(this);
    }

    @Override
    public void onDeviceAdded(Device device) {
        reload();
    }

    @Override
    public void onDeviceRemoved(Device device) {
        reload();
    }

    /**
     * Collects a fixture and the profiles and appearances it links to, each once per pass, and
     * loads them from the cloud again.
     */
    public final void addWithLinked(Fixture fixture, ArrayList<Fixture> loaded, long time) {
        // The loaded list stops repeats and cycles: a fixture reached twice through profiles and
        // appearances is loaded only once per pass.
        if (fixture == null || loaded.contains(fixture)) {
            return;
        }
        loaded.add(fixture);
        fixture.loadTime = time;
        Casa.instance.domain.loadFixtureFromServer(fixture, null);
        // A null returned by getFixture is caught by the check at the top.
        for (Integer id : fixture.profiles) {
            addWithLinked(Casa.instance.domain.getFixture(id), loaded, time);
        }
        for (Integer id : fixture.appearances) {
            addWithLinked(Casa.instance.domain.getFixture(id), loaded, time);
        }
    }

    /**
     * A device that can not join the network is refused with a message. One that needs newer
     * firmware first gets the update page.
     */
    public final boolean checkFirmwareCompatibility(Device device, app.core.model.Unit network, DeviceCell cell) {
        // Example: CompatibilityNeedsUpdate opens the update page anchored at the cell and returns
        // false, so the caller does not pair. Any value other than No or NeedsUpdate allows
        // pairing.
        Compatibility compatibility = device.getCompatibility(network);
        if (compatibility == Compatibility.CompatibilityNo) {
            UiUtils.showDialog(Casa.instance, "IncompatibleDevice", R.string.msg_deviceNotFitForEvolution, R.string.btn_ok, null, -1, null);
            return false;
        }
        if (compatibility == Compatibility.CompatibilityNeedsUpdate) {
            openFirmwareUpdate(device, cell.root);
            return false;
        }
        return true;
    }

    public final void openFirmwareUpdate(Device device, View anchor) {
        FirmwareUpdateProcess updateProcess = new FirmwareUpdateProcess(device, null, device.getFirmwareGrade(), false, false);
        // The page is created as a child of this page, anchored at the given view, with a 320 by
        // 480 frame.
        BaseFragment page = BaseFragment.create(FirmwareUpdatePage.class.getName(), this, anchor, BaseFragment.createRect(320, 480));
        UI.showPage(page, "UpdatePage", true, true);
        FirmwareUpdatePage updatePage = (FirmwareUpdatePage) page;
        // Once the page is shown, the process and the page are linked to each other in both
        // directions.
        updatePage.updateSession = updateProcess;
        updateProcess.pendingConnection = updatePage;
    }

    public final void dismissContextMenu() {
        if (contextMenu != null) {
            // Dismissing with state loss allowed avoids an exception when this runs after the
            // activity has saved its state.
            contextMenu.dismissAllowingStateLoss();
            contextMenu = null;
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        // The action menu calls this once an item was chosen or the menu closed.
        if (selectedItem != null) {
            // Removes the highlight that onLongClick set.
            selectedItem.root.setSelected(false);
        }
        contextMenu = null;
    }

    @Override
    public boolean onLongClick(View view) {
        // Views that are not device cells, or cells without a device, return false, so the long
        // press is not consumed.
        DeviceCell cell = DeviceCell.fromView(view);
        if (cell == null || cell.device == null) {
            return false;
        }
        selectedItem = cell;
        view.setSelected(true);
        ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
        menu.addItem(R.string.btn_more_info, this);
        // Update is offered only when the device needs it and unpair only for paired devices; more
        // info is always offered.
        if (cell.device.needsFirmwareUpdate()) {
            menu.addItem(R.string.btn_updateFirmware, this);
        }
        if (cell.device.isPaired()) {
            menu.addItem(R.string.btn_unpair, new AdminUnpairClickListener(this));
        }
        contextMenu = menu;
        menu.showMenu(this, "DeviceMenu", view);
        return true;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View view) {
        // The action bar buttons are told apart by the tag strings set in updateNavigation and
        // updateCheckButton.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
            return;
        }
        if (view.getTag() == "check") {
            // checking stays true until updateCheckButton runs again, so taps made during a check
            // are ignored.
            if (!checking) {
                checking = true;
                UiUtils.connectCloud(Casa.instance, new NetworkRefreshCallback(this), 0);
            }
            return;
        }
        // Menu items use their string id as view id.
        if (view.getId() == R.string.btn_more_info && selectedItem != null) {
            // Menu actions need the selectedItem from the long press; without it the tap falls
            // through to the cell lookup below.
            openDeviceInfo(selectedItem.device);
            return;
        }
        if (view.getId() == R.string.btn_updateFirmware && selectedItem != null) {
            openFirmwareUpdate(selectedItem.device, selectedItem.root);
            return;
        }
        DeviceCell cell = DeviceCell.fromView(view);
        if (cell == null || cell.device == null) {
            return;
        }
        final Device device = cell.device;
        if (pairingPage != null) {
            // The pairing page pairs the picked device next.
            pairingPage.preferredDevice = device;
            // The preferred device is set before this page closes and the pairing page refreshes
            // with it.
            UiUtils.closePage(Casa.instance, parentPage, this);
            pairingPage.refreshPage(false);
        } else if (device.getUnit() != null) {
            startBlinking(device);
        } else {
            final PairDeviceAction action = new PairDeviceAction(this, device, cell, pairingNetwork);
            if (pairingNetwork != null) {
                // With a fixed network, manager access is asked first and PairDeviceAction
                // receives the answer; without one, the action runs as if access were granted.
                pairingNetwork.requestAccess(Role.RoleManager, action);
            } else {
                action.onResult(true);
            }
        }
    }

    /**
     * The device's details; a device with a DALI gateway gets the DALI bus page.
     */
    public final void openDeviceInfo(Device device) {
        Unit unit = device.getUnit();
        if (unit != null && unit.getDaliGateway() != null) {
            BaseFragment created = BaseFragment.create(DaliDevicePage.class.getName(), this, null, null);
            UI.showPage(created, "DALIPage", true, true);
            DaliDevicePage daliPage = (DaliDevicePage) created;
            daliPage.unit = unit;
            daliPage.gateway = unit.getDaliGateway();
            daliPage.setDevice(device);
        } else {
            BaseFragment created = BaseFragment.create(ParameterListFragment.class.getName(), this, null, null);
            UI.showPage(created, "ParameterListPage", true, true);
            ((ParameterListFragment) created).setDevice(device);
        }
    }

    /**
     * The lamp blinks until the dialog that offers to rename it is closed.
     */
    public final void startBlinking(final Device device) {
        // Tapping a second lamp stops the first one, so only the latest lamp blinks.
        if (blinker != null) {
            blinker.stopBlinking();
        }
        final LampBlinker lampBlinker = new LampBlinker(Casa.instance, device);
        blinker = lampBlinker;
        lampBlinker.blinking = true;
        lampBlinker.blinkTimer = new Timer();
        lampBlinker.blinkTask = new TimerTask() {
            @Override
            public void run() {
                // The identify command is repeated, so the lamp keeps blinking while the dialog
                // is open.
                if (BluetoothConnector.isActive(device)) {
                    // A device that is not active is skipped on this tick, but the timer keeps
                    // running.
                    BluetoothConnector.sendIdentify(device, 1, null);
                }
            }
        };
        // There is no initial delay, so the first identify goes out at once, then one every two
        // seconds.
        lampBlinker.blinkTimer.schedule(lampBlinker.blinkTask, 0L, 2000L);
        lampBlinker.showRenameDialog();
    }

    /**
     * One device to pair, with the cell that shows it. startPairing asks the user first; the
     * answer goes to UnitNameListener.
     */
    public class PairRequest {
        public final Device device;
        public final DeviceCell item;
        public final app.core.model.Unit network;
        /**
         * False when access to the network was refused; startPairing then only ends the request.
         */
        public final boolean granted;

        public PairRequest(Device device, DeviceCell item, app.core.model.Unit network, boolean granted) {
            this.device = device;
            this.item = item;
            this.network = network;
            this.granted = granted;
        }

        public void startPairing() {
            // A refused request leaves the queue at once, which starts the next request.
            if (!granted) {
                dismiss();
                return;
            }
            // The cell animates from here until dismiss stops it.
            item.startAnimation();
            final UnitNameListener answer = new UnitNameListener(this);
            // Both buttons go to the same UnitNameListener, with true for OK and false for Cancel.
            UiUtils.showDialog(Casa.instance, "PairDevice", device.name(),
                    UiUtils.formatString(Casa.instance, R.string.pairing_add, network.name),
                    R.string.btn_ok, (dialog, which) -> answer.onResult(true),
                    R.string.btn_cancel, (dialog, which) -> answer.onResult(false));
        }

        /**
         * Joins the device to the network. The unit takes the name shown in the cell when it was
         * changed there.
         */
        public void pairWithBluetooth() {
            // The name is read before the asynchronous join, so edits made to the cell afterwards
            // are not used.
            final String name = item.lampLabel != null ? item.lampLabel.getText().toString() : null;
            BluetoothConnector.addToNetwork(device, network, null, true, new ResultCallback() {
                @Override
                public void onResult(final boolean ok) {
                    Casa.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Unit unit = device.getUnit();
                            if (ok) {
                                // The unit is renamed only for a non-empty label that differs from
                                // its current name, so an untouched cell sends no rename.
                                if (unit != null && name != null && !name.isEmpty() && !name.equals(unit.name())) {
                                    unit.setName(name);
                                }
                                PairingPage.createMismatchDialog(Casa.instance, device, network);
                            } else {
                                Toast.makeText(Casa.instance, R.string.pairing_failed, Toast.LENGTH_SHORT).show();
                            }
                            // On success or failure the request ends here, which moves the queue
                            // on.
                            dismiss();
                        }
                    });
                }
            });
        }

        /**
         * Ends this request and starts the next one in the queue.
         */
        public void dismiss() {
            item.stopAnimation();
            PairRequest next = null;
            // Removing this request and reading the next one happen under the list's lock;
            // startPairing and reload are called outside it.
            synchronized (pendingPairs) {
                pendingPairs.remove(this);
                if (!pendingPairs.isEmpty()) {
                    next = pendingPairs.get(0);
                }
            }
            if (next != null) {
                // The next request's animation and dialog start only now, so the pairing dialogs
                // appear one after another.
                next.startPairing();
            } else {
                // With the queue empty, the list is read again, since reload skips while pairings
                // are pending.
                reload();
            }
        }
    }
}
