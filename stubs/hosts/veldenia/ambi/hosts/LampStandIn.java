// Stand-in for the Bluetooth LE lamps, switches, sensors and DALI gateways around the phone, under Robolectric's Bluetooth shadows.
package veldenia.ambi.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The radio around the phone: every device advertises on the app's LE scanner (on the main looper,
 * every half second), takes the app's GATT connections and answers them on one radio thread, the
 * way the platform calls back on its own thread. Devices of one network form a mesh: what reaches
 * one of them over a connection reaches all of them. Each device signs its pairing answers with
 * one maker key, published for the app as {@link #makerKeyJson()}.
 */
public class LampStandIn {
    public static final UUID SERVICE = UUID.fromString("e32e0001-ca5a-4145-a322-f00a08216417");
    public static final UUID MAIN = UUID.fromString("e32e0002-ca5a-4145-a322-f00a08216417");
    public static final UUID FORGE = UUID.fromString("e32e0003-ca5a-4145-a322-f00a08216417");
    public static final UUID PAIR = UUID.fromString("e32e0004-ca5a-4145-a322-f00a08216417");
    public static final UUID AUTH = UUID.fromString("e32e0005-ca5a-4145-a322-f00a08216417");
    public static final UUID UPDATE = UUID.fromString("e32e0006-ca5a-4145-a322-f00a08216417");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int MANUFACTURER_ID = 0x0a5e;
    public static final int MAKER_KEY_ID = 1;
    public static final KeyPair MAKER_KEY = makeKey();

    public final List<BtLamp> lamps = new CopyOnWriteArrayList<>();
    public final List<BluetoothAdapter> adapters = new CopyOnWriteArrayList<>();
    public final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lamp-radio");
        t.setDaemon(true);
        return t;
    });
    public final Handler main = new Handler(Looper.getMainLooper());
    public final Timer timer = new Timer("lamp-advertising", true);
    public final SecureRandom random = new SecureRandom();
    public int nextAddress = 1;

    /**
     * Bluetooth on (the adapter of the context and of every activity created later) with the
     * permissions granted, and the devices advertising.
     */
    public static LampStandIn install(Context context) {
        final LampStandIn host = new LampStandIn();
        Application app = (Application) context.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        host.enable(context);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                host.enable(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        host.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                host.advertise();
            }
        }, 0, 500);
        return host;
    }

    /**
     * Stops advertising and the radio (end of a test).
     */
    public void close() {
        timer.cancel();
        radio.shutdownNow();
    }

    /**
     * Each context has its own BluetoothManager and adapter; the app's is switched on here.
     */
    public void enable(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        if (!adapters.contains(adapter)) {
            adapters.add(adapter);
        }
    }

    public BtLamp addLamp(int fixtureType) {
        BtLamp lamp = new BtLamp(this, String.format(Locale.US, "C0:FF:EE:00:%02X:%02X", nextAddress >> 8 & 0xff, nextAddress & 0xff));
        nextAddress++;
        lamp.fixtureType = fixtureType;
        lamp.name = "Lamp " + lamp.mac.substring(12);
        ((ShadowBluetoothDevice) shadowOf(lamp.device)).setGattConnectionInterceptor(gatt -> connect(lamp, gatt));
        lamps.add(lamp);
        return lamp;
    }

    /**
     * A switch: it answers the app's "operate an input" search with the input pressed.
     */
    public BtLamp addSwitch(int fixtureType, int inputs) {
        BtLamp lamp = addLamp(fixtureType);
        lamp.inputs = inputs;
        return lamp;
    }

    /**
     * A sensor: its readings are its state ({@link BtLamp#report(byte[])}).
     */
    public BtLamp addSensor(int fixtureType, int stateBits) {
        BtLamp lamp = addLamp(fixtureType);
        lamp.stateBits = stateBits;
        lamp.state = new byte[(stateBits + 7) / 8];
        return lamp;
    }

    /**
     * A DALI gateway with the given control gear on its bus (short addresses, 255 = none yet).
     */
    public BtLamp addDaliGateway(int fixtureType, int... gearAddresses) {
        BtLamp lamp = addLamp(fixtureType);
        for (int a : gearAddresses) {
            lamp.gear.add(new DaliGear(a));
        }
        return lamp;
    }

    /**
     * One advertisement of every device in range, to the scans running now.
     */
    public void advertise() {
        main.post(() -> {
            for (BluetoothAdapter adapter : adapters) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner == null) {
                    continue;
                }
                for (BtLamp lamp : lamps) {
                    if (lamp.inRange) {
                        // Each running scan callback gets every device in range, with no regard to
                        // the ScanFilters or callback type the scan was started with, which the
                        // platform applies before delivering results.
                        for (ScanCallback cb : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, lamp.scanResult());
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs the main looper until the condition holds; false after timeoutMillis. Call it on the
     * test's (main) thread.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException x) {
                return false;
            }
        }
        return true;
    }

    /**
     * The maker key as the cloud's init data lists it under "publicKeys".
     */
    public static String makerKeyJson() {
        return "{\"id\":" + MAKER_KEY_ID + ",\"key\":\"" + hex(makerPublicKey()) + "\"}";
    }

    /**
     * 0x04, x and y of the maker key's P-256 point.
     */
    public static byte[] makerPublicKey() {
        ECPublicKey k = (ECPublicKey) MAKER_KEY.getPublic();
        byte[] out = new byte[65];
        out[0] = 4;
        System.arraycopy(fixed(k.getW().getAffineX(), 32), 0, out, 1, 32);
        System.arraycopy(fixed(k.getW().getAffineY(), 32), 0, out, 33, 32);
        return out;
    }

    /**
     * ECDSA (P-256) of the digest with the maker key, as r and s of 32 bytes each.
     */
    public static byte[] makerSign(byte[] digest) throws Exception {
        Signature s = Signature.getInstance("NONEwithECDSA");
        s.initSign(MAKER_KEY.getPrivate());
        s.update(digest);
        byte[] der = s.sign();
        int rl = der[3];
        byte[] r = Arrays.copyOfRange(der, 4, 4 + rl);
        byte[] sv = Arrays.copyOfRange(der, 6 + rl, 6 + rl + der[5 + rl]);
        byte[] out = new byte[64];
        System.arraycopy(fixed(new BigInteger(1, r), 32), 0, out, 0, 32);
        System.arraycopy(fixed(new BigInteger(1, sv), 32), 0, out, 32, 32);
        return out;
    }

    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static byte[] fixed(BigInteger v, int size) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[size];
        int n = Math.min(b.length, size);
        System.arraycopy(b, b.length - n, out, size - n, n);
        return out;
    }

    static KeyPair makeKey() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            return g.generateKeyPair();
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }

    /**
     * The same short id under the alternative base some devices use (BluetoothConnector.toAltUuid).
     */
    public static UUID alt(UUID uuid) {
        return new UUID(uuid.getMostSignificantBits() ^ 0x0000100000000000L, uuid.getLeastSignificantBits());
    }

    /**
     * The app opened a GATT connection to the device: the device takes the calls of that
     * connection and connects on the radio thread, if it is in range.
     */
    public void connect(BtLamp lamp, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(lamp, gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        shadow.addDiscoverableService(link.service);
        for (BluetoothGattCharacteristic c : link.service.getCharacteristics()) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        radio.execute(() -> {
            if (lamp.inRange && !shadow.isClosed()) {
                lamp.links.add(link);
                shadow.notifyConnection(lamp.mac);
            }
        });
    }

    /**
     * The device ends its connections (out of range, restarted).
     */
    public void disconnect(BtLamp lamp) {
        radio.execute(() -> {
            for (Link link : lamp.links) {
                shadowOf(link.gatt).notifyDisconnection(lamp.mac);
            }
        });
    }

    /**
     * One GATT connection, seen from the device: it stands between the platform's GATT object and
     * the app's callback, and calls the app back on the radio thread.
     */
    public class Link extends BluetoothGattCallback {
        public final BtLamp lamp;
        public final BluetoothGatt gatt;
        public final BluetoothGattCallback app;
        public final BluetoothGattService service;
        public final Set<UUID> subscribed = new HashSet<>();
        /** Fresh for each connection; the device binds its pairing answer to it. */
        public final byte[] session = new byte[16];
        public int mtu = 23;
        public int counter;
        /** Key and role the connection was authenticated with; null before. */
        public byte[] key;
        public int role = -1;

        Link(BtLamp lamp, BluetoothGatt gatt, BluetoothGattCallback app) {
            this.lamp = lamp;
            this.gatt = gatt;
            this.app = app;
            random.nextBytes(session);
            service = new BluetoothGattService(uuid(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int r = BluetoothGattCharacteristic.PROPERTY_READ, w = BluetoothGattCharacteristic.PROPERTY_WRITE,
                    n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            add(MAIN, r);
            add(FORGE, r | w | n);
            add(PAIR, w | n);
            add(AUTH, r | w | n);
            add(UPDATE, w | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | n);
            byte[] hello = new byte[24];
            System.arraycopy(lamp.keyHash(), 0, hello, 0, 8);
            System.arraycopy(session, 0, hello, 8, 16);
            service.getCharacteristic(uuid(MAIN)).setValue(hello);
            service.getCharacteristic(uuid(FORGE)).setValue(hello);
        }

        void add(UUID id, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCC,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
        }

        /**
         * The id as this device advertises it (the alternative base when it uses that).
         */
        public UUID uuid(UUID id) {
            return lamp.altUuids ? alt(id) : id;
        }

        public BluetoothGattCharacteristic characteristic(UUID id) {
            return service.getCharacteristic(uuid(id));
        }

        public boolean isOpen() {
            return !shadowOf(gatt).isClosed() && lamp.links.contains(this);
        }

        /**
         * Calls the app back later on the radio thread, unless it closed the connection by then.
         */
        public void post(Runnable callback) {
            radio.execute(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            });
        }

        /**
         * A notification, sent when the app subscribed to the characteristic.
         */
        public void notify(UUID id, byte[] value) {
            post(() -> {
                BluetoothGattCharacteristic c = characteristic(id);
                if (subscribed.contains(id)) {
                    c.setValue(value);
                    app.onCharacteristicChanged(gatt, c, value);
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                lamp.links.remove(this);
            }
            post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            post(() -> {
                mtu = Math.min(requested, 247);
                app.onMtuChanged(g, mtu, status);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            post(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() != null ? c.getValue().clone() : new byte[0];
            int writeType = c.getWriteType();
            UUID id = lamp.altUuids ? alt(c.getUuid()) : c.getUuid();
            post(() -> app.onCharacteristicWrite(g, c, lamp.onWrite(this, id, value, writeType)));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue();
            UUID id = lamp.altUuids ? alt(d.getCharacteristic().getUuid()) : d.getCharacteristic().getUuid();
            post(() -> {
                if (value != null && value.length > 0 && (value[0] & 3) != 0) {
                    subscribed.add(id);
                } else {
                    subscribed.remove(id);
                }
                app.onDescriptorWrite(g, d, status);
            });
        }
    }
}
