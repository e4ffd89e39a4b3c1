/*
 * Answers every Device query from the unit alone, mostly with fixed values: no radio, no link, no
 * updates, always supported and trusted. The unit may be null, so each getter that reads it falls
 * back to 0, null, false or a default enum value. Subclasses override the parts they know better
 * and inherit the rest.
 */
package app.device;

import android.bluetooth.BluetoothDevice;

import app.bluetooth.device.Compatibility;
import app.bluetooth.device.CpuType;
import app.model.DeviceAddress;
import app.model.FirmwareGrade;
import app.model.Fixture;
import app.model.FixtureStatus;
import app.model.Unit;

/**
 * A device known only through its unit: what a unit reports when no Bluetooth device or bridge
 * light is attached, and the base of the other non-Bluetooth devices.
 */
public class DeviceBase implements Device {
    /**
     * May be null; every read of it checks first.
     */
    public Unit unit;
    /**
     * When set, it takes the place of the unit's fixtureType in getFixture.
     */
    public Fixture fixture;

    public DeviceBase(Unit unit) {
        this.unit = unit;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public boolean needsVendorFirmwareUpdate() {
        return false;
    }

    @Override
    public boolean needsAddonUpdate() {
        return false;
    }

    @Override
    public boolean needsFirmwareUpdate() {
        return false;
    }

    @Override
    public boolean isNearby() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return unit != null && unit.online;
    }

    @Override
    public boolean isTrusted() {
        return true;
    }

    @Override
    public boolean isSecured() {
        return false;
    }

    @Override
    public boolean canBeGateway() {
        return false;
    }

    @Override
    public boolean supportsExtendedMode() {
        return false;
    }

    @Override
    public boolean hasUnitId() {
        // An id of 0 or less, including the 0 given for a missing unit, counts as no id.
        return getUnitId() > 0;
    }

    @Override
    public boolean hasBluetoothDevice() {
        return false;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public boolean isBluetoothDevice() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    /**
     * The placeholder Unit.getDevice() makes has no device behind it, so nothing is paired; the
     * subclasses (Hue, manual and virtual devices) count as paired once they have a unit.
     */
    @Override
    public boolean isPaired() {
        // Exact class test, so any subclass passes it, while a plain DeviceBase never does,
        // whatever its unit id.
        return getClass() != DeviceBase.class && hasUnitId();
    }

    @Override
    public boolean isPairable() {
        return false;
    }

    @Override
    public boolean isReachable() {
        // With no signal to go by, reachability follows the unit's online flag.
        return isOnline();
    }

    @Override
    public boolean hasSignal() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isProduction() {
        Fixture f = getFixture();
        // A missing fixture, or one whose status is FixtureStatusNotFound, counts as not
        // production.
        return f != null && f.status != FixtureStatus.FixtureStatusNotFound;
    }

    @Override
    public boolean isOn() {
        return unit != null && unit.on;
    }

    @Override
    public boolean canManage() {
        app.core.model.Unit network = getNetwork();
        // Goes through getNetwork, so a unit without a session cannot be managed.
        return network != null && network.isManager();
    }

    @Override
    public boolean isUpgradeReady() {
        return false;
    }

    @Override
    public boolean supportsLongRange() {
        // An unknown CPU (CPU_unknown when the unit or its cpu is missing) never supports long
        // range.
        return getCpuType() == CpuType.CPU_nRF52;
    }

    @Override
    public boolean usesWideSignalBar() {
        return supportsLongRange();
    }

    @Override
    public DeviceAddress getAddress2() {
        return unit != null ? unit.address : null;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return null;
    }

    @Override
    public FirmwareGrade getFirmwareGrade() {
        // Falls back to FirmwareGradeRegular when the unit, its session or the session's grade is
        // missing.
        return unit != null && unit.session != null && unit.session.grade != null ? unit.session.grade
                : FirmwareGrade.FirmwareGradeRegular;
    }

    @Override
    public CpuType getCpuType() {
        return unit != null && unit.cpu != null ? unit.cpu : CpuType.CPU_unknown;
    }

    @Override
    public Compatibility getCompatibility(app.core.model.Unit network) {
        return Compatibility.CompatibilityOK;
    }

    @Override
    public int getRssi() {
        return 0;
    }

    @Override
    public float signalStrength() {
        return 0.0f;
    }

    @Override
    public String name() {
        return unit != null ? unit.name() : null;
    }

    @Override
    public int getUnitId() {
        return unit != null ? unit.deviceId : 0;
    }

    @Override
    public int getProtocolVersion() {
        return 0;
    }

    @Override
    public int getSlot() {
        return 0;
    }

    @Override
    public int getUpdateState() {
        return 0;
    }

    @Override
    public int getFirmware() {
        return unit != null ? unit.firmware : 0;
    }

    @Override
    public int getVendorFirmware() {
        return 0;
    }

    @Override
    public Fixture getFixture() {
        // A set fixture is returned as is; with fixture null and a unit present, unit.fixtureType
        // is returned; with neither, null.
        return fixture != null ? fixture : unit != null ? unit.fixtureType : null;
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    @Override
    public app.core.model.Unit getNetwork() {
        return unit != null ? unit.session : null;
    }

    /**
     * By unit id.
     */
    @Override
    public int compareTo(Object o) {
        // Integer.compare cannot overflow the way subtracting ids could. Equal ids give 0 even for
        // different devices, and a non-Device argument throws ClassCastException.
        return Integer.compare(getUnitId(), ((Device) o).getUnitId());
    }

    @Override
    public String toString() {
        // For example DeviceBase(12), or DeviceBase(null) when there is no unit.
        return getClass().getSimpleName() + "(" + (unit != null ? unit.deviceId : null) + ")";
    }
}
