/*
 * Gathers every capability and status query the app makes of a device, so screens can treat all
 * device kinds alike, with DeviceBase supplying the defaults. Devices compare against plain
 * Objects, and DeviceBase casts the other side to Device.
 */
package app.device;

import android.bluetooth.BluetoothDevice;

import app.bluetooth.device.Compatibility;
import app.bluetooth.device.CpuType;
import app.model.DeviceAddress;
import app.model.FirmwareGrade;
import app.model.Fixture;
import app.model.Unit;

/**
 * A lamp or other node as the app sees it: a Bluetooth device, a Hue light, a manually added or a
 * virtual device, or the plain stand-in a unit keeps when none of these is attached.
 */
public interface Device extends Comparable<Object> {

    boolean isSupported();

    boolean isRestricted();

    boolean needsVendorFirmwareUpdate();

    boolean needsAddonUpdate();

    boolean needsFirmwareUpdate();

    boolean isNearby();

    boolean isActive();

    boolean isOnline();

    boolean isTrusted();

    boolean isSecured();

    boolean canBeGateway();

    boolean supportsExtendedMode();

    /**
     * DeviceBase counts only ids above 0.
     */
    boolean hasUnitId();

    boolean hasBluetoothDevice();

    boolean isGroup();

    boolean isBluetoothDevice();

    /**
     * An open link to the device.
     */
    boolean isConnected();

    boolean isClosed();

    /**
     * Member of a network.
     */
    boolean isPaired();

    boolean isPairable();

    /**
     * Seen recently enough to be talked to.
     */
    boolean isReachable();

    boolean hasSignal();

    /**
     * The user chose to ignore the device.
     */
    boolean isHidden();

    /**
     * A released product (its fixture is known), not a development sample.
     */
    boolean isProduction();

    boolean isOn();

    /**
     * The user may change the device (manager of its network).
     */
    boolean canManage();

    /**
     * The device needs the network's firmware grade before it fits the network.
     */
    boolean isUpgradeReady();

    /**
     * DeviceBase ties it to the CPU_nRF52 CPU type.
     */
    boolean supportsLongRange();

    /**
     * Long-range devices are still heard far away; the signal meter spans a wider range.
     */
    boolean usesWideSignalBar();

    DeviceAddress getAddress2();

    BluetoothDevice getBluetoothDevice();

    FirmwareGrade getFirmwareGrade();

    CpuType getCpuType();

    /**
     * Judged against the given network; DeviceBase answers CompatibilityOK for any network.
     */
    Compatibility getCompatibility(app.core.model.Unit network);

    /**
     * 0 in DeviceBase, which has no radio signal to read.
     */
    int getRssi();

    float signalStrength();

    String name();

    int getUnitId();

    int getProtocolVersion();

    int getSlot();

    int getUpdateState();

    int getFirmware();

    int getVendorFirmware();

    Fixture getFixture();

    /**
     * The device's own unit record, an app.model.Unit.
     */
    Unit getUnit();

    /**
     * The network the device belongs to, of the different type app.core.model.Unit; DeviceBase
     * takes it from its unit's session.
     */
    app.core.model.Unit getNetwork();
}
