/*
 * The checks run in order: isDemo and isManager come first, so the device's CPU type is read only
 * for networks that pass them. Devices with any other CPU type are accepted on any grade.
 */
package app.ui.pages;

import app.bluetooth.device.CpuType;
import app.core.model.Unit;
import app.device.Device;
import app.model.FirmwareGrade;

/**
 * Offers the networks a found device can be paired into: not the demo, with manager rights, and
 * no extended network for an nRF51 device.
 */
public final class DeviceNetworkFilter implements NetworkFilter {
    public final Device device;

    public DeviceNetworkFilter(Device device) {
        this.device = device;
    }

    @Override
    public boolean accept(Unit network) {
        if (network.isDemo() || !network.isManager()) {
            return false;
        }
        return !(device.getCpuType() == CpuType.CPU_nRF51 && network.grade == FirmwareGrade.FirmwareGradeExtended);
    }
}
