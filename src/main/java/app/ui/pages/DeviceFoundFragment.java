/*
 * Shows the Bluetooth devices that were found, picks which network they can join, and joins them
 * one by one. The device list comes from the main UI's found-device set and is rebuilt into rows
 * by updateDeviceViews, both at layout time and on a one-second refresh timer. updateButtons works
 * out a common firmware grade and a target network, or marks that the user must choose one. A tap
 * on the action button sets busy, which freezes updateButtons while admin access is requested and
 * devices are added through addNextDevice. When every device is added, the page closes and opens
 * the network.
 */
package app.ui.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.Device;
import app.model.FirmwareGrade;
import app.core.model.Unit;
import app.model.Role;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceFoundFragment extends BaseFragment implements Runnable {
    public View inflatedView;
    public TextView actionText;
    public TextView manageText;
    public boolean needsNetworkChoice;
    public final ArrayList<Device> devices = new ArrayList<>();
    public BluetoothConnector connector;
    public FirmwareGrade commonSite;
    public Unit targetNetwork;
    public boolean busy;
    public static final int START_INDEX = 0;
    public int nextIndex;
    public final ArrayList<Device> pendingDevices = new ArrayList<>();
    public final ArrayList<Device> addedDevices = new ArrayList<>();
    public Timer refreshTimer;
    public TimerTask refreshTask;

    /**
     * Syncs the container's rows with items by rebinding existing DeviceCell rows in place,
     * building new rows where none fit, and removing extra rows. It returns true only if a row was
     * created or removed, not if rows were only rebound. Example: 2 items and 4 children (divider
     * plus 3 rows) rebind rows 1 and 2, then at i=2 remove child 3. The i-- retries i=2, where
     * child 3 no longer exists, so it returns true.
     */
    public static boolean updateDeviceViews(Casa casa, View view, List<Device> items, ViewGroup container, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        boolean changed = false;
        // The first child of the container is a divider, so the row for item i is child i + 1.
        for (int i = 0; i < Math.max(items.size(), container.getChildCount()); i++) {
            Device item = i < items.size() ? items.get(i) : null;
            View childView = i < container.getChildCount() - 1 ? container.getChildAt(i + 1) : null;
            if (item == null) {
                if (childView == null) return changed;
                container.removeView(childView);
                // Step back so the same index is checked again after the child list shrinks.
                i--;
            } else {
                DeviceCell deviceCell = DeviceCell.fromView(childView);
                if (deviceCell != null) {
                    deviceCell.bind(item, true);
                    continue;
                }
                LinearLayout linearLayout = new LinearLayout(casa);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // Full width (MATCH_PARENT) and wrap-content height.
                ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(-1, -2);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(marginLayoutParams));
                linearLayout.addView((ViewGroup) casa.getLayoutInflater().inflate(veldenia.ambi.R.layout.item, null));
                linearLayout.addView(UiUtils.createDivider(casa));
                linearLayout.setTag(new DeviceCell(casa, item, linearLayout));
                if (clickListener != null) {
                    linearLayout.setOnClickListener(clickListener);
                }
                if (longClickListener != null) {
                    linearLayout.setOnLongClickListener(longClickListener);
                }
                // A child that isn't a DeviceCell is swapped out at the same position so row order
                // keeps matching item order.
                if (childView != null) {
                    container.removeView(childView);
                    container.addView(linearLayout, i + 1);
                } else {
                    container.addView(linearLayout);
                }
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean updateNavigation(boolean z) {
        if (!super.updateNavigation(z)) {
            return false;
        }
        ActionBarHost actionBar = getActionBarController();
        if (actionBar != null) {
            // Singular title for exactly one device, otherwise a formatted count.
            actionBar.setTitle(devices.size() == 1 ? UiUtils.getString(Casa.instance, veldenia.ambi.R.string.found_infoOne) : UiUtils.formatString(Casa.instance, veldenia.ambi.R.string.found_infoMany, Integer.valueOf(devices.size())));
            actionBar.resetViews(false, this);
            actionBar.setLeftText(UiUtils.getString(Casa.instance, veldenia.ambi.R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, veldenia.ambi.R.drawable.icon_back), this, true);
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the timer before clearing the list so no refresh runs against an empty list.
        // Unregistering stops network events from calling updateButtons while stopped.
        stopRefresh();
        devices.clear();
        Casa.instance.domain.removeListener(this);
    }

    // Joins the pending devices one at a time; each join callback continues with the next one.
    public final void addNextDevice() {
        // End of the queue, or nothing left to add: clear pairing and busy so the buttons can
        // update again.
        if (nextIndex >= pendingDevices.size() || pendingDevices.isEmpty() || devices.isEmpty()) {
            connector.pairing = false;
            busy = false;

            // Reported only when the added count equals the whole device list, e.g. 3 of 3 but not
            // 2 of 3.
            if (!addedDevices.isEmpty() && devices.size() == addedDevices.size()) {
                PairingPage.onDevicesAdded(Casa.instance, addedDevices, targetNetwork.mode);
            }

            if (devices.isEmpty() || addedDevices.size() == devices.size()) {
                stopRefresh();
                Casa.instance.mainUi.resetDeviceFound();
                UiUtils.closePage(Casa.instance, parentPage, this);
                Unit network = targetNetwork;
                Casa.instance.mainUi.openNetwork(network, true);
                targetNetwork = null;
            } else {
                updateButtons(true);
                setButtonsEnabled(true);
                startRefresh();
                devices.clear();
            }
            return;
        }

        Device device = pendingDevices.get(nextIndex++);
        // A device already in the target network counts as added without pairing and moves
        // straight on to the next one.
        if (PairingPage.isAlreadyAdded(Casa.instance, device, targetNetwork)) {
            addedDevices.add(device);
            addNextDevice();
            return;
        }

        connector.pairing = true;
        int index = devices.indexOf(device);
        // Devices with no Bluetooth handle, a non-zero update state or no place in the list are
        // skipped and not counted as added. The final size check then keeps the page open.
        if (device.getBluetoothDevice() == null || device.getUpdateState() != 0 || index == -1) {
            addNextDevice();
            return;
        }

        View rootView = getView();
        ViewGroup viewGroup = rootView != null ? (ViewGroup) rootView.findViewById(veldenia.ambi.R.id.found_devices) : null;
        // Row index + 1 because of the leading divider. The animation only runs if that row really
        // shows this device.
        ViewGroup deviceLayout = viewGroup != null ? (ViewGroup) viewGroup.getChildAt(index + 1) : null;
        DeviceCell cell = DeviceCell.fromView(deviceLayout);
        if (cell != null && cell.device.equals(device)) {
            cell.startAnimation();
        }
        BluetoothConnector.addToNetwork(device, targetNetwork, null, true, new JoinCallback(this, cell, device));
    }

    public final void loadDevices() {
        devices.clear();
        // The list is refilled before the view check, so the data stays current even while the
        // page is hidden.
        devices.addAll(Casa.instance.mainUi.getFoundDevices());
        View rootView = getView();
        if (rootView == null || isRemoving() || !isResumed()) return;
        // An empty list closes the page but still goes on to sync the rows, which removes the old
        // ones.
        if (devices.isEmpty()) {
            Casa.instance.mainUi.resetDeviceFound();
            UiUtils.closePage(Casa.instance, parentPage, this);
        }
        ViewGroup deviceContainer = rootView.findViewById(veldenia.ambi.R.id.found_devices);
        // The leading divider is added once, so rows always sit at index + 1.
        if (deviceContainer.getChildCount() == 0) {
            deviceContainer.addView(UiUtils.createDivider(Casa.instance));
        }
        if (updateDeviceViews(Casa.instance, rootView, devices, deviceContainer, null, null)) {
            updateButtons(true);
        }
    }

    public final void updateButtons(boolean z) {
        // Returns while a join is in progress, so targetNetwork and needsNetworkChoice stay fixed
        // for it.
        if (getView() == null || isRemoving() || busy) return;
        if (z) {
            updateNavigation(false);
        }
        FirmwareGrade firmwareGrade = null;
        // The grade is kept only if all devices share it. Grades A, A, B give null, and an empty
        // list also gives null.
        for (Device device : devices) {
            if (firmwareGrade == null) {
                firmwareGrade = device.getFirmwareGrade();
            } else if (device.getFirmwareGrade() != firmwareGrade) {
                firmwareGrade = null;
                break;
            }
        }
        commonSite = firmwareGrade;
        String str;
        if (commonSite != null) {
            needsNetworkChoice = false;
            int networkCount = 0;
            Unit matchingNetwork = null;
            // Counts networks of the common grade and keeps the last one. It is used as the target
            // only when exactly one matches.
            for (Unit network : Casa.instance.domain.getNetworks()) {
                if (network.grade == commonSite) {
                    networkCount++;
                    matchingNetwork = network;
                }
            }
            targetNetwork = networkCount == 1 ? matchingNetwork : null;
            // No matching network leaves targetNetwork null, so the action button creates a new
            // network.
            if (networkCount == 0) {
                str = devices.size() > 1 ? UiUtils.getString(Casa.instance, veldenia.ambi.R.string.found_addManyToNewNetwork) : UiUtils.getString(Casa.instance, veldenia.ambi.R.string.found_addOneToNewNetwork);
            } else if (networkCount == 1) {
                str = devices.size() > 1 ? UiUtils.formatString(Casa.instance, veldenia.ambi.R.string.found_addManyToNetwork, targetNetwork.name) : UiUtils.formatString(Casa.instance, veldenia.ambi.R.string.found_addOneToNetwork, targetNetwork.name);
            } else {
                Unit currentNetwork = Casa.instance.domain.currentNetwork;
                // With several matches, the current network is used only if it is an admin,
                // non-demo network of the same grade. Otherwise the user must pick one.
                if (currentNetwork == null || !currentNetwork.isAdmin() || currentNetwork.grade != commonSite || currentNetwork.isDemo()) {
                    needsNetworkChoice = true;
                    str = devices.size() > 1 ? UiUtils.getString(Casa.instance, veldenia.ambi.R.string.found_addManyToSomeNetwork) : UiUtils.getString(Casa.instance, veldenia.ambi.R.string.found_addOneToSomeNetwork);
                } else {
                    targetNetwork = currentNetwork;
                    str = devices.size() > 1 ? UiUtils.formatString(Casa.instance, veldenia.ambi.R.string.found_addManyToNetwork, targetNetwork.name) : UiUtils.formatString(Casa.instance, veldenia.ambi.R.string.found_addOneToNetwork, targetNetwork.name);
                }
            }
        } else {
            needsNetworkChoice = true;
            targetNetwork = null;
            str = UiUtils.getString(Casa.instance, veldenia.ambi.R.string.found_addManyToSomeNetwork);
        }
        actionText.setText(str);
        manageText.setText(veldenia.ambi.R.string.found_manageIndividually);
    }

    @Override
    public void onPopupLayoutChanged() {
        View rootView = getView();
        if (rootView == null) return;

        actionText = rootView.findViewById(veldenia.ambi.R.id.found_device_button);
        actionText.setTextColor(UiUtils.highlightColor);
        manageText = rootView.findViewById(veldenia.ambi.R.id.found_device_manage);
        manageText.setTextColor(UiUtils.highlightColor);

        ((LinearLayout) rootView.findViewById(veldenia.ambi.R.id.found_device_button_view)).setOnClickListener(this);
        ((LinearLayout) rootView.findViewById(veldenia.ambi.R.id.found_device_manage_view)).setOnClickListener(this);

        devices.clear();
        devices.addAll(Casa.instance.mainUi.getFoundDevices());

        // Registers for network events, which reach onNetworkUpdated and onNetworkChanged.
        EventDispatcher eventDispatcher = Casa.instance.domain.eventDispatcher;
        if (eventDispatcher != null) {
            eventDispatcher.register(this, null, -1L);
        }
        startRefresh();
        // false skips the navigation update here.
        updateButtons(false);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The saved state bundle is passed on as null.
        super.onCreate(null);
        connector = Casa.instance.bluetoothConnector;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");

        // The view is reused unless it is still attached to a parent, since an attached view can't
        // be returned again.
        if (inflatedView == null || inflatedView.getParent() != null) {
            inflatedView = inflater.inflate(veldenia.ambi.R.layout.device_found, container, false);
        }
        return inflatedView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        inflatedView = null;
    }

    @Override
    public void onClick(View view) {
        // The "back" tag is the one given to the left action bar button in updateNavigation.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPage, this);
        } else if (view.getTag() instanceof Unit) {
            UiUtils.closePage(Casa.instance, parentPage, this);
            joinNetwork((Unit) view.getTag());
        } else if (actionText != null && actionText.isEnabled()) {
            if (view.getId() == veldenia.ambi.R.id.found_device_button_view) {
                // busy freezes updateButtons so the chosen network is not changed while the flow
                // runs.
                busy = true;
                if (needsNetworkChoice) {
                    PickNetworkCallback callback = new PickNetworkCallback(this);
                    BaseFragment page = BaseFragment.create(NetworkListPage.class.getName(), parentPage, null, null);
                    UI.showPage(page, "showNetworks", true, true);
                    NetworkListPage networkListPage = (NetworkListPage) page;
                    networkListPage.setup(UiUtils.getString(Casa.instance, veldenia.ambi.R.string.found_selectNetwork), new SelectNetworkListener(this, callback));
                    // The same callback is both the selection handler and the list's filter.
                    networkListPage.filter = callback;
                } else {
                    Unit network = targetNetwork;
                    if (network != null) {
                        joinNetwork(network);
                    } else {
                        // The new network takes the common grade. The device list is reloaded
                        // before admin access is requested.
                        Unit newNetwork = Casa.instance.domain.createNetwork();
                        newNetwork.initializeAsNew(commonSite);
                        Casa.instance.domain.addNetwork(newNetwork);
                        loadDevices();
                        newNetwork.requestAccess(Role.RoleAdmin, new AdminRoleCallback(this, newNetwork));
                    }
                }
                return;
            }
            if (view.getId() == veldenia.ambi.R.id.found_device_manage_view) {
                BaseFragment page = BaseFragment.create(NetworkListPage.class.getName(), parentPage, null, null);
                UI.showPage(page, "showNetworks", true, true);
                NetworkListPage networkListPage = (NetworkListPage) page;
                ManageNetworkCallback callback = new ManageNetworkCallback(this);
                networkListPage.filter = callback;
                networkListPage.setup(UiUtils.getString(Casa.instance, veldenia.ambi.R.string.found_selectNetwork), new ManageNetworkListener(this, callback, networkListPage));
            }
        }
    }

    public final void joinNetwork(Unit network) {
        loadDevices();
        // The devices are reloaded first so the join works on the current found set.
        network.requestAccess(Role.RoleAdmin, new AdminRoleCallback(this, network));
    }

    public final void setButtonsEnabled(boolean z) {
        actionText.setEnabled(z);
        // Disabled buttons are dimmed to a third of full opacity.
        actionText.setAlpha(z ? 1.0f : 0.33f);
        manageText.setEnabled(z);
        manageText.setAlpha(z ? 1.0f : 0.33f);
    }

    @Override
    public void onPause() {
        super.onPause();
        Casa.instance.mainUi.resetDeviceFound();
    }

    public final void startRefresh() {
        // Only one timer runs at a time; stopRefresh sets the field to null so a later call can
        // start again.
        if (refreshTimer != null) return;
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's thread, so the work is posted to the UI thread. It
                // fires at once and then every 1000 ms.
                Casa.instance.runOnUiThread(DeviceFoundFragment.this);
            }
        };
        refreshTimer.schedule(refreshTask, 0L, 1000L);
    }

    public final void stopRefresh() {
        if (refreshTask != null) {
            // Both the task and the timer are cancelled so the timer thread ends and no more
            // refreshes are posted.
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
        // Called on the UI thread from the timer task, it posts the refresh work to the UI thread
        // once more as a RefreshRunnable.
        Casa.instance.runOnUiThread(new RefreshRunnable(this));
    }

    @Override
    public void onNetworkUpdated(Unit network) {
        // Network data changed, so the target network and title are worked out again.
        updateButtons(true);
    }

    @Override
    public void onNetworkChanged(Unit network) {
        updateButtons(true);
    }
}
