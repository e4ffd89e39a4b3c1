/*
 * Tracks one Bluetooth Low Energy peripheral, from its advertised data (signal, flags, firmware,
 * network id, unit id) to a live GATT connection, and runs queued commands against it. Callers
 * enqueue Command objects with addAction, and scheduleProcessing later runs processQueue.
 * processQueue first opens a connection with connectGatt and, once the link is open, starts each
 * waiting command. Android delivers GATT callbacks to this same object, which wraps each one as a
 * GattEvent and offers it to every queued command through dispatchEvent; a command that returns
 * true is completed and removed. The queue, connState, gatt and gatewayProxy are touched from the
 * handler thread and the Bluetooth callback threads, so queue reads work on copies taken under the
 * queue lock, and connection hand-over happens under the object's own lock. Pairing and unpairing
 * are built as anonymous Command subclasses that end by event, by timer or by timeout.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.model.Domain;

import app.device.Device;
import app.core.gateway.GatewayLink;
import app.core.gateway.GatewayState;
import app.core.link.bluetooth.legacy.LegacyProtocolMonitor;
import app.bluetooth.invocation.NewProtocolMonitor;

import app.model.ConflictState;
import app.model.DeviceAddress;
import app.model.ObservableModel;
import app.model.FirmwareGrade;
import app.model.Fixture;
import app.model.FixtureStatus;
import app.model.Cell;
import app.model.NetworkEvent;
import app.model.NetworkKey;
import app.model.NetworkMode;
import app.model.Role;
import app.model.Unit;

import app.util.BinaryReader;
import app.util.ByteWriter;
import app.util.Log2;
import app.util.UiUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object is both the device record and the BluetoothGattCallback handed to connectGatt, so
 * every GATT callback for its connection lands here. In this class isGatewayMode, checkChallenge
 * and verifySignature return false, getCharacteristicKey and getCurrentAction return null, and
 * getUserRole returns RoleDenied. Those are the values the gateway-mode branches below see unless
 * the methods are overridden.
 */
public class BtDevice extends BluetoothGattCallback implements Device {
    public static final int defaultFlag = 0;
    public final BluetoothConnector connector;
    public DeviceAddress address;
    public BluetoothDevice dev;
    /**
     * Its presence is exactly what connected() reports. disconnect closes through it rather than
     * through closeGatt, and addAction redirects commands to another device only while it is null.
     */
    public ActionRunner gatewayProxy;
    public Fixture fixture;
    public Unit unit;
    public app.core.model.Unit network;
    /**
     * Advertised bit field read by the predicates: 0x10 selects the extended firmware grade, 0x20
     * secured, 0x40 the nRF52 CPU, 0x200 restricted and 0x4000 extended mode. buildDiagnostics
     * reports only the low 16 bits.
     */
    public int flags;
    public int rssi;
    /**
     * Ring buffer of the last seven negative RSSI readings kept by updateRssi. rssiIdx counts
     * every reading ever stored rather than naming a slot, so the slot it writes next is rssiIdx
     * modulo 7.
     */
    public final int rssiHistory[] = new int[7];
    public int rssiIdx;
    public int unitId;
    public int updateState;
    public byte vendorId;
    public int firmware;
    public int vendorFirmware;
    public int slot;
    public long nwid;
    /**
     * A value of 0 means no size is known, in which case getMtu falls back to a default.
     * resetConnection puts it back to 23 whenever a connection that was not already closed is torn
     * down.
     */
    public int mtu;
    public int protocolVersion;
    public boolean reconnecting;
    /** Set by the status loop once the user was told about this found device. */
    public boolean reconnectPending;
    public boolean connectionError;
    public byte vendorType;
    public boolean connOpen;
    /**
     * Guarded by its own monitor. Every reader copies it under that lock before iterating, because
     * command callbacks run during iteration and may add or remove entries.
     */
    public final LinkedList<Command> queue = new LinkedList<Command>();
    public BluetoothGatt gatt;
    public BluetoothGattService gattService;
    public final Domain domain;
    public byte gattSessionKey[];
    public int gattSessionSign;
    /**
     * Frame counter for writeSignedData, while gattSessionSign numbers the frames that pairing and
     * unpairing send through nextSign. onConnectionOpened resets both counters to 0 on every new
     * link.
     */
    public int seq;
    /**
     * When true, every service and characteristic UUID is passed through
     * BluetoothConnector.toAltUuid before comparison. After service discovery, the forge
     * characteristic is read instead of the main one.
     */
    public boolean altUUIDs;
    public boolean untrusted;
    public byte lastResponse[];
    /** Hash of the network key the device holds, as it reported it; the cloud keys restore by it. */
    public byte keyHash[];
    /**
     * Moves from ConnectionClosed to ConnectionConnecting in processQueue, then to
     * ConnectionOpened in onConnectionOpened, and back to ConnectionClosed in resetConnection or
     * when a connection attempt is retried.
     */
    public ConnectionState connState;
    public long closedTime;
    public long startTime;
    public String devName;
    public long lastSeen;
    /**
     * Connection phase timestamps: index 0 when processQueue starts connecting, 1 after
     * connectGatt, 2 on a state change, 3 when the first characteristic read is issued, 4 when the
     * link opens, 5 on a descriptor write and 6 when the version frame is sent. logConnectionTimes
     * prints the gaps and then zeroes the whole array.
     */
    public final long times[] = new long[9];
    public int failCount;
    public int discCount;

    /**
     * dev starts null, so isConnectable, isPairable and isReachable stay false until a peripheral
     * handle is attached.
     */
    public BtDevice(DeviceAddress addr, BluetoothConnector connector) {
        address = addr;
        this.connector = connector;
        connState = ConnectionState.ConnectionClosed;
        domain = connector.domain;
        seq = 0;
        gattSessionSign = 0;
        failCount = 0;
        discCount = 0;
    }

    /**
     * Connecting needs both a peripheral handle and a fully closed previous connection. A device
     * still in ConnectionConnecting is refused, which keeps processQueue from starting a second
     * connectGatt.
     */
    public boolean isConnectable() {
        return dev != null && connState == ConnectionState.ConnectionClosed;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isRestricted() {
        return (flags & 0x200) != 0;
    }

    @Override
    public boolean needsVendorFirmwareUpdate() {
        // Zero means the vendor firmware version is unknown, and then no update is claimed.
        // Example: a device on version 3 whose fixture lists 4 returns true; one on 0 returns
        // false whatever the fixture says.
        return vendorFirmware > 0 && fixture != null && fixture.vendorFirmware > vendorFirmware;
    }

    @Override
    public boolean needsAddonUpdate() {
        // Compares slot against the fixture's addonFirmware; a slot of 0 never needs an update.
        return slot > 0 && fixture != null && fixture.addonFirmware > slot;
    }

    /**
     * Returns the first exclusive command in queue order, taken from a copy of the queue.
     * addAction uses it to hold back a second exclusive command, and completeAction uses it to
     * pick the next one to release.
     */
    public final Command findExclusiveAction() {
        List<Command> actions;
        synchronized (queue) {
            actions = new LinkedList<Command>(queue);
        }
        for (Command action : actions) {
            if (action.exclusive) {
                return action;
            }
        }
        return null;
    }

    public boolean isRelayed() {
        return false;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public boolean isBluetoothDevice() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return connState == ConnectionState.ConnectionOpened;
    }

    @Override
    public boolean isClosed() {
        return connState == ConnectionState.ConnectionClosed;
    }

    @Override
    public boolean isPaired() {
        // A nonzero advertised network id alone counts as paired, even before a unit id is known.
        return nwid != 0L || hasUnitId();
    }

    @Override
    public boolean isPairable() {
        // Restricted devices (flag 0x200) are never offered for pairing, even when unpaired and in
        // range.
        return !isPaired() && dev != null && !isRestricted();
    }

    /**
     * Advertising within the last 60 s.
     */
    @Override
    public boolean isReachable() {
        return dev != null && System.currentTimeMillis() - lastSeen < 60000L;
    }

    @Override
    public boolean hasSignal() {
        // updateRssi stores only negative readings, so 0 here means no reading has been taken yet.
        return rssi < 0;
    }

    @Override
    public boolean isHidden() {
        return domain.isIgnoredUnit(this);
    }

    @Override
    public boolean isProduction() {
        return fixture != null && fixture.status != FixtureStatus.FixtureStatusNotFound;
    }

    @Override
    public boolean isOn() {
        return unit != null && unit.on;
    }

    @Override
    public boolean canManage() {
        return network != null && network.isManager();
    }

    @Override
    public boolean isUpgradeReady() {
        // Requires a network to compare against; getCompatibility then decides, and only the
        // NeedsUpdate result counts here.
        return network != null && getCompatibility(network) == Compatibility.CompatibilityNeedsUpdate;
    }

    @Override
    public boolean supportsLongRange() {
        return getCpuType() == CpuType.CPU_nRF52;
    }

    @Override
    public boolean usesWideSignalBar() {
        return supportsLongRange();
    }

    public boolean isGatewayMode() {
        return false;
    }

    @Override
    public boolean isNearby() {
        // The range runs from -65 inclusive to -1: -65 is nearby, -66 is not, and 0 (no reading)
        // is not.
        return -65 <= rssi && rssi < 0;
    }

    /**
     * Pairing passes the challenge response to checkChallengeResponse only when this returns true;
     * here it always returns false.
     */
    public boolean checkChallenge(BinaryReader r, int flags) {
        return false;
    }

    @Override
    public DeviceAddress getAddress2() {
        return address;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return dev;
    }

    @Override
    public boolean hasBluetoothDevice() {
        return dev != null;
    }

    @Override
    public boolean isTrusted() {
        return !untrusted;
    }

    @Override
    public FirmwareGrade getFirmwareGrade() {
        return (flags & 0x10) != 0 ? FirmwareGrade.FirmwareGradeExtended : FirmwareGrade.FirmwareGradeRegular;
    }

    @Override
    public CpuType getCpuType() {
        return (flags & 0x40) != 0 ? CpuType.CPU_nRF52 : CpuType.CPU_nRF51;
    }

    @Override
    public boolean needsFirmwareUpdate() {
        // Any protocol below 5 always needs an update. Otherwise an update is needed only when the
        // known firmware is older than the fixture's and a signal reading exists. Example:
        // protocol 5, firmware 10, fixture 12, rssi -70 gives true; the same device with rssi 0
        // gives false.
        return protocolVersion < 5 ||
                (firmware > 0 && fixture != null && fixture.getFirmwareVersion() > firmware && rssi < 0);
    }

    @Override
    public boolean canBeGateway() {
        // A missing network counts as protocol 0. Examples: protocol 1 gives true; protocol 3 on a
        // network whose lastUsedProtocol is 1 gives true; protocol 3 with no network also gives
        // true; protocol 3 on a network that last used 2 gives false; protocol 5 or above always
        // gives false.
        return
                (protocolVersion < 2 || (network != null ? network.lastUsedProtocol : 0) < 2) &&
                        protocolVersion < 5;
    }

    public Role getUserRole() {
        return Role.RoleDenied;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public String name() {
        return devName;
    }

    @Override
    public boolean supportsExtendedMode() {
        return (flags & 0x4000) != 0;
    }

    @Override
    public int getUnitId() {
        return unitId;
    }

    @Override
    public float signalStrength() {
        // Maps RSSI linearly from -100 (0.0) to -40 (1.0) and clamps outside that range. For
        // example, -70 gives (−70 + 100) / 60 = 0.5, and -30 gives 1.0. 0 means no reading and
        // yields 0.
        if (rssi == 0) {
            return 0.0f;
        }
        if (rssi > -40) {
            return 1.0f;
        }
        if (rssi < -100) {
            return 0.0f;
        }
        return (rssi + 100) / 60.0f;
    }

    @Override
    public int compareTo(Object o) {
        // Sort order for device lists. Devices the domain ignores go last. Within the same
        // network, devices without a unit id come before those with one, and ties are broken by
        // address, with a null address first. Across networks, ordering is by network name or
        // uuid, as described below.
        Device dev = (Device) o;
        boolean ignore = connector.domain.isIgnoredUnit(this);
        boolean devIgnore = connector.domain.isIgnoredUnit(dev);
        if (ignore != devIgnore) {
            return ignore ? 1 : -1;
        }

        app.core.model.Unit n2 = dev.getNetwork();
        DeviceAddress devAddr = dev.getAddress2();
        if (network == n2) {
            if (hasUnitId() == dev.hasUnitId()) {
                return Objects.equals(address, devAddr) ? 0 : (address == null) ? -1 : address.compareTo(devAddr);
            }
            return hasUnitId() ? 1 : -1;
        }

        // Across networks with equal unit-id status, two loaded networks are compared by name. If
        // either network is missing or both have the same loaded state, their uuid strings are
        // compared instead, with "" standing for a missing one, so a device with no network sorts
        // ahead of one with a uuid. If only one is loaded, the loaded network's device comes
        // first.
        if (hasUnitId() == dev.hasUnitId()) {
            String n1 = "", n2s = "";
            if (network != null && network.isLoaded() && n2 != null && n2.isLoaded()) {
                n1 = network.name != null ? network.name : "";
                n2s = n2.name != null ? n2.name : "";
                return n1.compareTo(n2s);
            }
            if (network == null || n2 == null || network.isLoaded() == n2.isLoaded()) {
                n1 = network != null && network.uuid != null ? network.uuid : "";
                n2s = n2 != null && n2.uuid != null ? n2.uuid : "";
            } else {
                if (network.isLoaded()) {
                    return -1;
                }
                return 1;
            }
            return n1.compareTo(n2s);
        }
        return hasUnitId() ? 1 : -1;
    }

    @Override
    public app.core.model.Unit getNetwork() {
        return network;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    public byte[] passThrough(byte[] data) {
        return data;
    }

    @Override
    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Only a connection that is not already closed gets its MTU, service, session key and timing
     * log reset; closedTime is stamped only when the link had actually opened. The proxy and
     * monitor reset below runs on every call, so calling this twice is harmless.
     */
    public void resetConnection() {
        if (connState != ConnectionState.ConnectionClosed) {
            mtu = 23;
            if (connState == ConnectionState.ConnectionOpened) {
                closedTime = System.currentTimeMillis();
            }
            connState = ConnectionState.ConnectionClosed;
            gattService = null;
            logConnectionTimes();
            gattSessionKey = null;
        }
        // Puts the proxy back to idle and marks its conflict state unknown, then calls
        // monitor.update(false).
        if (gatewayProxy != null) {
            gatewayProxy.state = GatewayState.GatewayStateIdle;
            ConflictMonitor monitor = gatewayProxy.monitor;
            if (monitor != null) {
                monitor.state = ConflictState.ConflictStateUnknown;
                monitor.update(false);
            }
        }
    }

    public synchronized void reconnect() {
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    /**
     * While a peripheral handle is held, this drops it and tears down the connection.
     * expireStaleActions calls it with null when the device stops advertising.
     */
    public void setDevice(BluetoothDevice bt) {
        if (dev != null) {
            dev = null;
            disconnect();
        }
    }

    @Override
    public int getSlot() {
        return slot;
    }

    @Override
    public boolean isSecured() {
        return (flags & 0x20) != 0;
    }

    /**
     * The target network is the unit's own session, with no group.
     */
    public void pairToNetwork(Unit unit, boolean onGateway, ResultCallback callback) {
        startPairing(unit, null, unit.session, onGateway, callback);
    }

    /**
     * Pairing proceeds only if the target network has a uuid and a visitor key, has a manager key
     * or this device is in gateway mode, and this device has no positive unit id yet. Otherwise
     * the callback is told false at once and nothing is queued.
     */
    public final void startPairing(final Unit pairUnit, final Cell group, final app.core.model.Unit targetNetwork,
                                   final boolean onGateway, ResultCallback callback) {
        if (targetNetwork != null && (isGatewayMode() || targetNetwork.managerKey != null)
                && targetNetwork.visitorKey != null && targetNetwork.uuid != null && this.unitId <= 0) {
            Command action = new Command(this) {
                public Unit pairedUnit;
                // set once the pair characteristic may receive the pair request
                public boolean challengeSent;
                public byte[] digest;

                // Looks up the pair characteristic on the open service. Without it, or when the
                // first send fails, the command is removed and reports failure.
                @Override
                public void start(Command cmd) {
                    boolean started;
                    if ((cmd.chr = cmd.m_device.findCharacteristic(BluetoothConnector.BtPairChrId)) != null) {
                        Unit u1 = pairUnit;
                        // If the unit's details are marked as needing a refresh, they are synced
                        // through the network's gateway runner before pairing.
                        if (u1 != null && u1.getDetails().needsRefresh) {
                            ActionRunner runner = targetNetwork.gatewayLink.runner;
                            if (runner != null) {
                                runner.syncUnit(pairUnit);
                            }
                        }
                        // In gateway mode with onGateway, notifications are enabled first and the
                        // challenge follows once the descriptor write completes. On every other
                        // path the pair request goes out directly, and challengeSent is set first
                        // so that the next write acknowledgement is read as the pair request's.
                        if (cmd.m_device.isGatewayMode() && onGateway) {
                            started = enableNotification();
                        } else {
                            challengeSent = true;
                            started = sendPairRequest(cmd);
                        }
                    } else {
                        started = false;
                    }
                    if (!started) {
                        Log2.debug("BtDevice.pairToNetwork failed");
                        cmd.m_device.completeAction(cmd, true);
                        finish(PairResult.PairResponseFailed);
                    }
                }

                // Gateway sequence: descriptor write done, then sendChallenge; the challenge's
                // write ack only sets challengeSent; a notification carries the signed response,
                // which is checked and followed by the pair request; the pair request's write ack
                // ends pairing. Returning true tells dispatchEvent to complete and remove this
                // command, so every path returns true only on a final outcome.
                @Override
                public boolean onEvent(Command cmd, GattEvent event) {
                    PairResult failed = PairResult.PairResponseFailed;
                    synchronized (this) {
                        // Only the descriptor this command enabled counts. If the challenge cannot
                        // be sent, the command finishes as failed and returns true to be removed;
                        // otherwise it returns false and waits.
                        if (cmd.m_device.isGatewayMode()) {
                            BluetoothGattDescriptor descr = cmd.descr;
                            if (descr != null && descr == event.descriptor
                                    && event.type == GattEventType.Event_didUpdateNotificationStateForCharacteristic) {
                                boolean sent = sendChallenge(cmd);
                                if (!sent) {
                                    finish(failed);
                                }
                                return !sent;
                            }
                        }
                        BluetoothGattCharacteristic chr = event.characteristic;
                        boolean ok = false;
                        if (chr != cmd.chr) {
                            return false;
                        }
                        // Write acknowledgements take this branch, and so does any event outside
                        // gateway mode. A changed-value notification in gateway mode reaches the
                        // signature check below only after challengeSent is set.
                        if (!cmd.m_device.isGatewayMode()
                                || event.type != GattEventType.Event_didChangedValueForCharacteristic || !challengeSent) {
                            if (!cmd.done && event.type == GattEventType.Event_didWriteValueForCharacteristic) {
                                if (cmd.m_device.isGatewayMode() && !challengeSent) {
                                    challengeSent = true;
                                    return false;
                                }
                                cmd.done = true;
                                Log2.debug("pairing done " + event.status + " callback=" + cmd.cb);
                                // Success needs a GATT success status and a paired unit, and the
                                // device's unit id must still be 0 or already equal the unit's
                                // deviceId. A status error or a mismatched id reports failure.
                                if (event.status == BluetoothGatt.GATT_SUCCESS) {
                                    Unit u1 = this.pairedUnit;
                                    if (u1 != null) {
                                        int id = BtDevice.this.unitId;
                                        if (id == 0 || id == u1.deviceId) {
                                            ok = true;
                                        }
                                    }
                                }
                                finish(ok ? PairResult.PairResponseOK : failed);
                                return true;
                            }
                            return false;
                        }
                        // The notification value is parsed only when checkChallenge accepts it. A
                        // rejected or empty value, or any failed check, finishes as failed and
                        // removes the command.
                        byte[] value = cmd.chr.getValue();
                        if (value != null) {
                            BinaryReader reader = new BinaryReader(value);
                            if (cmd.m_device.checkChallenge(reader, 1)) {
                                ok = checkChallengeResponse(cmd, reader);
                            }
                        }
                        if (!ok) {
                            finish(failed);
                        }
                        return !ok;
                    }
                }

                // Treats pairing as done when the device already reports the target network and
                // the paired unit's id, even though no write acknowledgement arrived.
                @Override
                public void onTimer() {
                    if (BtDevice.this.address != null && !done) {
                        BtDevice device = BtDevice.this;
                        if (device.network == targetNetwork) {
                            Unit u1 = this.pairedUnit;
                            if (u1 != null && device.unitId == u1.deviceId) {
                                Log2.debug(this + "pairing completed from timer");
                                m_device.completeAction(this, true);
                                finish(PairResult.PairResponseOK);
                            }
                        }
                    }
                }

                // The response must start with byte 11, followed by a 4-byte key id and a 64-byte
                // signature over the digest stored by sendChallenge. An unknown or invalid key, or
                // a signature that fails, ends as PairResponseUntrusted, which marks the device
                // untrusted. A read error only returns false, leaving onEvent to finish with a
                // plain failure.
                public final boolean checkChallengeResponse(Command cmd, BinaryReader reader) {
                    PairResult untrustedResult = PairResult.PairResponseUntrusted;
                    try {
                        Log2.debug("checkChallenge: " + UiUtils.toHex(reader.buffer()));
                        if (reader.readByte() != 11) {
                            Log2.debug("not challenge");
                            finish(PairResult.PairResponseFailed);
                            return false;
                        }
                        int keyId = reader.readInt();
                        NetworkKey key = BtDevice.this.domain.findKey(keyId);
                        if (key != null && key.valid) {
                            Log2.debug("checkChallenge: keyId=" + keyId + " key=" + UiUtils.toHex(key.key));
                            byte[] signature = reader.readBytes(64);
                            Log2.debug("signature " + UiUtils.toHex(signature));
                            boolean verified = cmd.m_device.verifySignature(key, digest, signature);
                            Log2.debug("verify key=" + keyId + ", ok=" + verified);
                            if (verified) {
                                return sendPairRequest(cmd);
                            }
                            finish(untrustedResult);
                            return false;
                        }
                        Log2.debug("no key " + keyId + " pk=" + key);
                        finish(untrustedResult);
                        return false;
                    } catch (IOException x) {
                        Log2.error("checkChallengeResponse " + x, x);
                        return false;
                    }
                }

                // Can be reached more than once. Clearing pairedUnit and cb after the first call
                // means finishUnitAdd and the callback each run at most once. A successful result
                // also takes the device off the domain's ignore list.
                public final void finish(PairResult result) {
                    cancel();
                    boolean ok = result == PairResult.PairResponseOK;
                    if (result == PairResult.PairResponseUntrusted) {
                        m_device.untrusted = true;
                    }
                    Unit u1 = this.pairedUnit;
                    if (u1 != null) {
                        targetNetwork.finishUnitAdd(u1, group, BtDevice.this, ok);
                        this.pairedUnit = null;
                    }
                    if (ok) {
                        targetNetwork.domain.removeIgnoredUnit(BtDevice.this);
                        ResultCallback c = this.cb;
                        if (c != null) {
                            c.onResult(true);
                        }
                    } else {
                        ResultCallback c = this.cb;
                        if (c != null) {
                            c.onResult(false);
                        }
                    }
                    this.cb = null;
                    m_device.closeIfIdle();
                }

                // Builds a fresh 32-byte nonce, keeps a digest of the device address, the session
                // key and that nonce for checkChallengeResponse, and sends byte 11 followed by the
                // nonce. A missing session key or address makes the digest step throw, and the
                // method then returns false.
                public final boolean sendChallenge(Command cmd) {
                    byte[] nonce = UiUtils.randomBytes(32);
                    BtDevice device = cmd.m_device;
                    try {
                        ByteWriter writer = new ByteWriter(60);
                        writer.write(device.getAddress2().bytes);
                        writer.write(device.gattSessionKey);
                        writer.write(nonce);
                        this.digest = writer.digest();
                        Log2.debug("digest " + UiUtils.toHex(this.digest));
                    } catch (Exception x) {
                        Log2.error("sendChallenge " + x, x);
                        return false;
                    }
                    // The send happens under the device lock so that the nextSign number and the
                    // write stay paired when two threads send at once.
                    CommandWriter w = new CommandWriter(cmd.m_device, AuthType.AuthTypeNone, 33, true, 6);
                    try {
                        w.writeByte(11);
                        w.write(nonce);
                    } catch (IOException x) {
                        return false;
                    }
                    synchronized (cmd.m_device) {
                        return w.send(cmd.chr, 2, cmd.m_device.nextSign());
                    }
                }

                // Sends only while the device has no unit id and the pair characteristic is known.
                // The unit is created through targetNetwork.addDeviceUnit the first time unless
                // one was supplied, and is reused on retries.
                public final boolean sendPairRequest(Command cmd) {
                    BtDevice device = BtDevice.this;
                    boolean sent = false;
                    if (device.unitId == 0 && cmd.chr != null) {
                        if (pairedUnit == null) {
                            pairedUnit = pairUnit == null ? targetNetwork.addDeviceUnit(device, null) : pairUnit;
                        }
                        if (pairedUnit != null) {
                            CommandWriter w = new CommandWriter(cmd.m_device, AuthType.AuthTypeNone, 43, true, 6);
                            byte[] uuid = UiUtils.decodeBytes(targetNetwork.uuid);
                            try {
                                w.writeByte(1);
                                // Gateway layout: visitor key, network uuid, channel mask, a mode
                                // byte whose bit 128 marks the extended grade, the unit id, and
                                // the serialized key store. Example: mode ordinal 1 on an
                                // extended-grade network gives the byte 129.
                                if (BtDevice.this.isGatewayMode()) {
                                    w.write(targetNetwork.visitorKey);
                                    w.write(uuid);
                                    w.writeShort(targetNetwork.channels);
                                    w.writeByte(targetNetwork.mode.ordinal() | (targetNetwork.grade == FirmwareGrade.FirmwareGradeExtended ? 128 : 0));
                                    w.writeByte(pairedUnit.deviceId);
                                    w.write(targetNetwork.getKeyStore().toBytes());
                                } else {
                                    w.writeByte(pairedUnit.deviceId);
                                    w.write(uuid);
                                    w.write(targetNetwork.managerKey);
                                    w.write(targetNetwork.visitorKey);
                                    w.writeShort(targetNetwork.channels);
                                    w.writeByte(targetNetwork.mode.ordinal());
                                }
                            } catch (IOException x) {
                                return false;
                            }
                            // The unit id is checked again under the device lock, because a status
                            // update may assign it between building the frame and sending it.
                            synchronized (cmd.m_device) {
                                if (BtDevice.this.unitId == 0) {
                                    sent = w.send(cmd.chr, 2, cmd.m_device.nextSign());
                                }
                            }
                        }
                    }
                    if (sent) {
                        complete();
                    }
                    return sent;
                }

                @Override
                public void onTimeout(Command cmd) {
                    Log2.debug("pairing timeout");
                    finish(PairResult.PairResponseTimeout);
                }
            };
            // A 15-second timeout, armed when the command is queued. Exclusive commands in gateway
            // mode run one at a time.
            action.cb = callback;
            action.timeoutMillis = 15000L;
            action.exclusive = isGatewayMode();
            addAction(action);
            Log2.debug(this + " dispatch pair action " + action);
            return;
        }
        Log2.debug("pairToNetwork called with unassigned network");
        if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * Pre-increment, so the first frame after a new link carries 1.
     */
    public int nextSign() {
        return ++gattSessionSign;
    }

    /**
     * Returns true only when it drops the device. That happens when a handle is held, more than 60
     * s have passed since lastSeen, and the device is not in the open-without-proxy state. Every
     * unfinished queued command then receives onTimeout, marked done and running first so that
     * nothing restarts it.
     */
    public boolean expireStaleActions() {
        if (dev == null) {
            return false;
        }
        final long now = System.currentTimeMillis();
        final long diff = now - lastSeen;
        // A device still seen recently is kept. Even then, a connection attempt stuck in
        // ConnectionConnecting for 15 s or more is torn down.
        if ((connState == ConnectionState.ConnectionOpened && !connected()) || diff < 60000L) {
            if (connState == ConnectionState.ConnectionConnecting &&
                    now - startTime >= 15000L) {
                disconnect();
            }
            return false;
        }
        setDevice(null);
        List<Command> actions;
        synchronized (queue) {
            actions = new LinkedList<Command>(queue);
            queue.clear();
        }
        for (Command action : actions) {
            if (!action.done) {
                action.running = true;
                action.done = true;
                action.onTimeout(action);
            }
        }
        return true;
    }

    /**
     * True while a gateway proxy object is attached, regardless of connState.
     */
    public boolean connected() {
        return gatewayProxy != null;
    }

    /**
     * The GATT connection is closed only when no gateway proxy keeps it in use.
     */
    public void closeIfIdle() {
        if (!connected()) {
            closeGatt();
        }
    }

    /**
     * Offers one event to every queued command, using a copy of the queue. Commands that claim the
     * event are marked done and completed without individual reprocessing, and the queue is then
     * processed once, at once, so the next waiting command can start.
     */
    public void dispatchEvent(final GattEvent event) {
        List<Command> commands;
        synchronized (queue) {
            commands = new LinkedList<Command>(queue);
        }
        LinkedList<Command> list = new LinkedList<Command>();
        for (Command action : commands) {
            if (action.onEvent(action, event)) {
                action.done = true;
                list.add(action);
            }
        }
        if (!list.isEmpty()) {
            for (Command action : list) {
                completeAction(action, false);
            }
            scheduleProcessing(0);
        }
    }

    /**
     * Resets the per-link counters and the error flag, so the next status-133 failure counts as a
     * first error again. A proxy that has none gets a conflict monitor matching the device's
     * protocol, NewProtocolMonitor in gateway mode and LegacyProtocolMonitor otherwise.
     */
    public void onConnectionOpened(final BluetoothGatt gatt) {
        connState = ConnectionState.ConnectionOpened;
        Log2.debug("connection opened on " + gatt.getDevice().getAddress());
        times[4] = System.currentTimeMillis();
        seq = 0;
        gattSessionSign = 0;
        discCount = 0;
        failCount = 0;
        connectionError = false;

        if (gatewayProxy != null) {
            gatewayProxy.state = GatewayState.GatewayStateConnected;
            if (gatewayProxy.monitor == null && gatewayProxy.device != null && gatewayProxy.device.network != null) {
                gatewayProxy.monitor = gatewayProxy.device.isGatewayMode() ?
                        new NewProtocolMonitor(gatewayProxy.device.network) :
                        new LegacyProtocolMonitor(gatewayProxy.device.network);
            }
        }
    }

    public boolean verifySignature(NetworkKey key, byte data[], byte signature[]) {
        return false;
    }

    public int getMtu() {
        // With no negotiated size, the fallback is 158 in gateway mode and 23 otherwise; in this
        // class isGatewayMode is false, so mtu 0 gives 23.
        return mtu > 0 ? mtu : (isGatewayMode() ? 158 : 23);
    }

    public byte[] getCharacteristicKey() {
        return null;
    }

    /**
     * The key frames are signed with: the one the link was authenticated with.
     */
    public byte[] getSigningKey() {
        return getCharacteristicKey();
    }

    public void writeExtra(ByteWriter w, int nonce) {
    }

    /**
     * Sends one frame and blocks the caller up to 3 s for its write acknowledgement. The command
     * is queued already marked running, so processQueue never starts it; it exists only to catch
     * the ack through dispatchEvent. It is queued directly, without a timeout.
     */
    public synchronized void writeSignedData(final CommandWriter writer, BluetoothGattCharacteristic chr) {
        Command action = new Command(this) {
            @Override
            public boolean onEvent(Command thiz, GattEvent event) {
                if (event.type != GattEventType.Event_didWriteValueForCharacteristic) {
                    return false;
                }
                if (thiz.chr != event.characteristic) {
                    return false;
                }
                if (event.status != BluetoothGatt.GATT_SUCCESS) {
                    Log2.debug("writeSignedData status ERR:" + event.status);
                }
                // Wakes the thread waiting in wait(3000). That thread released this monitor while
                // waiting, which lets the callback thread enter here.
                synchronized (thiz.m_device) {
                    thiz.m_device.notifyAll();
                    Log2.debug("sendState accepted");
                    // A successful version frame flagged timeSync is followed by a time sync
                    // through the proxy.
                    if (writer.timeSync && event.status == BluetoothGatt.GATT_SUCCESS && BtDevice.this.connected()) {
                        Log2.debug("Send time to gateway");
                        BtDevice.this.gatewayProxy.sendTimeSync();
                    }
                    return true;
                }
            }
        };
        action.running = true;
        action.chr = chr;
        synchronized (queue) {
            queue.add(action);
        }
        // The frame uses auth level 2 in gateway mode and 1 otherwise, numbered by the
        // pre-incremented seq, so the first frame on a link is 1.
        if (writer.send(chr, isGatewayMode() ? 2 : 1, ++seq)) {
            Log2.debug("writeSignedData wait");
            try {
                BtDevice target = action.m_device;
                if (target == this) {
                    target.wait(3000L);
                }
            } catch (Throwable t) {
                Log2.error("sendState " + t, t);
            }
        } else {
            Log2.debug("writeSignedData failed");
        }
    }

    /**
     * Marks the command finished, cancels it and removes it. When the finished command was
     * exclusive, the next exclusive command still waiting is taken out and passed through
     * addAction again. Its running flag is already true, so it skips the hold-back check there and
     * is queued for real with its timeout armed.
     */
    public void completeAction(Command action, boolean postProcess) {
        action.running = true;
        action.done = true;
        action.cancel();
        synchronized (queue) {
            queue.remove(action);
        }
        if (action.exclusive) {
            Command a2 = findExclusiveAction();
            if (a2 != null) {
                synchronized (queue) {
                    queue.remove(a2);
                }
                addAction(a2);
            }
        }
        if (postProcess) {
            scheduleProcessing(0);
        }
    }

    /**
     * Without a proxy of its own, a command for a paired unit is handed to the device currently
     * open as its network's gateway link, but only when that link carries the same positive unit
     * id and, in gateway mode, the runner is authenticated. noRedirect keeps the command here.
     */
    public void addAction(final Command action) {
        if (!connected() && !action.noRedirect) {
            app.core.model.Unit network = this.network;
            if (network != null) {
                ActionRunner runner = network.gatewayLink.runner;
                BtDevice link1 = runner != null ? runner.device : null;
                if (link1 != null && link1.connState == ConnectionState.ConnectionOpened) {
                    if (link1.unitId == unitId && unitId > 0 &&
                            (!link1.isGatewayMode() || runner.state == GatewayState.GatewayStateAuthenticated)) {
                        Log2.debug(this + " redirect action to bluetoothGateway device " + link1);
                        action.m_device = link1;
                        link1.addAction(action);
                        return;
                    }
                }
            }
        }

        // A second exclusive command is held back, marked running so processQueue skips it, until
        // completeAction releases it.
        if (action.exclusive && findExclusiveAction() != null && !action.running) {
            action.running = true;
            synchronized (queue) {
                queue.add(action);
            }
            Log2.debug(this + " exclusive queud " + action);
            return;
        }

        // The timeout is armed at enqueue time, not when the command starts, so time spent waiting
        // for a connection counts toward it.
        action.running = false;
        if (action.timeoutMillis > 0L) {
            Handler h = connector.handler;
            if (h != null) {
                h.postDelayed(new ActionTimeout(this, action), action.timeoutMillis);
            }
        }
        synchronized (queue) {
            queue.add(action);
        }
        scheduleProcessing(0);
    }

    /**
     * Runs in two phases. While the link is not open and commands are waiting, it only tries to
     * connect and returns. Once the link is open, it starts every command not yet running and then
     * lets the proxy send its pending data.
     */
    public void processQueue() {
        if (connState != ConnectionState.ConnectionOpened && !queue.isEmpty()) {
            final BluetoothDevice bt;
            final BluetoothConnector connector = this.connector;
            // The state is checked and moved to ConnectionConnecting under the object lock, so a
            // second caller sees the new state and stops at isConnectable.
            synchronized (this) {
                if (this.connState == ConnectionState.ConnectionOpened && connected()) {
                    Log2.debug("already connected to " + this);
                    flushQueue();
                    return;
                } else if (!isConnectable()) {
                    Log2.debug("not connectable target " + this);
                    return;
                }
                gattSessionKey = null;
                startTime = System.currentTimeMillis();
                times[0] = startTime;

                this.connState = ConnectionState.ConnectionConnecting;
                if (gatewayProxy != null) {
                    gatewayProxy.state = GatewayState.GatewayStateConnecting;
                }
                bt = dev;
            }
            Log2.debug("connecting to " + this);
            // Connector-wide checks run under the connector lock. The connections list is pruned
            // before counting, and this device is added only after connectGatt returns a handle.
            synchronized (connector.lock) {
                Log2.debug("connectDevice " + this + " bt=" + bt + " count=" + connector.connections.size());
                if (bt != null) {
                    connector.prune();
                    boolean alreadyConnecting = false;
                    for (BtDevice d : connector.connections) {
                        if (d == this) {
                            alreadyConnecting = true;
                            break;
                        }
                    }
                    // each failed check tears down and retries the connection later
                    boolean retry = false;
                    if (alreadyConnecting) {
                        Log2.debug("connectDevice: should not happen, already connecting");
                        disconnect();
                        retry = true;
                    }
                    // At the connection limit, the last device in the connections list is
                    // disconnected to make room, and this attempt is retried.
                    if (!retry && !connector.connections.isEmpty() && connector.isAtConnectionLimit()) {
                        Log2.debug("too many connections " + connector.connections.size());
                        List<BtDevice> list = connector.connections;
                        list.get(list.size() - 1).disconnect();
                        retry = true;
                    }
                    if (!retry && gatt != null) {
                        Log2.debug("should not happen, old gatt exists!");
                        disconnect();
                        retry = true;
                    }
                    // A retry returns to ConnectionClosed and schedules processing 1 ms later,
                    // when isConnectable allows a fresh attempt.
                    if (retry) {
                        connState = ConnectionState.ConnectionClosed;
                        scheduleProcessing(1);
                    } else {
                        connector.setScanning(false, connector);
                        // Scanning is stopped before connecting, with autoConnect false and this
                        // object as the callback. If connectGatt returns null, the state stays
                        // ConnectionConnecting until the 15-second check in expireStaleActions
                        // disconnects it.
                        BluetoothGatt newGatt = bt.connectGatt(connector.context, false, this);
                        if (newGatt != null) {
                            gatt = newGatt;
                            connector.connections.add(this);
                            reconnecting = false;
                        }
                        Log2.debug("connected to device " + bt + " type=" + bt.getType() + " got " + newGatt);
                        times[1] = System.currentTimeMillis();
                    }
                } else {
                    Log2.debug("connectDevice null");
                }
            }
            return;
        }

        List<Command> actions;
        synchronized (queue) {
            actions = new LinkedList<Command>(queue);
        }
        for (Command action : actions) {
            // Outside gateway mode, every command not yet running starts. In gateway mode, a
            // command starts only if it is the device's current action, or if a characteristic key
            // exists and the command is not an unpair (or the device is relayed).
            if ((!action.running) &&
                    (!isGatewayMode() || action == action.m_device.getCurrentAction() ||
                            action.m_device.getCharacteristicKey() != null && (!action.unpair || action.m_device.isRelayed()))) {
                action.running = true;
                action.start(action);
            }
        }
        if (connected()) {
            flushQueue();
        }
    }

    /**
     * In gateway mode, pending proxy data waits until a characteristic key exists.
     */
    public void flushQueue() {
        if (gatewayProxy != null && (!isGatewayMode() || getCharacteristicKey() != null)) {
            gatewayProxy.sendPending();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The event reaches the commands first, so a failed status is seen by them before
        // connectionError is raised.
        GattEvent event = new GattEvent(GattEventType.Event_didWriteValueForCharacteristic);
        event.characteristic = characteristic;
        event.status = status;
        dispatchEvent(event);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionError = true;
            Log2.debug("onCharacteristicWrite " + gatt.getDevice().getAddress() + " status=" + status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The logged duration is from connection start to link open, not to this write.
        times[5] = System.currentTimeMillis();

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log2.debug("onDescriptorWrite " + gatt.getDevice().getAddress() +
                    " descriptor=" + descriptor.getUuid() + " status=" + status + " time=" +
                    (times[4] - times[0]));
            connectionError = true;
        }
        GattEvent event = new GattEvent(GattEventType.Event_didUpdateNotificationStateForCharacteristic);
        event.characteristic = null;
        event.descriptor = descriptor;
        event.status = status;
        dispatchEvent(event);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications carry no status, so 0, the value of GATT_SUCCESS, is used.
        GattEvent event = new GattEvent(GattEventType.Event_didChangedValueForCharacteristic);
        event.characteristic = characteristic;
        event.status = 0;
        dispatchEvent(event);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        GattEvent event = new GattEvent(GattEventType.Event_didUpdateValueForCharacteristic);
        event.characteristic = characteristic;
        event.status = status;
        dispatchEvent(event);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionError = true;
            Log2.debug("onCharacteristicRead " + gatt.getDevice().getAddress() + " status=" + status);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor reads and RSSI reads are not dispatched to commands; a failure only raises
        // connectionError.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionError = true;
            Log2.debug("onDescriptorRead " + gatt.getDevice().getAddress() + " status=" + status);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionError = true;
            Log2.debug("onReadRemoteRssi " + gatt.getDevice().getAddress() + " status=" + status);
        }
    }

    /**
     * Returns null until service discovery has stored gattService. The requested UUID is converted
     * when altUUIDs is set, so callers always pass the base UUID.
     */
    public BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        if (gattService == null) {
            return null;
        }
        uuid = altUUIDs ? BluetoothConnector.toAltUuid(uuid) : uuid;
        List<BluetoothGattCharacteristic> chrs = gattService.getCharacteristics();
        if (chrs != null) {
            for (BluetoothGattCharacteristic c : chrs) {
                if (c != null && Objects.equals(c.getUuid(), uuid)) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                Log2.debug("service " + service.getUuid());
                if (uuidMatches(service.getUuid(), BluetoothConnector.BtServiceId)) {
                    Log2.debug("lumora found");
                    gattService = service;
                    List<BluetoothGattCharacteristic> chrs = service.getCharacteristics();
                    for (BluetoothGattCharacteristic chr : chrs) {
                        Log2.debug("chr " + chr.getUuid());
                    }
                    BluetoothGattCharacteristic chr = findCharacteristic(
                            altUUIDs ? BluetoothConnector.BtForgeChrId : BluetoothConnector.BtMainChrId);
                    if (chr != null) {
                        Log2.debug("found " + (altUUIDs ? BluetoothConnector.BtForgeChrIdFinal : BluetoothConnector.BtMainChrId));
                        gatt.readCharacteristic(chr);
                        times[3] = System.currentTimeMillis();
                    } else {
                        onConnectionOpened(gatt);
                    }
                }
            }
            return;
        }
        connectionError = true;
        Log2.debug("onServicesDiscovered failed " + status);
        disconnect();
        scheduleProcessing(1000);
    }

    /**
     * With a proxy the proxy does the closing; without one the GATT is released here and the state
     * is reset.
     */
    public void disconnect() {
        if (gatewayProxy != null) {
            gatewayProxy.close();
        } else {
            closeGatt();
        }
    }

    /**
     * The handle is released and cleared under the object lock so that onConnectionStateChange
     * cannot swap in a new one halfway through; the state reset follows outside it.
     */
    public void closeGatt() {
        synchronized (this) {
            BluetoothConnector.releaseGatt(gatt, this);
            gatt = null;
        }
        resetConnection();
    }

    /**
     * Callbacks with status 257 are ignored entirely. newState 2 is the Android connected state:
     * with GATT success, reconnect runs on a new thread; any other combination tears the link
     * down.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        Log2.debug("onConnectionStateChange status=" + status + " newState=" + newState + " address=" + (gatt != null ? gatt.getDevice().getAddress() : "null") + " gatt=" + gatt);
        times[2] = System.currentTimeMillis();
        super.onConnectionStateChange(gatt, status, newState);
        if (gatt == null) {
            return;
        }

        if (status == 257) {
            return;
        }

        // The first status 133 on a connect only sets connectionError and falls through to the
        // teardown below. Only a repeat before the link opens starts GattReconnector.
        if (newState == 2 && status == 133) {
            // second error in a row: restart the connection on its own thread
            if (connectionError) {
                (new Thread(new GattReconnector(gatt))).start();
                return;
            }
            connectionError = true;
        }
        boolean disconnect;
        // If the callback reports a different GATT object than the one held, the old one is
        // released and the reported one adopted, so later closes act on the live handle.
        synchronized (this) {
            if (this.gatt != null) {
                if (this.gatt != gatt) {
                    Log2.debug("disconnect m_gatt" + this.gatt + ", new gatt " + gatt);
                    BluetoothConnector.releaseGatt(this.gatt, null);
                    this.gatt = gatt;
                }
            } else {
                Log2.debug("should not happen, m_gatt null");
                this.gatt = gatt;
            }
            if (newState == 2 && status == BluetoothGatt.GATT_SUCCESS) {
                (new Thread(this::reconnect)).start();
                disconnect = false;
            } else {
                disconnect = true;
            }
        }

        // connState is read before disconnect, because the teardown resets it to closed.
        // Processing is rescheduled after 1 s when there is no proxy and either the peripheral
        // reported connected or an attempt was in progress.
        if (disconnect) {
            boolean cancelled = connState == ConnectionState.ConnectionConnecting;
            this.disconnect();
            if (!this.connected()) {
                if (newState == 2 || cancelled) {
                    this.scheduleProcessing(1000);
                }
            }
        }
    }

    /**
     * With a handler, posts message 2 carrying this device after the delay. Without one, the queue
     * is processed synchronously on the calling thread and the delay is ignored.
     */
    public void scheduleProcessing(int delay) {
        Handler h = connector.handler;
        if (h != null) {
            h.sendMessageDelayed(h.obtainMessage(2, this), delay);
        } else {
            processQueue();
        }
    }

    /**
     * Collects connection and firmware state as JSON. Optional objects are reported only as
     * present ("assigned"), and a JSONException stops filling but still returns what was added.
     */
    public JSONObject buildDiagnostics() {
        JSONObject json = new JSONObject();
        try {
            if (address != null) {
                json.put("address", address.hexString());
            }
            if (dev != null) {
                json.put("peripheral", dev + " " + dev.getName());
            }
            if (devName != null) {
                json.put("name", devName);
            }
            json.put("firmware", firmware);
            json.put("vendorFirmware", vendorFirmware);
            // The network id is printed as 12 zero-padded hex digits: an nwid of 26 becomes
            // "00000000001a".
            json.put("networkUUID", String.format("%012x", nwid));
            if (network != null) {
                json.put("network", "assigned");
            }
            if (unit != null) {
                json.put("unit", "assigned");
            }
            if (fixture != null) {
                json.put("fixtureStatus", fixture.status.ordinal());
                json.put("type", fixture.id);
            }
            json.put("unitID", unitId);
            json.put("vendorID", vendorId);
            json.put("flags", flags & 0xffff);
            json.put("protocolVersion", protocolVersion);
            json.put("state", connState.ordinal());
            json.put("rssi", rssi);
            json.put("updateState", updateState);
        } catch (JSONException x) {
            Log2.error(this + " buildDiagnostics " + x, x);
        }
        return json;
    }

    @Override
    public boolean equals(Object dev2) {
        if (dev2 != this && address != null && dev2 instanceof BtDevice && ((Device) dev2).getAddress2() != null) {
            return address.equals(((Device) dev2).getAddress2());
        }
        return super.equals(dev2);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "BtDevice(addr=%s, id=%d, network=%x, type=%d, conn=%s, " +
                        " peri=%s, gatt=%s, fixture=%s, fixtureStatus=%s, rssi=%d, conformant=%s, cpu=%s, protocol=%d, flags=%x, mtu=%d)",
                address, unitId, nwid, fixture != null ? fixture.id : 0, connState, dev, gatt, fixture,
                fixture != null ? fixture.status : 0, rssi, altUUIDs, getCpuType(), protocolVersion,
                flags, mtu);
    }

    /**
     * Runs only with a proxy and outside gateway mode. After refreshing the monitor, a device at
     * protocol 1 or above with a network gets the three-byte version frame 0, 1, 11 on the forge
     * characteristic. The frame has timeSync set, so its acknowledgement triggers a time sync in
     * writeSignedData.
     */
    public void onConnected() {
        if (connected() && !isGatewayMode()) {
            final ActionRunner gateway = gatewayProxy;
            if (gateway.monitor != null) {
                gateway.monitor.refresh();
            }
            Log2.debug(gateway + " sendVersion " + gateway.device.flags + " network=" + (gateway.device.network != null ? gateway.device.network.name : null) + " m_protocolVersion=" + gateway.device.protocolVersion);
            gateway.device.times[6] = System.currentTimeMillis();
            if (gateway.device.protocolVersion >= 1 && gateway.device.network != null) {
                BluetoothGattCharacteristic chr = gateway.device.findCharacteristic(BluetoothConnector.BtForgeChrId);
                if (chr != null) {
                    CommandWriter w = new CommandWriter(gateway.device, AuthType.AuthTypeVisitor, 10, false, 6);
                    w.timeSync = true;
                    try {
                        w.writeByte(0);
                        w.writeByte(1);
                        w.writeByte(11);
                    } catch (IOException x) {
                        Log2.error(gateway + " sendVersion " + x, x);
                        return;
                    }
                    gateway.device.writeSignedData(w, chr);
                }
            }
        }
    }

    /**
     * Data is handed to the proxy only while one exists; otherwise it is dropped silently.
     */
    public void writeGatewayData(byte[] data) throws IOException {
        if (connected()) {
            gatewayProxy.handleGatewayData(new BinaryReader(data));
        }
    }

    public static enum PairResult {
        PairResponseOK, PairResponseFailed, PairResponseTimeout, PairResponseUntrusted
    }

    /**
     * Prints the gap between each pair of neighbouring timestamps and stops at the first phase
     * that never happened. Example: phases 0 to 4 set and 5 zero prints connect, connchange,
     * services and opened, then a total labelled "nogw" without a proxy or "error opened" with
     * one. When all are set it prints a plain total, then clears every timestamp for the next
     * attempt.
     */
    public void logConnectionTimes() {
        if (!Log2.debugEnabled) {
            return;
        }
        if (times[0] > 0l) {
            String labels[] = {"connect", "connchange", "services", "opened", "descriptor", "version", "time", "state"};
            for (int i = 1; i < times.length; ++i) {
                Log2.debug("connection time " + labels[i - 1] + ": " + (times[i] - times[i - 1]));
                if (i + 1 < times.length && times[i + 1] == 0l) {
                    String label = "nogw";
                    if (connected()) {
                        label = "error " + labels[i - 1];
                    }
                    Log2.debug("connection time " + label + " total: " + (times[i] - times[0]));
                    break;
                } else if (i == times.length - 1) {
                    Log2.debug("connection time total: " + (times[i] - times[0]));
                }
            }
            Arrays.fill(times, 0L);
        }
    }

    @Override
    public int getUpdateState() {
        return updateState;
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    /**
     * Listeners on the device's network hear deviceFound only when the unit actually changes;
     * setting the same unit, or any unit while no network is assigned, notifies nobody.
     */
    public void setUnit(Unit unit) {
        if (unit != this.unit) {
            this.unit = unit;
            ObservableModel emitter = network;
            if (emitter != null) {
                emitter.dispatchEvent(NetworkEvent.deviceFound, this);
            }
        }
    }

    @Override
    public Fixture getFixture() {
        return fixture;
    }

    /**
     * The first assignment is silent; a later change to a different non-null fixture notifies the
     * domain with fixtureWasLoaded.
     */
    public void setFixture(Fixture f) {
        if (fixture == null) {
            fixture = f;
        } else if (fixture != f) {
            fixture = f;
            if (f != null) {
                domain.dispatchEvent(NetworkEvent.fixtureWasLoaded, f);
            }
        }
    }

    /**
     * The expected UUID is converted when altUUIDs is set, while the reported one is used as
     * given.
     */
    public boolean uuidMatches(UUID uuid, UUID expected) {
        return uuid.equals(altUUIDs ? BluetoothConnector.toAltUuid(expected) : expected);
    }

    @Override
    public boolean hasUnitId() {
        return unitId > 0;
    }

    /**
     * Assigning a positive id takes the device off the domain's ignore list; 0 or a negative id
     * leaves that list unchanged.
     */
    public void setUnitId(int id) {
        unitId = id;
        if (hasUnitId()) {
            domain.removeIgnoredUnit(this);
        }
    }

    @Override
    public int getVendorFirmware() {
        return vendorFirmware;
    }

    @Override
    public int getFirmware() {
        return firmware;
    }

    @Override
    public Compatibility getCompatibility(app.core.model.Unit nw) {
        Compatibility ok = Compatibility.CompatibilityOK;
        if (getCpuType() == CpuType.CPU_nRF52) {
            FirmwareGrade grade = getFirmwareGrade();
            if (grade != nw.grade) {
                return Compatibility.CompatibilityNeedsUpdate;
            }
            if (grade == FirmwareGrade.FirmwareGradeExtended && !isSecured() && nw.grade != FirmwareGrade.FirmwareGradeExtended) {
                return Compatibility.CompatibilityNo;
            }
            return ok;
        }
        if (nw.grade != FirmwareGrade.FirmwareGradeRegular) {
            return Compatibility.CompatibilityNo;
        }
        if (nw.mode != NetworkMode.NetworkMode2M && !(protocolVersion >= 1))
            return Compatibility.CompatibilityNeedsUpdate;
        return ok;
    }

    /**
     * Queues a 15-second unpair command whose callback is wrapped in UnpairCallback with the
     * current unit, and marks that unit as updating meanwhile. The unpair flag holds the command
     * back in gateway mode until the link has a characteristic key.
     */
    public void unpair(final ResultCallback callback) {
        Command action = new Command(this) {
            @Override
            public void start(final Command action) {
                final BtDevice device = action.m_device;
                // In gateway mode, only a user whose role includes admin may unpair; otherwise the
                // command ends at once with a false result.
                if (BtDevice.this.isGatewayMode() && !action.m_device.getUserRole().includes(Role.RoleAdmin)) {
                    Log2.debug(action.m_device + " unpair failed " + action.m_device.getUserRole());
                    device.completeAction(action, true);
                    if (action.cb != null) {
                        action.cb.onResult(false);
                    }
                    action.m_device.closeIfIdle();
                    return;
                }

                action.chr = action.m_device.findCharacteristic(BluetoothConnector.BtPairChrId);
                boolean b = false;
                Log2.debug(action.m_device + "start unpair with callback");
                if (action.chr != null) {
                    // The manager-authorised frame is sent under the device lock, so its sign
                    // number from nextSign matches the order of the writes.
                    CommandWriter w = new CommandWriter(device, 2, AuthType.AuthTypeManager);
                    synchronized (device) {
                        b = w.send(action.chr, 2, device.nextSign());
                    }
                }
                // After a successful send on a network this user administers, the unit is synced
                // through the gateway runner. The final result still waits for the write
                // acknowledgement in onEvent.
                if (b) {
                    complete();

                    app.core.model.Unit network = BtDevice.this.network;
                    ActionRunner gwRunner = null;
                    if (network != null) {
                        GatewayLink link = network.gatewayLink;
                        if (link != null) {
                            gwRunner = link.runner;
                        }
                    }
                    if (gwRunner != null && network.isAdmin()) {
                        Unit unit = BtDevice.this.unit;
                        if (unit != null && unit.deviceId > 0) {
                            gwRunner.syncUnit(unit);
                        }
                    }

                } else {
                    Log2.debug(action.m_device + " unpair failed");
                    device.completeAction(action, true);
                    if (action.cb != null) {
                        action.cb.onResult(false);
                    }
                    action.m_device.closeIfIdle();
                }
            }

            @Override
            public void onTimeout(Command action) {
                if (action.cb != null) {
                    action.cb.onResult(false);
                }
                action.m_device.closeIfIdle();
            }

            // The write acknowledgement decides the result: GATT success clears the unit and
            // reports true, any other status reports false. Either way the command ends and the
            // link closes if idle.
            @Override
            public boolean onEvent(Command action, GattEvent event) {
                if (event.type != GattEventType.Event_didWriteValueForCharacteristic) {
                    return false;
                } else if (event.characteristic != action.chr) {
                    return false;
                }
                if (action.cb != null) {
                    boolean result = event.status == BluetoothGatt.GATT_SUCCESS;
                    if (result) {
                        action.m_device.setUnit(null);
                    }
                    action.cb.onResult(result);
                }
                action.done = true;
                action.m_device.closeIfIdle();
                return true;
            }

            // Treats unpairing as done when the device already reports no network id and no unit
            // id, even though no acknowledgement arrived.
            @Override
            public void onTimer() {
                if (BtDevice.this.address != null && !done) {
                    final BtDevice device = BtDevice.this;
                    if (device.nwid == 0 && device.unitId == 0) {
                        done = true;
                        if (cb != null) {
                            m_device.setUnit(null);
                            cb.onResult(true);
                        }
                        m_device.closeIfIdle();
                        m_device.completeAction(this, true);
                    }
                }
            }
        };
        Unit unit = this.unit;
        action.cb = new UnpairCallback(unit, callback);
        action.timeoutMillis = 15000L;
        if (unit != null) {
            unit.updating = true;
        }
        action.unpair = true;
        // in gateway mode the request must go out signed: a link not authenticated yet is first
        if (isGatewayMode() && getCharacteristicKey() == null) {
            app.bluetooth.invocation.InvocationQueue.authenticateLink(this, null);
        }
        addAction(action);
    }

    public Command getCurrentAction() {
        return null;
    }

    /**
     * Readings of 0 or above are ignored. The others are averaged over the filled slots with
     * integer division. Example: -60 and then -71 give a sum of -131 over 2 slots, so rssi becomes
     * -65. From the eighth reading on, the oldest slot is overwritten.
     */
    public void updateRssi(int newRssi) {
        if (newRssi < 0) {
            rssiHistory[(rssiIdx++) % rssiHistory.length] = newRssi;
            int s = Math.min(rssiIdx, rssiHistory.length);
            int sum = 0;
            for (int i = 0; i < s; ++i) {
                sum += rssiHistory[i];
            }
            rssi = sum / s;
        }
    }
}
