/*
 * Keeps a queue with the latest state of each unit plus a list of scene states. On flush it packs
 * them into signed state records sized to the link's MTU and writes them to the device's command
 * characteristic on the connector's handler thread. Settings commands (time sync, identify) are
 * built the same way and posted there. Notified data is split by its first byte, and state records
 * are parsed back into units. Tasks that need a ready link wait until onAuthenticated sends the
 * full state, marks the gateway authenticated and reruns them; stop and detach drop what is
 * queued.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.core.gateway.GatewayState;
import app.core.gateway.bluetooth.IdentifyCallback;
import app.core.gateway.link.PendingUnit;
import app.core.gateway.update.GatewayUpdate;
import app.core.model.CalibrationType;
import app.gateway.Gateway;
import app.model.Cell;
import app.model.ControlGroup;
import app.model.Parameter;
import app.model.Scene;
import app.model.SensorParameter;
import app.model.Unit;
import app.util.BinaryReader;
import app.util.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The Bluetooth gateway of a network: one open BtDevice through which the app talks to the mesh.
 * This base speaks the legacy protocol, where lamps take whole unit states (the records
 * receiveUnitStates reads); InvocationQueue speaks the newer invocation protocol.
 */
public class ActionRunner extends Gateway {
    /** Command type of the settings channel (version, time) and of unit state records. */
    public static final int COMMAND_SETTINGS = 6;
    public static final int COMMAND_STATES = 8;

    public final BluetoothConnector connector;
    public final BtDevice device;
    /**
     * Set to authenticated only by onAuthenticated here; isReady requires it only when the device
     * is in gateway mode.
     */
    public GatewayState state = GatewayState.GatewayStateIdle;
    /**
     * Recounted without notification after every notified packet; null means nothing is counted.
     */
    public ConflictMonitor monitor;
    /**
     * One-shot flag: onRoleChanged resends the full state once when it is set, then clears it.
     */
    public boolean resendPending;
    /**
     * Wall-clock millis of the last flush that wrote state records; flushes with nothing queued
     * leave it unchanged.
     */
    public long lastTime;
    /**
     * Pending live states, at most one per unit because addUpdate drops older entries; guarded by
     * its own monitor.
     */
    public final ArrayList<GatewayUpdate> updates = new ArrayList<>();
    /**
     * Scene states awaiting the next flush; not deduplicated, so each storeSceneState call becomes
     * one record.
     */
    public final ArrayList<GatewayUpdate> sceneStates = new ArrayList<>();
    /**
     * Ids reserved by syncUnit for units the network does not yet hold; removed by releaseUnit.
     */
    public final List<PendingUnit> pendingUnits = new ArrayList<>();
    /**
     * Tasks waiting for isReady; runReadyTasks resubmits them in insertion order.
     */
    public final List<Runnable> readyTasks = new ArrayList<>();

    public ActionRunner(BluetoothConnector connector, BtDevice device) {
        super(device.network);
        this.connector = connector;
        this.device = device;
    }

    public boolean isConnected() {
        // Connected only while this runner is still the device's proxy and the GATT link is open,
        // so a replaced runner reports false even over an open link.
        return device.gatewayProxy == this && device.connState == ConnectionState.ConnectionOpened;
    }

    public boolean isReady() {
        return isConnected() && (!device.isGatewayMode() || state == GatewayState.GatewayStateAuthenticated);
    }

    /**
     * A writer sized to what one write of the current MTU carries (3 bytes go to the ATT header).
     */
    public CommandWriter createWriter(boolean plain, int type) {
        // Signs one level above the user's role, capped at the highest: role ordinal 0 gives
        // AuthTypeVisitor, ordinal 3 or more gives AuthTypeAdmin.
        AuthType auth = AuthType.values()[Math.min(device.getUserRole().ordinal() + 1, AuthType.values().length - 1)];
        // An MTU of 23 leaves 23 - 3 - 9 = 11 body bytes.
        return new CommandWriter(device, auth, device.getMtu() - 3 - CommandWriter.OVERHEAD, plain, type);
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return device.findCharacteristic(BluetoothConnector.BtForgeChrId);
    }

    /**
     * Writes out the queued unit states and whatever the protocol keeps pending, on the
     * connector's thread (each write waits for its ack). Without an open link they wait: the device
     * flushes its proxy once the link opens.
     */
    public void flush() {
        Handler h = connector.handler;
        // Re-posts itself onto the handler thread so that all writes happen there; without a
        // handler it runs on the caller's thread.
        if (h != null && Looper.myLooper() != h.getLooper()) {
            h.post(this::flush);
            return;
        }
        // These early returns come before the queues are drained, so states wait for a later flush
        // when the link or the characteristic is missing.
        if (!isConnected()) {
            return;
        }
        BluetoothGattCharacteristic chr = getCharacteristic();
        if (chr == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Drains the live queue, and snapshots then clears scene states under their lock, so
        // updates that arrive during the writes go to the next flush.
        List<GatewayUpdate> list = collectUpdates();
        List<GatewayUpdate> stored;
        synchronized (sceneStates) {
            stored = new ArrayList<>(sceneStates);
            sceneStates.clear();
        }
        list.addAll(stored);
        if (!list.isEmpty()) {
            CommandWriter w = createWriter(false, COMMAND_STATES);
            for (GatewayUpdate u : list) {
                byte[] bytes = u.state.toBytes();
                // Only entries taken from sceneStates carry a scene id; live updates use 0, which
                // writes no scene byte.
                int sceneId = stored.contains(u) ? u.scene.sceneId : 0;
                // Checks for room for the worst case (3 header bytes, a scene id and the state).
                // If there is too little, the full frame is sent and a new one is started, so one
                // flush may write several frames.
                if (w.remaining() < bytes.length + 4) {
                    device.writeSignedData(w, chr);
                    w = createWriter(false, COMMAND_STATES);
                }
                try {
                    // the record form receiveUnitStates reads: id, flags (bit 0 on, bit 1 online,
                    // bit 3 a scene id follows), state length - 1 in the high nibble next to the
                    // mode, the scene id of a stored scene state, then the state
                    w.writeByte(u.unit.deviceId);
                    // Example: a unit that is on, sent with a scene id, gives 1 | 2 | 8 = 11; the
                    // online bit is always set.
                    w.writeByte((u.unit.on ? 1 : 0) | 2 | (sceneId != 0 ? 8 : 0));
                    // The nibble covers states of 1 to 16 bytes: a 5-byte state writes 4, and the
                    // reader turns that back into (4 + 1) * 8 = 40 bits.
                    w.writeByte(((bytes.length - 1) & 15) << 4 | (u.unit.fixtureType.stateMode & 15));
                    if (sceneId != 0) {
                        w.writeByte(sceneId);
                    }
                    w.write(bytes);
                } catch (IOException x) {
                    Log2.error(this + " flush " + x, x);
                }
            }
            // The last frame is always written here, and lastTime records this state write.
            device.writeSignedData(w, chr);
            lastTime = now;
        }
        // Called on every connected flush, even with no states, with no writer and force off; the
        // base method is empty, so a subclass adds its pending data here.
        flushOther(chr, null, false, now);
    }

    public void sendPending() {
        flush();
    }

    /**
     * Hands back the queued updates and empties the queue; the list is an ArrayList.
     */
    public List<GatewayUpdate> collectUpdates() {
        // Copy and clear happen under one lock, so no update added meanwhile is lost or sent
        // twice.
        synchronized (updates) {
            ArrayList<GatewayUpdate> list = new ArrayList<>(updates);
            updates.clear();
            return list;
        }
    }

    /**
     * Units of a Hue bridge (hueId above 0) are not on the mesh and are left out.
     */
    public void addUpdate(Unit unit, ControlGroup state, Scene scene) {
        if (unit == null || state == null || unit.hueId > 0) {
            return;
        }
        synchronized (updates) {
            // Scans backward so removals don't shift unvisited indexes; units match by reference,
            // and the new entry goes to the end.
            for (int i = updates.size() - 1; i >= 0; --i) {
                if (updates.get(i).unit == unit) {
                    updates.remove(i);
                }
            }
            updates.add(new GatewayUpdate(unit, state, scene));
        }
    }

    public void flushOther(BluetoothGattCharacteristic characteristic, CommandWriter writer, boolean force, long time) {
    }

    /**
     * A unit's state in a scene, which the unit keeps for that scene; it goes out with the next
     * flush as a state record carrying the scene id. Units of a Hue bridge are left out.
     */
    public void storeSceneState(Unit unit, ControlGroup state, Scene scene) {
        if (unit == null || state == null || unit.hueId > 0) {
            return;
        }
        synchronized (sceneStates) {
            // No dedup here: two stored states for one unit become two records in the next flush.
            sceneStates.add(new GatewayUpdate(unit, state, scene));
        }
    }

    /**
     * Queues the current state of every unit of the network.
     */
    public void sendState() {
        if (network == null) {
            return;
        }
        for (Unit u : network.getUnits()) {
            // A null scene queues live states, not scene records.
            addUpdate(u, u.state, null);
        }
        flush();
    }

    /**
     * Sends the phone's time: seconds since 1970 and the zone offset in minutes.
     */
    public void sendTimeSync() {
        BluetoothGattCharacteristic chr = getCharacteristic();
        if (chr == null) {
            return;
        }
        long now = System.currentTimeMillis();
        CommandWriter w = createWriter(false, COMMAND_SETTINGS);
        try {
            // Settings body: 0, subcommand 2, 32-bit seconds, then a 16-bit minute offset that
            // includes daylight saving at that instant; an offset of 7,200,000 ms is written as
            // 120.
            w.writeByte(0);
            w.writeByte(2);
            w.writeInt((int) (now / 1000L));
            w.writeShort(TimeZone.getDefault().getOffset(now) / 60000);
        } catch (IOException x) {
            Log2.error(this + " sendTimeSync " + x, x);
            return;
        }
        // The body is built on the caller's thread and only the write is posted; the write is not
        // gated on isConnected.
        post(() -> device.writeSignedData(w, chr));
    }

    /**
     * Writes wait for their ack, so they run on the connector's thread.
     */
    public void post(Runnable task) {
        Handler h = connector.handler;
        if (h != null) {
            h.post(task);
        } else {
            // Without a handler the task runs inline, on whatever thread called post.
            task.run();
        }
    }

    /**
     * Data the device notified: a leading 7 carries invocations, anything else unit states.
     */
    public void handleGatewayData(BinaryReader reader) throws IOException {
        // The type byte is consumed here, so each receiver starts at its first record.
        int type = reader.readByte() & 255;
        if (type == 7) {
            receiveInvocations(reader);
        } else {
            receiveUnitStates(reader);
        }
        // Every packet triggers a recount of online units, without notifying listeners.
        if (monitor != null) {
            monitor.update(false);
        }
    }

    public void receiveInvocations(BinaryReader reader) {
    }

    public void receiveUnitStates(BinaryReader reader) throws IOException {
        // Three bytes is the fixed record header; a shorter tail is left unread.
        while (reader.available() >= 3) {
            int unitId = reader.readByte() & 255;
            int flags = reader.readByte() & 255;
            int lengthAndMode = reader.readByte() & 255;
            // The scene id byte is skipped, so a received scene record is applied as live state.
            if ((flags & 8) != 0) {
                reader.readByte();
            }
            // Example: a high nibble of 4 reads (4 + 1) * 8 = 40 bits.
            ControlGroup state = ControlGroup.read(reader, ((lengthAndMode >> 4 & 15) + 1) * 8);
            // Records of unknown units are still read through, so the next record stays aligned.
            Unit unit = network != null ? network.findUnitById(unitId) : null;
            if (unit != null) {
                // Online comes from bit 1, on from bit 0, and the mode from the low nibble.
                unit.setStateFromAir(state, 0, (flags & 2) != 0, (flags & 1) != 0, lengthAndMode & 15, 0);
            }
        }
    }

    /**
     * Asks the mesh for the state of one unit; the answer comes back through receiveUnitStates.
     */
    public void requestUnitState(int unitId, boolean flush, int timeout) {
        // The request is the unit's current app state queued again; an unknown id queues nothing
        // but still flushes when asked.
        Unit unit = network != null ? network.findUnitById(unitId) : null;
        if (unit != null) {
            addUpdate(unit, unit.state, null);
        }
        if (flush) {
            flush();
        }
    }

    /**
     * A unit not yet in the network (being added) keeps its id reserved until released.
     */
    public void syncUnit(Unit unit) {
        // Reserves the id when the network holds no unit, or a different object, under this
        // deviceId; each call adds another entry.
        if (network != null && network.findUnitById(unit.deviceId) != unit) {
            synchronized (pendingUnits) {
                pendingUnits.add(new PendingUnit(network, unit.deviceId));
            }
        }
        addUpdate(unit, unit.state, null);
        flush();
    }

    public void releaseUnit(Unit unit) {
        // Drops the unit's unsent live state; stored scene states are kept.
        synchronized (updates) {
            for (int i = updates.size() - 1; i >= 0; --i) {
                if (updates.get(i).unit == unit) {
                    updates.remove(i);
                }
            }
        }
        synchronized (pendingUnits) {
            for (int i = pendingUnits.size() - 1; i >= 0; --i) {
                // Removes every reservation for the deviceId, including repeats from several
                // syncUnit calls.
                if (pendingUnits.get(i).deviceId == unit.deviceId) {
                    pendingUnits.remove(i);
                }
            }
        }
    }

    public List<PendingUnit> getPendingUnits() {
        synchronized (pendingUnits) {
            // Returns a copy, so callers can iterate while syncUnit or releaseUnit change the
            // list.
            return new ArrayList<>(pendingUnits);
        }
    }

    /**
     * Runs the task on the connector's thread once the link is ready (authenticated in gateway
     * mode), at once if it already is.
     */
    public void runWhenReady(Runnable task) {
        if (!isReady()) {
            synchronized (readyTasks) {
                readyTasks.add(task);
            }
            return;
        }
        post(task);
    }

    public void runReadyTasks() {
        List<Runnable> tasks;
        synchronized (readyTasks) {
            tasks = new ArrayList<>(readyTasks);
            readyTasks.clear();
        }
        for (Runnable t : tasks) {
            // Resubmits through runWhenReady, so if readiness was lost meanwhile the task is
            // queued again instead of run.
            runWhenReady(t);
        }
    }

    public void onAuthenticated() {
        // Order matters: the full state goes out first over the connected link, and only then does
        // isReady become true, so waiting tasks run rather than queue again.
        sendState();
        state = GatewayState.GatewayStateAuthenticated;
        runReadyTasks();
    }

    public void onAuthenticationResult(boolean success) {
        // A failure changes nothing: state stays as it was and waiting tasks stay queued.
        if (success) {
            onAuthenticated();
        }
    }

    public void onRoleChanged() {
        if (resendPending) {
            resendPending = false;
            sendState();
        }
    }

    public void authenticate(ResultCallback callback) {
        if (callback != null) {
            // Reports only whether the link is open; no exchange takes place here.
            callback.onResult(isConnected());
        }
    }

    public void removeExpired() {
    }

    public void reschedulePending() {
        // Rescheduling is just another flush of what is queued.
        flush();
    }

    // Control operations. The legacy protocol has no commands for them: the units' new states,
    // published through the network's GatewayLink, are what goes out.

    public void setLevel(float value, Cell cell) {
        flush();
    }

    public void setSceneLevel(float level, Scene scene) {
        flush();
    }

    public void setTemperature(int kelvin, Cell cell) {
        flush();
    }

    public void setVertical(float value, Cell cell) {
        flush();
    }

    public void setWhite(float value, Cell cell) {
        flush();
    }

    public void setWhiteColorBalance(float value, Cell cell) {
        flush();
    }

    public void setColor(int color, Cell cell) {
        flush();
    }

    public void setColorXY(float x, float y, Cell cell) {
        flush();
    }

    public void setPhysicalLevel(float level, float minimum, float maximum, Unit unit) {
        flush();
    }

    public void setElement(Unit unit, int element, boolean on) {
        flush();
    }

    public void restoreLevel(Cell cell) {
        // restoreLevel and resumeAutomation resend every unit's state; the per-unit variants below
        // go through syncUnit.
        sendState();
    }

    public void restoreUnitLevel(Unit unit) {
        syncUnit(unit);
    }

    public void resumeAutomation(Cell cell) {
        sendState();
    }

    public void clearOverheat(Unit unit) {
        syncUnit(unit);
    }

    public void deleteNode(int nodeId) {
        // This protocol has no command for it, so the request is only logged at debug level; the
        // same holds for the calls below.
        Log2.debug(this + " deleteNode " + nodeId + " needs the invocation protocol");
    }

    public void resetNetwork() {
        Log2.debug(this + " resetNetwork needs the invocation protocol");
    }

    public void activateTimers() {
        Log2.debug(this + " activateTimers needs the invocation protocol");
    }

    public void startCalibration(CalibrationType type, Unit unit, int value) {
        Log2.debug(this + " startCalibration needs the invocation protocol");
    }

    /**
     * Puts the unit's radio in a mode for a number of seconds (beacon calibration uses 15).
     */
    public void setMode(int mode, Unit unit, int seconds) {
        Log2.debug(this + " setMode needs the invocation protocol");
    }

    public void readParameter(Parameter parameter, Unit unit) {
        Log2.debug(this + " readParameter needs the invocation protocol");
    }

    public void readSensor(SensorParameter sensor, Unit unit) {
        Log2.debug(this + " readSensor needs the invocation protocol");
    }

    /**
     * Blinks the unit at the given level (0 stops): settings command 3 with unit id and level.
     */
    public boolean identify(Unit unit, int value) {
        BluetoothGattCharacteristic chr = getCharacteristic();
        if (chr == null) {
            return false;
        }
        // Settings body: 0, subcommand 3, the unit's deviceId (0 without a unit), then the level.
        CommandWriter w = createWriter(false, COMMAND_SETTINGS);
        try {
            w.writeByte(0);
            w.writeByte(3);
            w.writeByte(unit != null ? unit.deviceId : 0);
            w.writeByte(value);
        } catch (IOException x) {
            return false;
        }
        // True means the write was posted, not that the unit blinked; false comes only from a
        // missing characteristic or a failed body write.
        post(() -> device.writeSignedData(w, chr));
        return true;
    }

    public void identifyInput(IdentifyCallback callback) {
        if (callback != null) {
            // Answers at once with null and -1.
            callback.onIdentified(null, -1);
        }
    }

    // Gateway

    @Override
    public void start() {
        // Asks the device to start processing with no delay.
        device.scheduleProcessing(0);
    }

    /**
     * Drops what is queued and not yet sent.
     */
    @Override
    public void stop() {
        // Scene states and id reservations survive stop; only live states and waiting tasks are
        // dropped.
        synchronized (updates) {
            updates.clear();
        }
        synchronized (readyTasks) {
            readyTasks.clear();
        }
    }

    @Override
    public void detach() {
        // stop and close run while network is still set; afterwards getUnits is empty and
        // sendState does nothing until checkNetwork restores it.
        stop();
        close();
        network = null;
    }

    /**
     * Closes the link; invocations still waiting for an answer are told they get none.
     */
    @Override
    public void close() {
        device.closeGatt();
        reschedulePending();
    }

    @Override
    public void checkNetwork() {
        // Restores the device's network only when none is set, as after detach.
        if (network == null) {
            network = device.network;
        }
    }

    @Override
    public boolean isAvailable() {
        return isConnected();
    }

    @Override
    public List<Unit> getUnits() {
        // Returns a fresh empty list when detached.
        return network != null ? network.getUnits() : new ArrayList<Unit>();
    }

    @Override
    public void applyStates(List<GatewayUpdate> changes) {
        // All changes are queued before a single flush, so they can share frames.
        for (GatewayUpdate u : changes) {
            addUpdate(u.unit, u.state, u.scene);
        }
        flush();
    }

    @Override
    public void applyState(Unit unit, ControlGroup state, Scene scene) {
        addUpdate(unit, state, scene);
        flush();
    }

    @Override
    public void applyFade(float level, Scene scene) {
        // Goes through setSceneLevel, which here only flushes what is already queued.
        setSceneLevel(level, scene);
    }

    @Override
    public void onUnitTick(float dt, float x, float y, Unit unit) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + device.address + ", " + state + ")";
    }
}
