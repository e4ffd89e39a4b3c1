/*
 * Builds a parameter list for the selected DALI device and keeps it current from bus callbacks.
 * addAddressRow lays out the info rows, seeds model-specific rows from cached properties through
 * addAttributeRow, then calls reloadDevice to request fresh status. Every value, whether seeded or
 * arriving through onMessage or onDeviceChanged, passes through onDataChanged, which formats it by
 * key and upserts the row at the current valueWidth. Menu choices from showDeviceMenu come back
 * through onClick, whose input dialogs drive changeDeviceAddress and addOrRemoveGroup. The address
 * change is kept in pendingRequest so that a newer change or onDestroy can cancel it.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.view.View;

import veldenia.bus.AddressChange;
import veldenia.bus.AddressChangeResult;
import veldenia.bus.BusRequest;
import veldenia.bus.DaliBus;
import veldenia.bus.DaliDevice;
import app.ui.bus.dali.DeviceListener;
import veldenia.bus.GroupChange;
import app.bluetooth.device.DaliCommand;
import app.model.FirmwareGrade;
import app.model.GatewayBase;
import app.model.Labels;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.Locale;
import java.util.Objects;

/**
 * Shows one DALI device as parameter rows and updates them from bus callbacks. Only data for
 * selectedDevice is drawn; updates for other devices are dropped in onDataChanged.
 */
public class DaliDevicePage2 extends ParameterListFragment implements DeviceListener {

    /**
     * Device whose rows are shown. onDataChanged drops callbacks for any other object by identity,
     * so onMessage reassigns this field when the bus hands back a replacement object.
     */
    public DaliDevice selectedDevice;
    /**
     * Last address-change command. It is cancelled before a new change starts and in onDestroy;
     * group and status commands are not stored here.
     */
    public BusRequest pendingRequest;
    /**
     * Width passed to upsertRow for every row created or updated through onDataChanged.
     */
    public int valueWidth;

    /**
     * Rebuilds all rows for selectedDevice in display order, and does nothing when no device is
     * selected. It ends with reloadDevice, so each rebuild is followed by a status request.
     */
    @Override
    public void addAddressRow() {

        if (selectedDevice == null) {
            return;
        }

        // valueWidth is read by onDataChanged when it upserts rows. It is 0 for these info rows, 48
        // for energy_ts and the model-specific rows, and 8 at the end, so later async updates use
        // 8.
        valueWidth = 0;
        String address = selectedDevice.getName();
        // A device that is not present is tagged MISSING even if it is also offline, because the
        // offline check only runs for present devices. For example, a name N becomes "N
        // (MISSING)".
        if (!selectedDevice.isPresent()) {
            address += String.format(Locale.US, " (%s)", "MISSING");
        } else if (selectedDevice.isOffline()) {
            address += String.format(Locale.US, " (%s)", "OFFLINE");
        }
        addInfoWithFlags("address", address, 48, new AddressClickListener(this, selectedDevice));

        // Passes the field explicitly; the helper's parameter of the same name shadows it.
        addGroupAndStatusRows(selectedDevice);

        addInfo("GTIN", selectedDevice.getGtin());

        // Both 0 and -1 show as "0"; any other serial goes through UiUtils.formatSerial.
        String serialText = "0";
        long serial = selectedDevice.getSerial();
        if (serial != 0 && serial != -1) {
            serialText = UiUtils.formatSerial(serial);
        }
        addInfo("serial", serialText);

        // Only a String property is shown. Anything else, including an absent key, passes null to
        // addInfo; the same rule applies to manufacture_date below.
        Object odm = selectedDevice.properties.get("ODM");
        String odmText = null;
        if (odm instanceof String) {
            odmText = (String)odm;
        }
        addInfo("ODM", odmText);

        addInfo("model", selectedDevice.model);

        addInfo("device_type", selectedDevice.getDeviceType());

        String fw_text = null;
        // The info bytes are masked with 0xFF so they print unsigned: bytes 2 and 10 give "2.10",
        // and a byte of -1 prints as 255. A null info array leaves the version null.
        if (selectedDevice.info != null) {
            fw_text = String.format(Locale.US, "%d.%d",
                    selectedDevice.info[9] & 0xFF, selectedDevice.info[10] & 0xFF);
        }
        addInfo("fw_version", fw_text);

        String hw_text = null;
        if (selectedDevice.info != null) {
            // Same formatting as the firmware row, using bytes 19 and 20.
            hw_text = String.format(Locale.US, "%d.%d",
                    selectedDevice.info[19] & 0xFF, selectedDevice.info[20] & 0xFF);
        }
        addInfo("hw_version", hw_text);

        Object manufacture_date = selectedDevice.properties.get("manufacture_date");
        String manufacture_date_text = null;
        if (manufacture_date instanceof String) {
            manufacture_date_text = (String)manufacture_date;
        }
        addInfo("manufacture_date", manufacture_date_text);

        valueWidth = 48;
        // This value goes straight to addInfoWithFlags, not through the _ts formatting in
        // onDataChanged.
        addInfoWithFlags("energy_ts", selectedDevice.getProperty("energy_ts"), valueWidth, new EnergyClickListener(this, selectedDevice));

        // Each branch seeds rows from cached properties. DEXAL also sets deviceName and gives
        // some rows explicit labels; a null label falls back to Labels.labelFor(key).
        if (selectedDevice.isModel("DEXAL")) {
            // Only this model branch sets the page's deviceName; the other branches leave it
            // unchanged.
            deviceName = "OSRAM DEXAL";
            addAttributeRow("lamp_time", "Lamp operation time");
            addAttributeRow("temperature", "Case Temperature, C°");
            addAttributeRow("temperature_max", "Case Temperature (Max), C°");
            addAttributeRow("output_power", "Power Consumption");
            addAttributeRow("energy_total", null);
            addAttributeRow("energy_rst", null);

        } else if (selectedDevice.isModel("SR")) {

            addAttributeRow("energy_total", null);
            addAttributeRow("energy_rst", null);
            addAttributeRow("output_power", null);
            addAttributeRow("system_starts", null);
            addAttributeRow("operating_time", null);
            addAttributeRow("lamp_time", null);

            addAttributeRow("input_voltage", null);
            addAttributeRow("input_current", null);

        } else {

            addAttributeRow("energy_total", null);
            addAttributeRow("output_power", null);
            addAttributeRow("system_starts", null);
            addAttributeRow("operating_time", null);
            addAttributeRow("lamp_time", null);
            addAttributeRow("temperature", null);

            addAttributeRow("output_power_p", null);
            addAttributeRow("output_current_p", null);
            addAttributeRow("output_current", null);
            addAttributeRow("output_voltage", null);

            addAttributeRow("lamp_starts", null);
            addAttributeRow("failure_count", null);
            addAttributeRow("failure_status", null);
            addAttributeRow("lamp_fail_count", null);
            addAttributeRow("lamp_fail_status", null);

            addAttributeRow("input_voltage", null);
        }

        valueWidth = 8;
        // All initial rows exist before the status request starts.
        reloadDevice(selectedDevice);
    }

    /**
     * Only command 0 is shown on the page; any other command is passed to the device's own
     * handleReply.
     */
    @Override
    public void onMessage(DaliDevice device, int command, byte[] msg) {
        // Only command 0 carries a device response, the rest is handled by the device itself
        if (command != 0) {
            device.handleReply(command, msg);
            return;
        }
        // receiveDevice may return a different object for the same reply. If the displayed device
        // is replaced, the selection moves to the new object and takes over the old session. This
        // keeps the identity check in onDataChanged accepting updates, and the status branch still
        // finds a session.
        DaliDevice found = DaliBus.receiveDevice(device, msg, this);
        if (found != device) {
            if (device == selectedDevice) {
                selectedDevice = found;
                found.setSession(device.session);
            }
            device = found;
        }
        // The status row is refreshed from whichever object was kept.
        onDataChanged(device, "status", device.getStatus(), null);
    }

    /**
     * Add two rows for group membership and status
     */
    public final void addGroupAndStatusRows(DaliDevice selectedDevice) {

        // Status text comes from the level only when the device's unit reports online. A null unit
        // or an offline unit shows "N/A (OFFLINE)" whatever the level is.
        int level = selectedDevice.getStatus();
        String status;
        String groups;

        Unit unit = selectedDevice.getUnit();
        if (unit != null && unit.online) {
            status = DaliDevice.statusText(level);
        } else {
            status = "N/A (OFFLINE)";
        }
        groups = selectedDevice.getGroups();

        // Both rows use width 48 and a listener built for the device passed in, which need not be
        // the field.
        upsertRow("groups", "DALI groups", groups, 48, new GroupsClickListener(this, selectedDevice));
        upsertRow("status", "DALI status", status, 48, new StatusClickListener(this, selectedDevice));
    }

    /**
     * Add a row for a cached device property.
     *
     * @param key
     * @param name null to get default name
     */
    public final void addAttributeRow(String key, String name) {
        // Seeded rows go through onDataChanged, so they get the same per-key formatting as live
        // updates. A missing property shows as "-", and with a null key or no selected device
        // nothing is added.
        if (key != null && selectedDevice != null) {
            onDataChanged(selectedDevice, key, selectedDevice.properties.get(key), name);
        }
    }

    /**
     * The menu only appears when the device's bus exists and is ready. A device that is not
     * present offers only record removal, and the chosen item returns through onClick by its
     * string resource id.
     */
    public final void showDeviceMenu(DaliDevice device) {

        if (device.bus == null || !device.bus.isReady()) {
            return;
        }

        boolean bDeviceOnline = device.isPresent();

        ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
        menu.addLabeledItem(R.string.btn_remove, "Remove device record", this);
        if (bDeviceOnline) {
            menu.addLabeledItem(R.string.scan_devices, "Rescan device", this);
            menu.addLabeledItem(R.string.change_lamp_name, "Change address", this);
            menu.addLabeledItem(R.string.help_lamps_group_select, "Add to group", this);
            menu.addLabeledItem(R.string.help_lamps_group_remove, "Remove from group", this);
        }
        menu.showMenu(this, "DALIDevicePageMenu", null);
    }

    /**
     * Input-dialog callback for the address change. It accepts 0-63, or 0xff for reset, and builds
     * one command that moves the device. If the target address is taken, that command first parks
     * the occupant on a temporary address.
     */
    public void changeDeviceAddress(DaliDevice device, View v, boolean bRet, Object arg) {

        // If the dialog was not confirmed or returned no string, newAddress stays 0xff, the same
        // value as the reset choice.
        int newAddress = 0xff;
        if (bRet && arg instanceof String) {
            newAddress = UiUtils.parseInt((String) arg, 10);
        }
        if ((newAddress >= 0 && newAddress <= 63 || newAddress == 0xff) && device != null) {
            DaliCommand command = null;

            // Only one address change is tracked; an earlier one still pending is cancelled before
            // the new command is created.
            if (pendingRequest != null) {
                pendingRequest.cancel();
            }
            DaliBus bus = device.bus;
            if (bus != null) {
                if (bus != device.bus) {
                    Log2.debug("Unexpected: changeDeviceAddress: device.bus=" + device.bus + " this=" + bus);
                }

                int oldAddress = device.address;
                // Any device already at the target address is captured before anything is sent. It
                // is handed to AddressChangeResult together with both addresses.
                DaliDevice otherDevice = bus.findDevice(newAddress);

                // If the address is unchanged and reset was not chosen, the labelled block is
                // skipped and command stays null, so no callbacks are attached. break swap has the
                // same effect when no free address exists.
                swap:
                if (oldAddress != newAddress || newAddress == 0xFF) {

                    int tmpAddress = 0;
                    // A temporary address is needed only when another device holds the target.
                    // Example: with devices at 0, 1, 2 and 4, moving the one at 4 to 1 picks
                    // tmpAddress 3.
                    boolean needTmpAddress = newAddress != 0xFF && bus.findDevice(newAddress) != null;
                    if (needTmpAddress) {
                        // Find a free address to park the occupying device on
                        for (tmpAddress = 0; tmpAddress < 64; tmpAddress++) {
                            if (bus.findDevice(tmpAddress) == null) {
                                break;
                            }
                        }
                        if (tmpAddress >= 64) {
                            Log2.debug("No unused address?! Cannot swap DALI addresses");
                            break swap;
                        } else {
                            Log2.debug("Select A" + tmpAddress + " as temp address for swapping");
                        }
                    }

                    // Without a swap, tmpAddress stays 0 and its byte is still built. Only the
                    // middle move is then sent.
                    byte tb = DaliCommand.toAddressByte(newAddress);
                    byte tmpb = DaliCommand.toAddressByte(tmpAddress);
                    byte oldb = DaliCommand.toAddressByte(oldAddress);

                    // Three address moves of six bytes each: new -> tmp, old -> new, tmp -> old
                    byte[] change = {
                            (byte) 0xA3, tmpb, tb, (byte) 0x80,
                            tb, (byte) 0x80,
                            (byte) 0xA3, tb, oldb, (byte) 0x80,
                            oldb, (byte) 0x80,
                            (byte) 0xA3, oldb, tmpb, (byte) 0x80,
                            tmpb, (byte) 0x80,
                    };

                    // The command goes into pendingRequest at once, so a later change or onDestroy
                    // can cancel it.
                    command = bus.newCommand(true, new AddressChange(oldAddress, newAddress));
                    pendingRequest = command;

                    app.core.model.Unit session = null;
                    Unit bridge = bus.owner.unit;
                    if (bridge != null) {
                        session = bridge.session;
                    }
                    // The firmware grade of the bridge's session decides how the sequence is sent.
                    // With no bridge unit or no session, the regular grade is assumed.
                    FirmwareGrade grade = session != null ? session.grade : FirmwareGrade.FirmwareGradeRegular;
                    // The regular grade sends each six-byte move separately from offsets 0, 6 and
                    // 12, and skips the first and last moves when no swap is needed. Other grades
                    // pass the array from offset 0 to sendShort when swapping, and otherwise send
                    // only the middle move.
                    if (grade == FirmwareGrade.FirmwareGradeRegular) {
                        if (needTmpAddress) {
                            command.send(change, 0, 3, 0, 0);
                        }
                        command.send(change, 6, 3, 0, 0);
                        if (needTmpAddress) {
                            command.send(change, 12, 3, 0, 0);
                        }
                    } else {
                        if (needTmpAddress) {
                            command.sendShort(change, 0, 0);
                        } else {
                            command.send(change, 6, 3, 0, 0);
                        }
                    }
                }
                if (command != null) {
                    command.addCallback(new AddressChangeResult(otherDevice, oldAddress, device, newAddress));
                }
                if (command != null) {
                    command.addCallback(new AddressChangedHandler(this, device));
                }
            }
        }

        // super.onClick runs in every case, including rejected input and changes where nothing was
        // sent.
        super.onClick(v);
    }

    /**
     * Input-dialog callback for group membership. A confirmed string that parses to 0-15 becomes
     * one command on the device's bus; anything else sends nothing but still reaches
     * super.onClick.
     */
    public void addOrRemoveGroup(DaliDevice device, boolean add, View v, boolean bRet, Object arg) {

        int groupNumber = -1;
        if (bRet && arg instanceof String) {
            groupNumber = UiUtils.parseInt((String) arg, 10);
        }

        if (groupNumber >= 0 && groupNumber <= 15) {

            DaliCommand command = null;
            DaliBus bus = device.bus;

            if (groupNumber >= 0 && groupNumber <= 15) {
                byte ab = DaliCommand.toAddressByte(device.address);
                // The command byte is 0x60 or 0x70 plus the group number, so removing from group 5
                // gives 0x75. The address and command pair appears twice in msg.
                byte cmd = (byte) ((add ? 0x60 : 0x70) + groupNumber);
                byte[] msg = {ab, cmd, ab, cmd};
                Log2.debug((add ? "ADD TO GROUP " : "REMOVE FROM GROUP ") + groupNumber);
                command = bus.newCommand(true, null);
                command.send(msg, 0, 2, 0, 0);
                command.addCallback(new GroupChange(device, add, groupNumber));
            }
            if (command != null) {
                // The groups row gets the same flag update that requestStatus applies while
                // waiting. GroupChangedHandler is attached after the GroupChange callback.
                updateRowFlags(findRow("groups"), 0, 8, true);
                command.addCallback(new GroupChangedHandler(this, device));
            }
        }

        super.onClick(v);
    }

    /**
     * Suggests a group number in the input dialog and passes the answer to addOrRemoveGroup. A
     * negative group mask leaves the suggestion at 0.
     */
    public void showGroupDialog(DaliDevice device, boolean add, View v) {

        if (device == null) {
            return;
        }

        UiUtils.InputCallback refreshAfterChange = (bOK, newName) -> addOrRemoveGroup(device, add, v, bOK, newName);

        int nextGroup = 0;
        int groupMask = device.getGroupMask();
        if (groupMask >= 0) {
            if (add) {
                // Find first not in group
                while ((groupMask & 1) != 0) {
                    nextGroup++;
                    groupMask >>= 1;
                }
                // When adding, mask 0b0111 suggests 3. A full mask 0xFFFF walks up to 16 and wraps
                // back to 0.
                if (nextGroup > 15) nextGroup = 0;
            } else {
                // Find last in group
                nextGroup = 15;
                // The scan runs down from bit 15, so mask 0x0024 suggests 5, the highest group the
                // device belongs to.
                int bit = 0x8000;
                while (bit > 0 && (groupMask & bit) == 0) {
                    nextGroup--;
                    bit >>= 1;
                }
            }
        }

        UiUtils.showInputDialog(Casa.instance, add ? "Add to group" : "Remove from group", null,
                String.valueOf(nextGroup),
                add ? "Add to DALI group (0-15)" : "Remove from DALI group (0-15)",
                refreshAfterChange);
    }

    /**
     * Clears the flags on every row and schedules a refresh. A present device then gets a status
     * request with ReloadCallback attached, unless its bus is not ready, in which case no callback
     * is attached. An absent device instead gets a null address row.
     */
    public final void reloadDevice(DaliDevice device) {

        for (Object[] row : copyRows()) {
            updateRowFlags(row, 0, 8, false);
        }

        scheduleRefresh();

        if (device != null && device.isPresent()) {
            DaliCommand command = requestStatus(device);
            if (command == null) {
                return;
            }
            command.addCallback(new ReloadCallback(this, device));
        } else {
            addInfo("address", null);
        }
    }

    /**
     * Returns null without touching any rows when the device or a ready bus is missing. Otherwise
     * it shows "?" in the status and groups rows and flags them. It returns a command aimed at the
     * device's address, handled by StatusRequestHandler, so callers can attach their own
     * callbacks.
     */
    public final DaliCommand requestStatus(DaliDevice device) {
        if (device == null) {
            return null;
        }
        DaliBus bus = device.bus;
        if (bus == null || !bus.isReady()) {
            return null;
        }

        addField("status", null, "?");
        updateRowFlags(findRow("status"), 0, 8, true);

        addField("groups", null, "?");
        updateRowFlags(findRow("groups"), 0, 8, true);

        DaliCommand req2 = bus.newCommand(true, new StatusRequestHandler(this, device));
        req2.setTarget(device.address);
        return req2;
    }

    /**
     * Central sink for values. It ignores null keys, null devices and any device object other than
     * selectedDevice, and handles the special keys noaddr, status and err. Every other key is
     * formatted and upserted at the current valueWidth, and a null name falls back to
     * Labels.labelFor(key).
     */
    @Override
    public void onDataChanged(DaliDevice device, String key, Object data, String name) {

        if (key == null || device == null || selectedDevice != device) {
            return;
        }

        Log2.debug("dataUpdate: " + key + " = " + data);
        byte[] rowToken = UiUtils.EMPTY_BYTES;

        if (Objects.equals(key, "noaddr")) {
            addField("address", null, null);
            return;

        } else if (Objects.equals(key, "status")) {

            // The status row shows the level text when the device has a session, and "OFFLINE"
            // when it is present, offline and has a nonzero serial. Other present devices show
            // "-", and absent devices show "N/A".
            String level = "-";
            if (device.session != null) {
                level = DaliDevice.statusText(device.getStatus());
            } else if (selectedDevice.isPresent()) {
                if (selectedDevice.isOffline()) {
                    if (selectedDevice.getSerial() != 0) {
                        level = "OFFLINE";
                    }
                }
            } else {
                level = "N/A";
            }
            addField("status", null, level);
            return;
        } else if (Objects.equals(key, "err")) {
            return;
        }

        // Null data shows "-" and a String is used as is; only other types reach the formatting
        // chain. A non-number value counts as 0 in any branch that matches its key.
        String strData = (data == null) ? "-" : (data instanceof String) ? (String) data : null;
        double numData = (data instanceof Number) ? ((Number) data).doubleValue() : 0;

        long longData = (data instanceof Number) ? ((Number) data).longValue() : 0;

        if (strData == null) {
            // Keys are tested in this order, so the lamp_time and operating_time suffixes are
            // checked before the unit suffixes. Example: energy_total 12345 gives "12.35 kWh".
            if (Objects.equals(key, "energy_total")) {
                strData = String.format(Locale.US, "%.2f kWh", numData / 1000.0);
            } else if (Objects.equals(key, "energy_rst")) {
                strData = String.format(Locale.US, "%.3f Wh", numData);
            } else if (key.endsWith("lamp_time") || key.endsWith("operating_time")) {
                // The value is divided into minutes and then hours: 7380 gives 123 minutes, shown
                // as "2:03 hours". Zero, negative values and values from 0xFFFFFFFE up show "n/a".
                if (longData > 0 && longData < 0xFFFFFFFEL) {
                    long amount = longData / 60;
                    long hours = amount / 60;
                    amount = amount % 60;
                    strData = String.format(Locale.US, "%d:%02d hours", hours, amount);
                } else {
                    strData = "n/a";
                }
            } else if (key.endsWith("_power")) {
                strData = String.format(Locale.US, "%.1f W", numData);
            } else if (key.endsWith("_voltage")) {
                strData = String.format(Locale.US,"%.1f V", numData);
            } else if (key.endsWith("_current")) {
                // Current is scaled by 1000, so 0.35 prints as "350 mA". A _p value is scaled by
                // 100, so 0.425 prints as "42.5%".
                strData = String.format(Locale.US,"%.0f mA", numData*1000);
            } else if (key.endsWith("_p")) {
                strData = String.format(Locale.US,"%.1f%%", numData*100);
            } else if (key.endsWith("_ts")) {
                strData = GatewayBase.formatTimestamp(longData);

            } else if (Objects.equals(key, "failure_status")) {
                // The two status keys are passed to UiUtils.formatBits with 6 and 5 bits
                // respectively.
                strData = UiUtils.formatBits(longData, 6, true, (char) 0);
            } else if (Objects.equals(key, "lamp_fail_status")) {
                strData = UiUtils.formatBits(longData, 5, true, (char) 0);
            } else if (Objects.equals(key, "temperature") ||
                       Objects.equals(key, "temperature_max") ||
                       Objects.equals(key, "lamp_temperature")) {
                // Temperatures below -60 or above 200 show "?".
                strData = (numData < -60 || numData > 200) ? "?" : String.format(Locale.US, "%.0f C°", numData);
            }
        }

        // Keys with no matching branch fall back to String.valueOf of the raw value.
        if (strData == null) {
            strData = String.valueOf(data);
        }

        if (name == null) {
            name = Labels.labelFor(key);
        }
        upsertRow(key, name, strData, valueWidth, null);
    }

    @Override
    @SuppressLint("ResourceType")
    public void onClick(View v) {
        // Menu item views carry the string resource id they were added with, which is why ids are
        // compared against R.string values. Unmatched ids go to the superclass.
        int id = v.getId();

        if (id == R.string.btn_remove) {

            // Removal goes through the selected device's bus; with no device or no bus nothing
            // happens.
            if (selectedDevice != null) {
                DaliBus bus = selectedDevice.bus;
                if (bus != null) {
                    bus.removeDevice(selectedDevice);
                }
            }

        } else if (id == R.string.scan_devices) {

            reloadDevice(selectedDevice);

        } else if (v.getId() == R.string.change_lamp_name) {

            if (selectedDevice != null) {
                // The device is captured now, so the dialog's answer applies to it even if the
                // selection changes meanwhile. The dialog starts with the current address.
                final DaliDevice device = selectedDevice;
                UiUtils.InputCallback newAddrHandler = (bOK, newName) -> changeDeviceAddress(device, v, bOK, newName);
                UiUtils.showInputDialog(Casa.instance,
                        "ChangeAddress",
                        "255",
                        String.valueOf(device.address),
                        "New DALI address 0-63 or 255 (Reset) to remove short-address.",
                        newAddrHandler);
            }

        } else if (id == R.string.help_lamps_group_select) {

            // Select toGroup
            showGroupDialog(selectedDevice, true, v);

        } else if (id == R.string.help_lamps_group_remove) {

            // Remove from Group
            showGroupDialog(selectedDevice, false, v);

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDeviceChanged(DaliDevice device, String key, Object value) {
        // Forwarded with a null name so the default label is used.
        onDataChanged(device, key, value, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an address change still in progress and drops the reference.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    @Override
    public void onDeviceUpdated(DaliDevice device) {
        // These three bus callbacks only clear the syncing state.
        setSyncing(false);
    }

    @Override
    public void onScanFinished(Object id) {
        setSyncing(false);
    }

    @Override
    public void onDeviceStatus(DaliDevice device) {
        setSyncing(false);
    }
}
