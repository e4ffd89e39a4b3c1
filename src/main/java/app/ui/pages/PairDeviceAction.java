/*
 * Decides how to pair a device once an access check reports back. With a non-demo network and no
 * nRF51/extended-grade mismatch, it checks firmware, queues a PairRequest on the page and starts
 * it only when the queue was idle. An nRF51 device on an extended-grade network schedules an
 * EvoInvalidDeviceNotifier and then opens the network picker. With no network or a demo network,
 * it goes straight to the picker, filtered for this device.
 */
package app.ui.pages;

import android.graphics.Rect;
import android.view.ViewGroup;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.device.Device;
import app.bluetooth.device.CpuType;
import app.bluetooth.device.ResultCallback;
import app.model.FirmwareGrade;
import app.core.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

public final class PairDeviceAction implements ResultCallback {

    public final DevicePage owner;
    public final Device deviceRef;
    public final DeviceCell parentView;
    public final Unit network;

    public PairDeviceAction(DevicePage owner, Device device, DeviceCell parentView, Unit network) {
        this.owner = owner;
        this.deviceRef = device;
        this.parentView = parentView;
        this.network = network;
    }

    @Override
    public final void onResult(boolean granted) {
        DevicePage page = owner;
        Device device = deviceRef;
        DeviceCell cell = parentView;
        Unit net = network;
        boolean canPair;
        if (net != null && !net.isDemo()) {
            canPair = true;
        } else {
            canPair = false;
        }

        boolean extendedOnOldCpu;
        // net is tested first, so the CPU type is read only when a network exists. Example: an
        // nRF51 device on FirmwareGradeExtended sets this flag to true.
        if (net != null && device.getCpuType() == CpuType.CPU_nRF51 && net.grade == FirmwareGrade.FirmwareGradeExtended) {
            extendedOnOldCpu = true;
        } else {
            extendedOnOldCpu = false;
        }

        if (canPair) {
            if (!extendedOnOldCpu) {
                // A failed compatibility check ends the callback here, with no pairing and no
                // picker.
                if (!page.checkFirmwareCompatibility(device, net, cell)) {
                    return;
                }

                DevicePage.PairRequest request = page.new PairRequest(device, cell, net, granted);
                boolean doIt = false;
                // pendingPairs is shared with the page and acts as a queue. Checking the size
                // under the lock lets only the caller that filled an empty queue start pairing.
                // Example: a size of 1 after the add means the queue was idle; a size of 2 means
                // an earlier request is still pending, so this one is only queued.
                synchronized(page.pendingPairs) {
                    page.pendingPairs.add(request);
                    if (page.pendingPairs.size() == 1) {
                        doIt = true;
                    }

                    String prefix = page.toString();
                    StringBuilder message = new StringBuilder();
                    message.append(prefix);
                    message.append("performPair m_pairs.size=");
                    message.append(page.pendingPairs.size());
                    message.append(" doit=");
                    message.append(doIt);
                    message.append(" device=");
                    message.append(device);
                    Log2.debug(message.toString());
                }

                if (doIt) {
                    // Pairing starts after the lock is released, so its work never runs while
                    // pendingPairs is held.
                    request.startPairing();
                }

                return;
            }

            // After scheduling the notifier with a delay of 10, control falls through to the
            // network picker below.
            UiUtils.runDelayed(Casa.instance, new EvoInvalidDeviceNotifier(page), 10);
        }

        // Fallback path: the list of networks is filtered by DeviceNetworkFilter for this device,
        // and the choice goes to a PairNetworkListener.
        page.dismissContextMenu();
        DeviceNetworkFilter filter = new DeviceNetworkFilter(device);
        ViewGroup root = cell.root;
        Rect rect = BaseFragment.createRect(320, 500);
        String networkName = UI.previousNetworkName;
        String className = NetworkListPage.class.getName();
        NetworkListPage networkPage = (NetworkListPage) BaseFragment.create(className, page, root, rect);
        UI.showPage(networkPage, "showNetworks", true, true);
        // The filter is set after the page is shown. setup then supplies the title and the
        // listener.
        networkPage.filter = filter;
        networkPage.setup(UiUtils.getString(Casa.instance, R.string.found_selectNetwork), new PairNetworkListener(page, device, cell));
    }
}
