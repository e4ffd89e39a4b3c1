/*
 * Scans for lamp advertisements, decodes each into a BtDevice kept in devices, ties it to its
 * network and unit from Domain, and picks one nearby device per active network as that network's
 * gateway runner. initialize starts a HandlerThread for per-device queues, a ConnectionWatchdog
 * that runs once a second, and the scan. The lifecycle methods start all this and tear it down.
 * The devices list is guarded by itself and connections by lock, and readers take snapshots
 * through getDevices. The static methods are what pages call with a Device; their ResultCallback
 * hears false for anything that is not a BtDevice.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelUuid;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.ActionRunner;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.Command;
import app.bluetooth.device.ConnectionState;
import app.bluetooth.device.ConnectionWatchdog;
import app.bluetooth.device.ResultCallback;
import app.bluetooth.device.command.ExtendedBtDevice;
import app.bluetooth.invocation.InvocationQueue;
import app.core.gateway.GatewayState;
import app.core.gateway.bluetooth.ConnectorMode;
import app.device.Device;
import app.model.DeviceAddress;
import app.model.NetworkEvent;
import app.model.Unit;
import app.util.Log2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the lamps with Android's BluetoothLeScanner, keeps one BtDevice per advertised address and
 * connects each active network through its nearest paired device (the network's gateway runner).
 *
 * <p>A lamp advertises the service BtServiceId (or its alternative form) and manufacturer data
 * under MANUFACTURER_ID: address (6 bytes), network id (6), unit id (1), flags (2), fixture type
 * (2), firmware (2), protocol version (1), vendor id (1), vendor type (1), vendor firmware (2) and
 * slot (1), multi-byte values big-endian.
 */
public class BluetoothConnector implements LifecycleObserver {
    public static final UUID BtServiceId = UUID.fromString("e32e0001-ca5a-4145-a322-f00a08216417");
    public static final UUID BtMainChrId = UUID.fromString("e32e0002-ca5a-4145-a322-f00a08216417");
    public static final UUID BtForgeChrId = UUID.fromString("e32e0003-ca5a-4145-a322-f00a08216417");
    public static final UUID BtPairChrId = UUID.fromString("e32e0004-ca5a-4145-a322-f00a08216417");
    public static final UUID AUTH_CHARACTERISTIC = UUID.fromString("e32e0005-ca5a-4145-a322-f00a08216417");
    public static final UUID UPDATE_CHARACTERISTIC = UUID.fromString("e32e0006-ca5a-4145-a322-f00a08216417");
    /**
     * The forge characteristic under the alternative base, for devices that advertise it.
     */
    public static final UUID BtForgeChrIdFinal = toAltUuid(BtForgeChrId);
    public static final int MANUFACTURER_ID = 0x0a5e;
    /** Protocol this app speaks (sent as the version); devices above it need a newer app. */
    public static final int CLIENT_PROTOCOL = 11;
    /**
     * isAtConnectionLimit compares the connections list against this.
     */
    public static final int MAX_CONNECTIONS = 4;

    public final Domain domain;
    public final Casa context;
    public final BluetoothAdapter adapter;
    public BluetoothLeScanner scanner;
    public Handler handler;
    public HandlerThread thread;
    public Timer timer;
    /**
     * Guards connections; devices, retryQueue and resetQueue each use their own monitor instead.
     */
    public final Object lock = new Object();
    public final List<BtDevice> devices = new ArrayList<>();
    public final List<BtDevice> connections = new ArrayList<>();
    public final List<BtDevice> retryQueue = new ArrayList<>();
    public final List<BtDevice> resetQueue = new ArrayList<>();
    /**
     * Moves only from ClientOK to ClientUpdateRequired, when an advertised protocol version
     * exceeds CLIENT_PROTOCOL.
     */
    public ConnectorMode clientState = ConnectorMode.ClientOK;
    /**
     * Set by onDestroy and stopScan; while it is set, advertisements are ignored, and initialize
     * clears it.
     */
    public boolean stopped;
    public boolean suspended;
    public boolean paused;
    /**
     * While set, advertisements leave RSSI readings untouched.
     */
    public boolean sorting;
    /** Set while found devices are being added; no network gateway is opened meanwhile. */
    public boolean pairing;
    /**
     * Mirrors whether startScan succeeded; setScanning skips calls that would not change it.
     */
    public boolean scanActive;
    public boolean enableRequestCanceled;
    public long lastScanTime;
    public long lastResetTime;
    public int tickCount;
    /**
     * Calibration: while rssiSamples is non-null, each advertisement of calibrationDevice, or of a
     * device with its unit, appends an RSSI reading and runs calibrationCallback.
     */
    public List<Integer> rssiSamples;
    public Device calibrationDevice;
    public Runnable calibrationCallback;

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceSeen(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) {
                onDeviceSeen(r);
            }
        }

        // Clearing the flag lets the next setScanning(true) try startScan again instead of
        // returning early.
        @Override
        public void onScanFailed(int errorCode) {
            Log2.debug(BluetoothConnector.this + " scan failed " + errorCode);
            scanActive = false;
        }
    };

    public BluetoothConnector(Lifecycle lifecycle, Casa activity, BluetoothAdapter adapter, Domain domain) {
        this.context = activity;
        this.adapter = adapter;
        this.domain = domain;
        // Nothing scans until ON_START reaches onStart; a lifecycle that has already started
        // delivers it at once.
        lifecycle.addObserver(this);
    }

    /**
     * Same short id under the alternative base that some firmware advertises.
     */
    public static UUID toAltUuid(UUID uuid) {
        // XOR flips one fixed bit of the most significant half, so applying it twice gives back
        // the original UUID.
        return new UUID(uuid.getMostSignificantBits() ^ 0x0000100000000000L, uuid.getLeastSignificantBits());
    }

    /**
     * Static, so it removes the device from its own connector's connections under that connector's
     * lock; either argument may be null.
     */
    public static void releaseGatt(BluetoothGatt gatt, BtDevice device) {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        if (device != null) {
            synchronized (device.connector.lock) {
                device.connector.connections.remove(device);
            }
        }
    }

    // start and stop

    /**
     * Brings up scanning; without an enabled adapter the user is asked once (request code 1)
     * when ask is set.
     */
    public void initialize(boolean ask) {
        // Suspended covers three cases: no adapter, Bluetooth turned off in the domain, or the
        // adapter disabled. Only the last may prompt the user, and not again once
        // enableRequestCanceled is set.
        if (adapter == null || domain.bluetoothDisabled) {
            suspended = true;
            return;
        }
        if (!adapter.isEnabled()) {
            suspended = true;
            if (ask && !enableRequestCanceled) {
                context.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            }
            return;
        }
        suspended = false;
        stopped = false;
        scanner = adapter.getBluetoothLeScanner();
        // The thread and timer are made once and reused by later calls, so repeated onStart calls
        // add no threads or timers.
        if (thread == null) {
            thread = new HandlerThread("bluetooth");
            thread.start();
            handler = new Handler(thread.getLooper(), this::handleMessage);
        }
        if (timer == null) {
            timer = new Timer();
            // The watchdog first runs after one second, then every second.
            timer.schedule(new ConnectionWatchdog(this), 1000L, 1000L);
        }
        setScanning(true, this);
    }

    /**
     * Message 2 runs the queue of the device in obj.
     */
    public boolean handleMessage(Message msg) {
        // Returning false for other messages lets the Handler fall back to its own handling.
        if (msg.what == 2 && msg.obj instanceof BtDevice) {
            ((BtDevice) msg.obj).processQueue();
            return true;
        }
        return false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        paused = false;
        initialize(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // Only the flag changes; scanning and connections carry on.
        paused = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        stopped = true;
        setScanning(false, this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Disconnects every known device from a snapshot, so the list may change meanwhile.
        for (BtDevice d : getDevices()) {
            d.disconnect();
        }
    }

    /**
     * Keeps scanning off, e.g. while a support snapshot replaces the devices.
     */
    public void stopScan() {
        stopped = true;
        setScanning(false, this);
    }

    public void setScanning(boolean on, Object owner) {
        BluetoothLeScanner s = scanner;
        // Returns early without a scanner, with the adapter off, or when the scan is already in
        // the requested state; owner only appears in the log.
        if (s == null || adapter == null || !adapter.isEnabled() || on == scanActive) {
            return;
        }
        try {
            if (on) {
                s.startScan(scanCallback);
            } else {
                s.stopScan(scanCallback);
            }
            // Set only after the call returns, so a SecurityException leaves the old state in
            // place.
            scanActive = on;
            Log2.debug(this + " scanning " + on + " by " + owner);
        } catch (SecurityException x) {
            Log2.error(this + " setScanning " + x, x);
        }
    }

    public void rescan() {
        // If no scan was active, the stop is a no-op and this just starts one.
        setScanning(false, this);
        setScanning(true, this);
    }

    // advertisements

    public void onDeviceSeen(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null || stopped) {
            return;
        }
        List<ParcelUuid> uuids = record.getServiceUuids();
        boolean alt = uuids != null && uuids.contains(new ParcelUuid(toAltUuid(BtServiceId)));
        byte[] data = record.getManufacturerSpecificData(MANUFACTURER_ID);
        // 25 bytes is exactly the sum of the layout: 6 + 6 + 1 + 2 + 2 + 2 + 1 + 1 + 1 + 2 + 1.
        // The service list must contain either form of BtServiceId.
        if (data == null || data.length < 25 || uuids == null || (!alt && !uuids.contains(new ParcelUuid(BtServiceId)))) {
            return;
        }
        long now = System.currentTimeMillis();
        lastScanTime = now;
        ByteBuffer b = ByteBuffer.wrap(data);
        byte[] addr = new byte[6];
        b.get(addr);
        DeviceAddress address = new DeviceAddress(addr);
        // Devices are never removed here; a known address reuses its BtDevice, so its queue and
        // state survive between advertisements.
        BtDevice device = findDevice(address);
        if (device == null) {
            device = new ExtendedBtDevice(address, this);
            synchronized (devices) {
                devices.add(device);
            }
        }
        // new, or back after being dropped: pages hear of it once its unit is known
        boolean found = device.dev == null;
        BluetoothDevice bt = result.getDevice();
        device.dev = bt;
        device.altUUIDs = alt;
        device.lastSeen = now;
        device.devName = record.getDeviceName();
        // Six big-endian bytes fold into a 48-bit id: 00 00 00 00 01 02 gives 0x102 = 258.
        long nwid = 0L;
        for (int i = 0; i < 6; ++i) {
            nwid = nwid << 8 | (b.get() & 0xff);
        }
        device.nwid = nwid;
        // Masking with 0xff and 0xffff reads these fields unsigned; vendorId and vendorType keep
        // the signed byte.
        device.setUnitId(b.get() & 0xff);
        device.flags = b.getShort() & 0xffff;
        int type = b.getShort() & 0xffff;
        device.firmware = b.getShort() & 0xffff;
        device.protocolVersion = b.get() & 0xff;
        device.vendorId = b.get();
        device.vendorType = b.get();
        device.vendorFirmware = b.getShort() & 0xffff;
        device.slot = b.get() & 0xff;
        if (!sorting) {
            device.updateRssi(result.getRssi());
        }
        if (device.protocolVersion > CLIENT_PROTOCOL && clientState == ConnectorMode.ClientOK) {
            clientState = ConnectorMode.ClientUpdateRequired;
        }
        // The fixture is looked up again only when the advertised type differs, not on every
        // advertisement.
        if (device.fixture == null || device.fixture.id != type) {
            device.setFixture(domain.getFixture(type));
        }
        device.network = findNetwork(nwid);
        // Without a known network or unit id the unit is cleared through setUnit(null); a unit
        // that pointed to another device is moved to this one.
        Unit unit = device.network != null && device.hasUnitId() ? device.network.findUnitById(device.unitId) : null;
        device.setUnit(unit);
        if (unit != null && unit.device != device) {
            unit.setDevice(device);
        }
        // the unit follows the version its lamp advertises (e.g. after a firmware update)
        if (unit != null) {
            unit.setFirmware(device.firmware);
        }
        if (found) {
            domain.dispatchEvent(NetworkEvent.deviceFound, device);
        }
        if ((calibrationDevice == device || (calibrationDevice != null && calibrationDevice.getUnit() == unit && unit != null))
                && rssiSamples != null) {
            rssiSamples.add(result.getRssi());
            if (calibrationCallback != null) {
                calibrationCallback.run();
            }
        }
        // The queue is copied under its lock so onTimer runs without holding it; every
        // advertisement ticks each queued command once.
        List<Command> queued;
        synchronized (device.queue) {
            queued = new ArrayList<>(device.queue);
        }
        for (Command c : queued) {
            c.onTimer();
        }
        // Networks are app.core.model.Unit; the lamp's own unit is app.model.Unit.
        app.core.model.Unit network = device.network;
        // Gateway choice: when there is no runner, or the runner's device is no longer seen (dev
        // null), the link is reset and this device takes over. If this device is already the idle
        // runner and is connectable, the link is opened again.
        if (!pairing && network != null && network.active && unit != null && device.isNearby()) {
            ActionRunner runner = network.gatewayLink.runner;
            if (runner == null || (runner.device != device && runner.device.dev == null)) {
                if (runner != null) {
                    network.gatewayLink.reset();
                }
                attachGateway(device);
            } else if (runner.device == device && runner.state == GatewayState.GatewayStateIdle && device.isConnectable()) {
                openGateway(runner);
            }
        }
    }

    /**
     * The network whose uuid ends in the advertised 48-bit network id.
     */
    public app.core.model.Unit findNetwork(long nwid) {
        // Zero means the lamp is in no network.
        if (nwid == 0L) {
            return null;
        }
        // Twelve hex digits cover the 48 bits: 258 becomes 000000000102, matched as the suffix of
        // the uuid with dashes removed, in lower case; the first match wins.
        String id = String.format("%012x", nwid);
        for (app.core.model.Unit n : domain.getNetworks()) {
            if (n.uuid != null && n.uuid.replace("-", "").toLowerCase().endsWith(id)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Makes the device the Bluetooth gateway of its network and opens the link.
     */
    public void attachGateway(BtDevice device) {
        // Gateway-mode devices get an InvocationQueue, others a plain ActionRunner; the device
        // keeps it as gatewayProxy, which sendIdentify prefers.
        ActionRunner runner = device.isGatewayMode() ? new InvocationQueue(this, device) : new ActionRunner(this, device);
        device.gatewayProxy = runner;
        device.network.gatewayLink.setRunner(runner);
        Log2.debug(this + " gateway " + device);
        openGateway(runner);
    }

    /**
     * Gateway-mode devices authenticate, legacy ones get the version and time.
     */
    public void openGateway(final ActionRunner runner) {
        BtDevice device = runner.device;
        // Connecting keeps onDeviceSeen from opening the same runner again, since it only reopens
        // an idle one.
        runner.state = GatewayState.GatewayStateConnecting;
        if (device.isGatewayMode()) {
            // A refused key leaves the open link denied; a link that never opened may try again.
            runner.authenticate(ok -> {
                runner.onAuthenticationResult(ok);
                if (ok) {
                    runner.runReadyTasks();
                } else {
                    // The Idle state lets the next advertisement retry; onDeviceSeen leaves
                    // AccessDenied alone.
                    runner.state = runner.isConnected() ? GatewayState.GatewayStateAccessDenied : GatewayState.GatewayStateIdle;
                }
            });
        } else {
            Command open = new Command(device) {
                @Override
                public void start(Command cmd) {
                    // The legacy open sends no request of its own: it completes at once, then
                    // marks the device connected and the runner authenticated.
                    cmd.m_device.completeAction(cmd, false);
                    cmd.m_device.onConnected();
                    runner.onAuthenticated();
                }

                @Override
                public void onTimeout(Command cmd) {
                    runner.state = GatewayState.GatewayStateIdle;
                }
            };
            // If start does not run within 15 s, the runner drops back to Idle so a later
            // advertisement can reopen it.
            open.timeoutMillis = 15000L;
            device.addAction(open);
        }
    }

    // the devices

    public List<BtDevice> getDevices() {
        // Returns a copy, so callers iterate without the lock and do not see later additions.
        synchronized (devices) {
            return new ArrayList<>(devices);
        }
    }

    public int getDeviceCount() {
        synchronized (devices) {
            return devices.size();
        }
    }

    /**
     * Counts devices whose own state is ConnectionOpened, unlike connectionCount, which counts the
     * connections list that prune trims.
     */
    public int getConnectedCount() {
        int n = 0;
        for (BtDevice d : getDevices()) {
            if (d.connState == ConnectionState.ConnectionOpened) {
                n++;
            }
        }
        return n;
    }

    public int connectionCount() {
        synchronized (lock) {
            return connections.size();
        }
    }

    public BtDevice findDevice(DeviceAddress address) {
        if (address == null) {
            return null;
        }
        for (BtDevice d : getDevices()) {
            if (address.equals(d.address)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Unpaired devices in range that are not ignored go into found; notified keeps only devices
     * still found, so one that left and came back is announced again.
     */
    public void collectFoundDevices(List<Device> found, List<Device> notified) {
        // The monitor of found also guards the change to notified.
        synchronized (found) {
            found.clear();
            for (BtDevice d : getDevices()) {
                // Unpaired means no network id and no unit id; a non-null dev means the device has
                // been seen since it was last dropped.
                if (d.nwid == 0L && !d.hasUnitId() && d.dev != null && d.isNearby() && !domain.isIgnoredUnit(d)) {
                    found.add(d);
                }
            }
            notified.retainAll(found);
        }
    }

    public void disconnectDevice(BtDevice device) {
        device.disconnect();
    }

    /**
     * Drops connections whose link is gone.
     */
    public void prune() {
        synchronized (lock) {
            // Walks backwards so that removing by index does not skip the next entry.
            for (int i = connections.size() - 1; i >= 0; --i) {
                BtDevice d = connections.get(i);
                if (d.gatt == null || d.connState == ConnectionState.ConnectionClosed) {
                    connections.remove(i);
                }
            }
        }
    }

    public boolean isAtConnectionLimit() {
        synchronized (lock) {
            return connections.size() >= MAX_CONNECTIONS;
        }
    }

    /**
     * Devices whose fixture was not found look it up again.
     */
    public void processRetryQueue() {
        List<BtDevice> list;
        // The queue is emptied under its lock and then handled outside it, so entries added
        // meanwhile wait for the next call.
        synchronized (retryQueue) {
            list = new ArrayList<>(retryQueue);
            retryQueue.clear();
        }
        for (BtDevice d : list) {
            // Only devices that already hold a fixture are refreshed, by the same id; a device
            // without one is just dropped from the queue.
            if (d.fixture != null) {
                d.setFixture(domain.getFixture(d.fixture.id));
            }
        }
    }

    /**
     * Devices that report a crash (flag bit 0) are restarted with a reset command.
     */
    public void processResetQueue() {
        List<BtDevice> list;
        synchronized (resetQueue) {
            list = new ArrayList<>(resetQueue);
            resetQueue.clear();
        }
        for (BtDevice d : list) {
            Log2.log(this + " reset " + d);
            Command reset = new Command(d) {
                @Override
                public void start(Command cmd) {
                    app.bluetooth.device.CommandWriter w = new app.bluetooth.device.CommandWriter(cmd.m_device,
                            ActionRunner.COMMAND_SETTINGS, app.bluetooth.device.AuthType.AuthTypeVisitor);
                    boolean sent;
                    try {
                        // The write happens while holding the device's monitor, together with
                        // taking nextSign.
                        w.writeByte(0);
                        w.writeByte(4);
                        synchronized (cmd.m_device) {
                            sent = w.send(cmd.m_device.findCharacteristic(BtForgeChrId), 1, cmd.m_device.nextSign());
                        }
                    } catch (java.io.IOException x) {
                        sent = false;
                    }
                    // The action completes whether or not the write went out; a failure is only
                    // logged, and closeIfIdle runs either way.
                    cmd.m_device.completeAction(cmd, true);
                    if (!sent) {
                        Log2.debug(cmd.m_device + " reset not sent");
                    }
                    cmd.m_device.closeIfIdle();
                }
            };
            reset.timeoutMillis = 15000L;
            d.addAction(reset);
        }
    }

    // what the pages call

    public static boolean isActive(Device device) {
        if (!(device instanceof BtDevice)) {
            return false;
        }
        // a lamp without its own link is reached over its network's mesh link, as sendIdentify does
        BtDevice d = (BtDevice) device;
        ActionRunner runner = d.network != null ? d.network.gatewayLink.runner : null;
        return d.connState == ConnectionState.ConnectionOpened || runner != null && runner.isConnected();
    }

    /**
     * Makes the device's lamp blink at the given level (0 stops).
     */
    public static void sendIdentify(Device device, int value, ResultCallback callback) {
        if (!(device instanceof BtDevice)) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        BtDevice d = (BtDevice) device;
        // The device's own gateway runner is preferred, else its network's; with neither, the
        // callback hears false.
        ActionRunner runner = d.gatewayProxy;
        if (runner == null && d.network != null) {
            runner = d.network.gatewayLink.runner;
        }
        boolean sent = runner != null && runner.identify(d.unit, value);
        if (callback != null) {
            callback.onResult(sent);
        }
    }

    /**
     * Keeps a connection to the device for the given seconds; 0 lets it go. The listener hears
     * true once the link is open.
     */
    public static void watchDevice(Device device, int seconds, final ResultCallback listener) {
        if (!(device instanceof BtDevice)) {
            return;
        }
        BtDevice d = (BtDevice) device;
        List<Command> queued;
        synchronized (d.queue) {
            queued = new ArrayList<>(d.queue);
        }
        for (Command c : queued) {
            // Tags are compared by identity, so only commands tagged with WATCH end here; any
            // earlier watch is completed before a new one starts.
            if (c.tag == WATCH) {
                d.completeAction(c, false);
            }
        }
        // Zero or negative seconds only end the watch and call closeIfIdle.
        if (seconds <= 0) {
            d.closeIfIdle();
            return;
        }
        Command watch = new Command(d) {
            @Override
            public void start(Command cmd) {
                if (listener != null) {
                    listener.onResult(true);
                }
            }

            @Override
            public void onTimeout(Command cmd) {
                cmd.m_device.closeIfIdle();
            }
        };
        watch.tag = WATCH;
        // The long literal keeps this from overflowing int: 3,000,000 seconds give 3,000,000,000
        // ms, which is above Integer.MAX_VALUE.
        watch.timeoutMillis = seconds * 1000L;
        d.addAction(watch);
    }

    public static final Object WATCH = "watch";

    /**
     * pairDevice passes a group and no unit, and addToNetwork passes a unit and no group; both go
     * to startPairing.
     */
    public static void pairDevice(Device device, app.core.model.Unit network, app.model.Cell group, boolean onGateway,
                                  ResultCallback callback) {
        if (device instanceof BtDevice) {
            ((BtDevice) device).startPairing(null, group, network, onGateway, callback);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    public static void addToNetwork(Device device, app.core.model.Unit network, Unit unit, boolean onGateway,
                                    ResultCallback callback) {
        if (device instanceof BtDevice) {
            ((BtDevice) device).startPairing(unit, null, network, onGateway, callback);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    public static void unpair(Device device, ResultCallback callback) {
        if (device instanceof BtDevice) {
            ((BtDevice) device).unpair(callback);
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    public void buildDiagnostics(JSONObject data) {
        try {
            JSONArray list = new JSONArray();
            for (BtDevice d : getDevices()) {
                list.put(d.buildDiagnostics());
            }
            // On a JSONException the error is logged and data may lack devices.
            data.put("devices", list);
        } catch (JSONException x) {
            Log2.error(this + " buildDiagnostics " + x, x);
        }
    }

    @Override
    public String toString() {
        // Prefixes every log line of this class.
        return "BluetoothConnector: ";
    }
}
