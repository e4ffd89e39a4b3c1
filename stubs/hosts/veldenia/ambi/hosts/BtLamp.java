// Stand-in for one Bluetooth LE device (lamp, switch, sensor or DALI gateway): its memory and how it answers the app's frames.
package veldenia.ambi.hosts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * A frame the app writes is: format, command type, auth type, a 16-bit counter (low byte first),
 * the body and, once the connection is authenticated, 4 signature bytes (SHA-256 of key and
 * frame). Pair characteristic: 6 with body 11 + nonce (challenge, answered signed by the maker
 * key), 6 with body 1 + network data (pair), 2 (unpair). Auth characteristic: 5 with the role.
 * Forge characteristic: 7 invocations, 8 unit states (legacy), 6 settings. The device reports its
 * unit state on the forge characteristic (leading 1) and answers invocations there (leading 7).
 */
public class BtLamp {
    public final LampStandIn host;
    public final String mac;
    public final byte[] address;
    public final BluetoothDevice device;
    public final List<LampStandIn.Link> links = new CopyOnWriteArrayList<>();
    public String name;
    public boolean inRange = true;
    public boolean altUuids;
    public int rssi = -50;
    /** Advertised: fixture type, firmware, protocol (5 and above: signed gateway protocol), flags. */
    public int fixtureType;
    public int firmware = 0x0c10;
    public int protocol = 11;
    public int flags = 0x40;
    public int vendorId;
    public int vendorType;
    public int vendorFirmware;
    public int slot;
    /** Network uuid (its 6 bytes), unit id and keys the device was paired with; zeros when unpaired. */
    public byte[] network = new byte[6];
    public int unitId;
    public int networkId;
    public int mode;
    public byte[] networkKey;
    public byte[] legacyKey;
    public final List<int[]> keyRoles = new ArrayList<>();
    public final List<byte[]> keys = new ArrayList<>();
    /** State bits as the fixture lays them out; the dimmer (and temperature, -1 = none) inside it. */
    public int stateBits = 8;
    public int stateMode;
    public int dimmerOffset;
    public int dimmerBits = 8;
    public int temperatureOffset = -1;
    public int temperatureBits = 8;
    public int group;
    public byte[] state = new byte[1];
    public int lastOn = 255;
    public int identify;
    public int condition;
    public int appProtocol;
    public long time;
    public int restarts;
    public final Map<Integer, byte[]> lastPayloads = new HashMap<>();
    /** The states the app stored for scenes, by scene id; the scene the device is in (0: none). */
    public final Map<Integer, byte[]> scenes = new HashMap<>();
    public int scene;
    public final Map<Integer, Long> parameters = new HashMap<>();
    /** Switch inputs; the pending "operate an input" search. */
    public int inputs;
    public LampStandIn.Link identifyLink;
    public int identifyHandle;
    public long identifyUntil;
    public final List<DaliGear> gear = new ArrayList<>();
    /** The blocks of the images the device took; those of the transfer in progress, in order. */
    public final List<byte[]> firmwareBlocks = new ArrayList<>();
    public final List<byte[]> transfer = new ArrayList<>();
    public final ByteArrayOutputStream block = new ByteArrayOutputStream();
    public boolean firmwareAborted;

    public BtLamp(LampStandIn host, String mac) {
        this.host = host;
        this.mac = mac;
        address = new byte[6];
        for (int i = 0; i < 6; i++) {
            address[i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    // what a test reads and does

    public synchronized boolean isPaired() {
        return unitId != 0;
    }

    /**
     * The dimmer level the device is at, 0 to 255.
     */
    public synchronized int lastLevel() {
        int max = (1 << dimmerBits) - 1;
        return Math.round(bits(dimmerOffset, dimmerBits) * 255f / max);
    }

    public synchronized byte[] state() {
        return state.clone();
    }

    public synchronized byte[] lastPayload(int opcode) {
        return lastPayloads.get(opcode);
    }

    public synchronized int identifyLevel() {
        return identify;
    }

    public synchronized List<byte[]> firmwareBlocks() {
        return new ArrayList<>(firmwareBlocks);
    }

    /**
     * As if the device had been paired with the network before: its uuid (12 hex digits), the
     * unit id and the key of a role (KeyStore's network key of that role).
     */
    public synchronized void joinNetwork(String uuid, int unitId, int role, byte[] key) {
        network = hexBytes(uuid.replace("-", "").substring(uuid.replace("-", "").length() - 12));
        this.unitId = unitId;
        networkKey = key;
        keyRoles.add(new int[]{1, role});
        keys.add(key);
    }

    /**
     * Out of range the device neither advertises nor keeps its connections.
     */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            host.disconnect(this);
        }
    }

    /**
     * A switch input operated: it answers a pending search of the app.
     */
    public void press(int input) {
        host.radio.execute(() -> {
            synchronized (this) {
                if (identifyLink != null && identifyLink.isOpen() && System.currentTimeMillis() < identifyUntil) {
                    respond(identifyLink, this, identifyHandle, new byte[]{(byte) input});
                    identifyLink = null;
                }
            }
        });
    }

    /**
     * A sensor reading (or any state change on the device itself), reported over the mesh.
     */
    public void report(byte[] newState) {
        host.radio.execute(() -> {
            synchronized (this) {
                state = Arrays.copyOf(newState, state.length);
                for (BtLamp l : mesh()) {
                    for (LampStandIn.Link link : l.links) {
                        if (link.subscribed.contains(LampStandIn.FORGE)) {
                            reportStates(link, List.of(this));
                            return;
                        }
                    }
                }
            }
        });
    }

    // advertising

    public synchronized ScanResult scanResult() {
        ByteBuffer m = ByteBuffer.allocate(25);
        m.put(address).put(network).put((byte) unitId).putShort((short) flags).putShort((short) fixtureType)
                .putShort((short) firmware).put((byte) protocol).put((byte) vendorId).put((byte) vendorType)
                .putShort((short) vendorFirmware).put((byte) slot);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(1);
        adv.write(6);
        adv.write(17);
        adv.write(7);
        ByteBuffer u = ByteBuffer.allocate(16);
        java.util.UUID service = altUuids ? LampStandIn.alt(LampStandIn.SERVICE) : LampStandIn.SERVICE;
        u.putLong(service.getMostSignificantBits()).putLong(service.getLeastSignificantBits());
        for (int i = 15; i >= 0; i--) {
            adv.write(u.array()[i]);
        }
        adv.write(28);
        adv.write(0xff);
        adv.write(LampStandIn.MANUFACTURER_ID & 0xff);
        adv.write(LampStandIn.MANUFACTURER_ID >> 8);
        adv.write(m.array(), 0, 25);
        byte[] n = name.getBytes();
        adv.write(n.length + 1);
        adv.write(9);
        adv.write(n, 0, n.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * First 8 bytes of SHA-256 of the network key the device holds (zeros without one).
     */
    public synchronized byte[] keyHash() {
        return networkKey != null ? Arrays.copyOf(LampStandIn.sha256(networkKey), 8) : new byte[8];
    }

    // the app's writes (radio thread); the result is the GATT status of the write

    public synchronized int onWrite(LampStandIn.Link link, java.util.UUID chr, byte[] v, int writeType) {
        if (chr.equals(LampStandIn.UPDATE)) {
            return firmwareChunk(link, v, writeType);
        }
        if (v.length < 5) {
            return 0x80;
        }
        int type = v[1] & 0xff;
        if (chr.equals(LampStandIn.PAIR) && type == 6) {
            return pairing(link, Arrays.copyOfRange(v, 5, v.length));
        }
        if (chr.equals(LampStandIn.AUTH) && type == 5) {
            return authenticate(link, v);
        }
        byte[] body;
        if (link.key != null) {
            if (!signed(link.key, v)) {
                return 5;
            }
            body = Arrays.copyOfRange(v, 5, v.length - 4);
        } else if (isPaired() && protocol >= 5) {
            // a paired device in the signed protocol takes nothing from an unauthenticated link
            return 5;
        } else {
            body = Arrays.copyOfRange(v, 5, v.length);
        }
        if (chr.equals(LampStandIn.PAIR) && type == 2) {
            if (protocol >= 5 && link.role < 2) {
                return 5;
            }
            unpair();
            return 0;
        }
        if (chr.equals(LampStandIn.FORGE) && isPaired()) {
            if (type == 7) {
                invocations(link, body);
            } else if (type == 8) {
                legacyStates(link, body);
            } else if (type == 6) {
                settings(body);
            }
        }
        return 0;
    }

    public static boolean signed(byte[] key, byte[] frame) {
        if (frame.length < 9) {
            return false;
        }
        byte[] sig = LampStandIn.sha256(key, Arrays.copyOf(frame, frame.length - 4));
        return Arrays.equals(Arrays.copyOf(sig, 4), Arrays.copyOfRange(frame, frame.length - 4, frame.length));
    }

    /**
     * Challenge (11 + nonce): answered on the pair characteristic with the maker key's signature
     * over SHA-256(address, session, nonce). Pair request (1 + data): the device joins.
     */
    public int pairing(LampStandIn.Link link, byte[] body) {
        if (body.length == 33 && body[0] == 11) {
            try {
                byte[] digest = LampStandIn.sha256(address, link.session, Arrays.copyOfRange(body, 1, 33));
                ByteBuffer out = ByteBuffer.allocate(74).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                out.put((byte) 2).put((byte) 6).put((byte) 0).putShort((short) ++link.counter).put((byte) 11)
                        .putInt(LampStandIn.MAKER_KEY_ID).put(LampStandIn.makerSign(digest));
                link.notify(LampStandIn.PAIR, out.array());
                return 0;
            } catch (Exception x) {
                return 0x80;
            }
        }
        if (body.length < 1 || body[0] != 1 || isPaired()) {
            return 0x80;
        }
        ByteBuffer b = ByteBuffer.wrap(body, 1, body.length - 1).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        try {
            byte[] nw = new byte[6];
            if (protocol >= 5) {
                networkKey = new byte[16];
                b.get(networkKey).get(nw);
                networkId = b.getShort() & 0xffff;
                mode = b.get() & 0xff;
                unitId = b.get() & 0xff;
                keyRoles.clear();
                keys.clear();
                for (int n = b.get() & 0xff; n > 0; n--) {
                    keyRoles.add(new int[]{b.get() & 0xff, b.get() & 0xff});
                    byte[] k = new byte[16];
                    b.get(k);
                    keys.add(k);
                }
            } else {
                unitId = b.get() & 0xff;
                legacyKey = new byte[16];
                networkKey = new byte[16];
                b.get(nw).get(legacyKey).get(networkKey);
                networkId = b.getShort() & 0xffff;
                mode = b.get() & 0xff;
            }
            network = nw;
            return 0;
        } catch (RuntimeException x) {
            unpair();
            return 0x80;
        }
    }

    /**
     * The role's frame must be signed with a key the device holds for that role or above (or the
     * network key); the answer (0 accepted, 1 refused) is read back from the characteristic. An
     * accepted link is told the states of the mesh.
     */
    public int authenticate(LampStandIn.Link link, byte[] v) {
        int role = v.length > 9 ? v[5] & 0xff : 99;
        byte status = 1;
        for (int i = 0; i < keys.size() + 1; i++) {
            byte[] k = i < keys.size() ? (keyRoles.get(i)[1] >= role ? keys.get(i) : null) : networkKey;
            if (k != null && signed(k, v)) {
                link.key = k;
                link.role = role;
                status = 0;
                // the mesh tells the phone where its units stand
                reportStates(link, mesh());
                break;
            }
        }
        link.characteristic(LampStandIn.AUTH).setValue(new byte[]{status});
        return 0;
    }

    public synchronized void unpair() {
        network = new byte[6];
        unitId = 0;
        networkKey = null;
        legacyKey = null;
        keyRoles.clear();
        keys.clear();
        group = 0;
    }

    /**
     * The devices of this device's network, this one included.
     */
    public List<BtLamp> mesh() {
        List<BtLamp> list = new ArrayList<>();
        for (BtLamp l : host.lamps) {
            if (l == this || (l.isPaired() && isPaired() && Arrays.equals(l.network, network))) {
                list.add(l);
            }
        }
        return list;
    }

    // the mesh protocol

    public void invocations(LampStandIn.Link link, byte[] body) {
        ByteBuffer b = ByteBuffer.wrap(body).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        List<BtLamp> changed = new ArrayList<>();
        while (b.remaining() >= 9) {
            int flags = b.getShort() & 0xffff;
            int op = b.get() & 0xff;
            int origin = b.getShort() & 0xffff;
            int target = b.getShort() & 0xffff;
            b.getShort();
            if ((flags & 512) != 0) {
                b.get();
            }
            byte[] payload = new byte[Math.min(flags & 63, b.remaining())];
            b.get(payload);
            boolean respond = (flags & 64) != 0;
            int kind = target & 0xff, id = target >> 8;
            if (kind == 11 && payload.length > id) {
                // payload, first unit id, bitmask of the unit ids
                byte[] mask = Arrays.copyOfRange(payload, id + 1, payload.length);
                int first = payload[id] & 0xff;
                payload = Arrays.copyOf(payload, id);
                for (BtLamp l : mesh()) {
                    int bit = l.unitId - first;
                    if (bit >= 0 && bit / 8 < mask.length && (mask[bit / 8] >> (bit % 8) & 1) != 0) {
                        l.apply(link, op, origin, payload, respond, changed);
                    }
                }
                continue;
            }
            for (BtLamp l : mesh()) {
                if (kind == 0 || (kind == 1 && l.unitId == id) || (kind == 2 && l.group == id)) {
                    l.apply(link, op, origin, payload, respond, changed);
                } else if (kind == 4) {
                    // a scene: a level recalls it on the devices that keep a state for it
                    synchronized (l) {
                        l.lastPayloads.put(op, payload);
                    }
                    if (op == 1 && payload.length > 0) {
                        l.recall(id, payload[0] & 0xff, changed);
                    }
                }
            }
        }
        reportStates(link, changed);
    }

    /**
     * A recalled scene: the device takes the state it keeps for the scene with its dimmer scaled
     * to the level (0 to 255), and is in the scene unless the level is 0.
     */
    public synchronized void recall(int id, int level, List<BtLamp> changed) {
        byte[] kept = scenes.get(id);
        if (kept == null) {
            return;
        }
        state = Arrays.copyOf(kept, state.length);
        setLevel(Math.round(lastLevel() * level / 255f));
        scene = level > 0 ? id : 0;
        if (isPaired() && !changed.contains(this)) {
            changed.add(this);
        }
    }

    public synchronized void apply(LampStandIn.Link link, int op, int origin, byte[] p, boolean respond, List<BtLamp> changed) {
        lastPayloads.put(op, p);
        byte[] before = state.clone();
        if ((op >= 1 && op <= 3) || op == 48) {
            // a state set otherwise leaves the scene
            scene = 0;
        }
        int v = p.length > 0 ? p[0] & 0xff : 0;
        switch (op) {
            case 1: // level; 255 followed by 5 restores the last level before off
            case 2: // physical level: level, minimum, maximum
                setLevel(p.length == 2 && v == 255 && p[1] == 5 ? lastOn : v);
                break;
            case 3:
                if (temperatureOffset >= 0) {
                    setBits(temperatureOffset, temperatureBits, Math.round(v * ((1 << temperatureBits) - 1) / 255f));
                }
                break;
            case 48:
                state = Arrays.copyOf(p, state.length);
                int level = lastLevel();
                if (level > 0) {
                    lastOn = level;
                }
                break;
            case 55:
                identify = v;
                break;
            case 17:
                if (unitId == v) {
                    unpair();
                }
                break;
            case 40:
                unpair();
                break;
            case 43:
                // an extended packet: command type, sequence, data; type 1 with a mode other than
                // 0 (2 bytes, low first) executes the extended upgrade: the device restarts out of
                // its network and advertises unpaired, to be paired into the new one
                if (v == 1 && p.length >= 4 && (p[2] | p[3]) != 0) {
                    unpair();
                    restarts++;
                    host.disconnect(this);
                }
                break;
            case 18:
                condition = 0;
                break;
            case 20:
                if (inputs > 0) {
                    identifyLink = link;
                    identifyHandle = origin & 0xff;
                    identifyUntil = System.currentTimeMillis() + v * 1000L;
                }
                break;
            case 25:
                Long value = parameters.get(v);
                if (respond && value != null) {
                    respond(link, this, origin & 0xff, ByteBuffer.allocate(5).put((byte) v).putInt(value.intValue()).array());
                }
                break;
            case 45:
                if (respond && !gear.isEmpty()) {
                    respond(link, this, origin & 0xff, DaliGear.execute(gear, p));
                }
                break;
            default:
                break;
        }
        if (!Arrays.equals(before, state) && isPaired() && !changed.contains(this)) {
            changed.add(this);
        }
    }

    /**
     * Unit state records as the app writes them: id, flags, length (bytes - 1) and mode, with
     * flag 8 a scene id, then the state. A state with a scene id is kept for that scene.
     */
    public void legacyStates(LampStandIn.Link link, byte[] body) {
        List<BtLamp> changed = new ArrayList<>();
        int i = 0;
        while (body.length - i >= 3) {
            int id = body[i] & 0xff, withScene = body[i + 1] & 8, len = (body[i + 2] >> 4 & 15) + 1;
            int sceneId = withScene != 0 && i + 3 < body.length ? body[i + 3] & 0xff : 0;
            int at = Math.min(body.length, i + 3 + (withScene != 0 ? 1 : 0));
            byte[] s = Arrays.copyOfRange(body, at, Math.min(body.length, at + len));
            i = at + len;
            for (BtLamp l : mesh()) {
                if (l.unitId == id && sceneId != 0) {
                    synchronized (l) {
                        l.scenes.put(sceneId, s);
                    }
                } else if (l.unitId == id) {
                    l.apply(link, 48, 0, s, false, changed);
                }
            }
        }
        reportStates(link, changed);
    }

    /**
     * Settings: 0 1 version, 0 2 time, 0 3 identify (unit, level), 0 4 restart.
     */
    public void settings(byte[] body) {
        if (body.length < 2 || body[0] != 0) {
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(body, 2, body.length - 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        switch (body[1]) {
            case 1:
                appProtocol = b.get() & 0xff;
                break;
            case 2:
                time = b.getInt() & 0xffffffffL;
                break;
            case 3:
                int id = b.get() & 0xff, value = b.get() & 0xff;
                for (BtLamp l : mesh()) {
                    if (l.unitId == id) {
                        l.identify = value;
                    }
                }
                break;
            case 4:
                restarts++;
                host.disconnect(this);
                break;
            default:
                break;
        }
    }

    /**
     * The state records the app reads: a leading 1, then per unit id, flags (on, online and, in
     * the signed protocol, the scene the unit is in and a last-on byte), state length in bytes - 1
     * with the mode, those bytes, the state.
     */
    public void reportStates(LampStandIn.Link link, List<BtLamp> units) {
        int protocol = link.lamp.protocol;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        for (BtLamp u : units) {
            byte[] r;
            synchronized (u) {
                boolean on = u.lastLevel() > 0;
                r = new byte[u.state.length + (protocol >= 5 ? 5 : 3)];
                r[0] = (byte) u.unitId;
                r[1] = (byte) ((on ? 1 : 0) | 2 | (protocol >= 5 ? 8 | 16 : 0));
                r[2] = (byte) (((u.state.length - 1) & 15) << 4 | (u.stateMode & 15));
                if (protocol >= 5) {
                    r[3] = (byte) u.scene;
                    r[4] = (byte) u.lastOn;
                }
                System.arraycopy(u.state, 0, r, r.length - u.state.length, u.state.length);
            }
            if (out.size() + r.length > link.mtu - 3) {
                link.notify(LampStandIn.FORGE, out.toByteArray());
                out.reset();
                out.write(1);
            }
            out.write(r, 0, r.length);
        }
        if (out.size() > 1) {
            link.notify(LampStandIn.FORGE, out.toByteArray());
        }
    }

    /**
     * An answer to the request with that handle: a response invocation from this unit.
     */
    public void respond(LampStandIn.Link link, BtLamp from, int handle, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(11 + payload.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 7).putShort((short) (5 << 11 | 512 | payload.length)).put((byte) 0)
                .putShort((short) (from.unitId << 8)).putShort((short) 0).putShort((short) 0).put((byte) handle).put(payload);
        link.notify(LampStandIn.FORGE, b.array());
    }

    public void setLevel(int level) {
        setBits(dimmerOffset, dimmerBits, Math.round(level * ((1 << dimmerBits) - 1) / 255f));
        if (level > 0) {
            lastOn = level;
        }
    }

    public long bits(int offset, int count) {
        long v = 0;
        for (int i = 0; i < count; i++) {
            int bit = offset + i;
            if (bit / 8 < state.length && (state[bit / 8] >> (bit % 8) & 1) != 0) {
                v |= 1L << i;
            }
        }
        return v;
    }

    public void setBits(int offset, int count, long value) {
        for (int i = 0; i < count; i++) {
            int bit = offset + i;
            if (bit / 8 < state.length) {
                state[bit / 8] = (byte) ((value >> i & 1) != 0 ? state[bit / 8] | 1 << (bit % 8) : state[bit / 8] & ~(1 << (bit % 8)));
            }
        }
    }

    /**
     * A firmware block is complete when it has the length its header names (legacy: 16 + the
     * length at 12; else 16 + byte 14) and its CRC-32 (first 4 bytes) matches; its number (bytes 4
     * to 8) 0 starts the transfer anew, and it is kept only when it is the block the device asked
     * for. The device then notifies the index of the block it wants next, 0xffff for a bad block,
     * which drops the transfer. 6 written without response aborts. Once each block of an image is
     * in, the image is taken (its version advertised) and seeded over the mesh.
     */
    public int firmwareChunk(LampStandIn.Link link, byte[] v, int writeType) {
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE && v.length == 1 && v[0] == 6) {
            block.reset();
            firmwareAborted = true;
            return 0;
        }
        block.write(v, 0, v.length);
        byte[] b = block.toByteArray();
        if (b.length < 16) {
            return 0;
        }
        ByteBuffer h = ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        long legacy = 16 + (h.getInt(12) & 0xffffffffL);
        int other = 16 + (b[14] & 0xff);
        CRC32 crc = new CRC32();
        crc.update(b, 4, b.length - 4);
        if ((b.length == legacy || b.length == other) && (int) crc.getValue() == h.getInt(0)) {
            block.reset();
            if (h.getInt(4) == 0) {
                transfer.clear();
            }
            if (h.getInt(4) == transfer.size()) {
                transfer.add(b);
                // the first block's data starts with the image's version and block count: once all
                // its blocks are in, the device runs the image, as after a restart, and seeds it to
                // the devices of its network that run an older one
                ByteBuffer first = ByteBuffer.wrap(transfer.get(0)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                if (first.capacity() >= 20 && transfer.size() == (first.getShort(18) & 0xffff)) {
                    firmware = first.getShort(16) & 0xffff;
                    firmwareBlocks.addAll(transfer);
                    for (BtLamp l : mesh()) {
                        synchronized (l) {
                            if (l.firmware < firmware) {
                                l.firmwareBlocks.addAll(transfer);
                                l.firmware = firmware;
                            }
                        }
                    }
                }
            }
            link.notify(LampStandIn.UPDATE, new byte[]{(byte) transfer.size(), (byte) (transfer.size() >> 8)});
        } else if (b.length >= Math.max(legacy <= 271 ? legacy : 0, other)) {
            block.reset();
            transfer.clear();
            link.notify(LampStandIn.UPDATE, new byte[]{(byte) 0xff, (byte) 0xff});
        }
        return 0;
    }

    static byte[] hexBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Override
    public String toString() {
        return "BtLamp(" + mac + ", unit " + unitId + ", level " + lastLevel() + ")";
    }
}
