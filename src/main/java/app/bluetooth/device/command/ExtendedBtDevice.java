/*
 * Extends BtDevice with the gateway-mode link, where each connection starts unauthenticated.
 * Authentication moves pendingKey into characteristicKey when the lamp answers with status 0; that
 * answer may come from a read after the write, from a notification, or from a failed write.
 * Reading the main or forge characteristic opens the connection, resets the key and the counter,
 * and subscribes to forge notifications, which then feed writeGatewayData. checkChallenge and
 * verifySignature validate pairing answers, and lastCounter is the state they share within one
 * connection.
 */
package app.bluetooth.device.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.Command;
import app.bluetooth.device.GattEvent;
import app.bluetooth.device.GattEventType;
import app.model.DeviceAddress;
import app.model.NetworkKey;
import app.model.Role;
import app.util.BinaryReader;
import app.util.Log2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

/**
 * The device the connector keeps for every advertised lamp. From protocol 5 on it runs in gateway
 * mode: the link is authenticated with a network key (AUTH_CHARACTERISTIC, read back after the
 * write or notified, answers with a status byte, 0 = accepted), commands are signed with that key, pairing checks the lamp's challenge
 * answer against a published key (ECDSA P-256), and data the lamp notifies on the forge
 * characteristic goes to the gateway runner.
 */
public class ExtendedBtDevice extends BtDevice {
    /**
     * The key the current link was authenticated with. It is null from the start of each
     * connection until an auth status of 0 arrives.
     */
    public byte[] characteristicKey;
    /**
     * The key on trial during authentication. authResult consumes it whatever the status, so every
     * attempt must set it again.
     */
    public byte[] pendingKey;
    /**
     * The highest challenge counter accepted on this connection; it is reset to 0 when the
     * connection opens.
     */
    public int lastCounter;

    public ExtendedBtDevice(DeviceAddress addr, BluetoothConnector connector) {
        super(addr, connector);
    }

    @Override
    public boolean isGatewayMode() {
        // Protocol versions 4 and below report false.
        return protocolVersion >= 5;
    }

    @Override
    public Role getUserRole() {
        // With no network, or no role on it, the user is treated as denied.
        return network != null && network.role != null ? network.role : Role.RoleDenied;
    }

    @Override
    public byte[] getCharacteristicKey() {
        return characteristicKey;
    }

    /**
     * While authenticating, the auth command itself is signed with the key on trial.
     */
    @Override
    public byte[] getSigningKey() {
        // Once the link is authenticated the confirmed key wins; before that the trial key signs,
        // and the result is null when neither is set.
        return characteristicKey != null ? characteristicKey : pendingKey;
    }

    /**
     * Until the link is authenticated only the first queued command runs; a started watch only
     * holds the link open, so the command after it runs.
     */
    @Override
    public Command getCurrentAction() {
        // With a running watch first and an unpair second, the unpair is returned. A watch that is
        // not yet running is returned itself, so it can start.
        synchronized (queue) {
            for (Command c : queue) {
                if (c.tag != BluetoothConnector.WATCH || !c.running) {
                    return c;
                }
            }
            return null;
        }
    }

    /**
     * Runs on its own thread once GATT reports connected: a larger MTU is asked for first, and
     * the services are discovered when it is granted (or at once when the request is refused).
     */
    @Override
    public synchronized void reconnect() {
        BluetoothGatt g = gatt;
        // If the request cannot be issued, onMtuChanged will not follow, so discovery starts here.
        // When the request is issued, discovery is left to onMtuChanged. A null gatt does nothing.
        if (g != null && !g.requestMtu(isGatewayMode() ? 161 : 23)) {
            g.discoverServices();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // On failure the previous mtu stays, but discovery still runs so the connection does
            // not stall.
            this.mtu = mtu;
        }
        gatt.discoverServices();
    }

    /**
     * The answer to an authentication write is read back from the same characteristic.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // There are three outcomes: a failed write reports its GATT status; a successful write
        // whose read cannot start reports 0xff; otherwise the lamp's answer arrives in
        // onCharacteristicRead.
        if (uuidMatches(characteristic.getUuid(), BluetoothConnector.AUTH_CHARACTERISTIC)
                && (status != BluetoothGatt.GATT_SUCCESS || !gatt.readCharacteristic(characteristic))) {
            authResult(characteristic, status != BluetoothGatt.GATT_SUCCESS ? status : 0xff);
        }
    }

    /**
     * Status 0 makes the key the link was authenticated with the signing key.
     */
    public void authResult(BluetoothGattCharacteristic characteristic, int status) {
        GattEvent event = new GattEvent(GattEventType.Event_wasAuthBySig);
        event.characteristic = characteristic;
        event.status = status;
        // A status of 0 with no pending key also leaves the link without a key.
        characteristicKey = status == 0 ? pendingKey : null;
        pendingKey = null;
        // Dispatched after the keys are updated, so commands handling the event already see the
        // new signing key.
        dispatchEvent(event);
    }

    /**
     * The main characteristic carries the hash of the network key the lamp holds; reading it
     * opens the connection.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (uuidMatches(characteristic.getUuid(), BluetoothConnector.AUTH_CHARACTERISTIC)) {
            byte[] v = characteristic.getValue();
            // A failed or empty read counts as 0xff, a refusal; otherwise the first byte is the
            // status.
            authResult(characteristic, status != BluetoothGatt.GATT_SUCCESS || v == null || v.length == 0 ? 0xff : v[0] & 0xff);
        } else if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue() != null
                && (uuidMatches(characteristic.getUuid(), BluetoothConnector.BtMainChrId)
                || uuidMatches(characteristic.getUuid(), BluetoothConnector.BtForgeChrId))) {
            byte[] v = characteristic.getValue();
            // A value shorter than 8 bytes gives a shorter hash. A 20-byte value gives an 8-byte
            // hash and no session value.
            keyHash = Arrays.copyOf(v, Math.min(v.length, 8));
            // the 16 bytes after the hash are this connection's session value (pair challenge)
            gattSessionKey = v.length >= 24 ? Arrays.copyOfRange(v, 8, 24) : null;
            onConnectionOpened(gatt);
            scheduleProcessing(0);
        }
    }

    @Override
    public void onConnectionOpened(BluetoothGatt gatt) {
        // Cleared before super, so the new link starts unauthenticated and its challenge counters
        // start over.
        characteristicKey = null;
        lastCounter = 0;
        super.onConnectionOpened(gatt);
        BluetoothGattCharacteristic forge = findCharacteristic(BluetoothConnector.BtForgeChrId);
        // Enabling notification locally does not make the lamp send them; writing the client
        // configuration descriptor does.
        if (forge != null && gatt.setCharacteristicNotification(forge, true)) {
            BluetoothGattDescriptor d = forge.getDescriptor(Command.CLIENT_CONFIG);
            if (d != null && d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                gatt.writeDescriptor(d);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] value = characteristic.getValue();
        // Empty notifications are ignored. On the auth characteristic the first byte is the
        // status; on forge the whole value is passed on.
        if (value == null || value.length == 0) {
            return;
        }
        if (uuidMatches(characteristic.getUuid(), BluetoothConnector.AUTH_CHARACTERISTIC)) {
            authResult(characteristic, value[0] & 0xff);
        } else if (uuidMatches(characteristic.getUuid(), BluetoothConnector.BtForgeChrId)) {
            try {
                writeGatewayData(value);
            } catch (IOException x) {
                Log2.error(this + " gateway data " + x, x);
            }
        }
    }

    /**
     * A lamp's answer starts with the frame header CommandWriter writes: format 2, the pair
     * channel type and a counter. With bit 0 of flags the counter must be newer than the last one
     * seen, so a replayed answer is refused.
     */
    @Override
    public boolean checkChallenge(BinaryReader r, int flags) {
        try {
            // Frame layout: a format byte, a type byte, one skipped byte, then a counter read as
            // an unsigned short.
            int format = r.readByte() & 0xff;
            int type = r.readByte() & 0xff;
            r.readByte();
            int counter = r.readUnsignedShort();
            // With bit 0 set and lastCounter at 5, a counter of 5 is refused, while 6 is accepted
            // and becomes lastCounter. With bit 0 clear, any counter is accepted and still stored.
            if (format != 2 || type != 6 || ((flags & 1) != 0 && counter <= lastCounter)) {
                Log2.debug(this + " challenge refused format=" + format + " type=" + type + " counter=" + counter);
                return false;
            }
            lastCounter = counter;
            return true;
        } catch (IOException x) {
            Log2.error(this + " checkChallenge " + x, x);
            return false;
        }
    }

    /**
     * ECDSA over the digest with the key's P-256 point (x and y, 32 bytes each); the signature is
     * r and s, 32 bytes each.
     */
    @Override
    public boolean verifySignature(NetworkKey key, byte[] data, byte[] signature) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
            byte[] k = key.key;
            // A 65-byte key skips its leading byte, as in the uncompressed point encoding; a key
            // of any other length is read from offset 0.
            int off = k.length == 65 ? 1 : 0;
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(k, off, off + 32)),
                    new BigInteger(1, Arrays.copyOfRange(k, off + 32, off + 64)));
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
            // NONEwithECDSA verifies the data as given, without hashing it, so the caller must
            // pass the digest.
            Signature s = Signature.getInstance("NONEwithECDSA");
            s.initVerify(pub);
            s.update(data);
            // r and s are the signature's first and second 32 bytes. Any exception while parsing
            // or verifying gives false.
            return s.verify(toDer(Arrays.copyOfRange(signature, 0, 32), Arrays.copyOfRange(signature, 32, 64)));
        } catch (Exception x) {
            Log2.error(this + " verifySignature " + x, x);
            return false;
        }
    }

    /**
     * Builds the DER SEQUENCE of two INTEGERs that Java's ECDSA verifier expects, from raw r and
     * s.
     */
    public static byte[] toDer(byte[] r, byte[] s) {
        // Signum 1 reads the bytes as unsigned. toByteArray then drops leading zeros and adds a 0
        // byte when the top bit is set, which gives the minimal INTEGER encoding.
        byte[] rb = new BigInteger(1, r).toByteArray();
        byte[] sb = new BigInteger(1, s).toByteArray();
        // Example: a 33-byte r and a 32-byte s give a 71-byte result with a length byte of 69.
        // Single-byte lengths are enough for 32-byte inputs, since each integer is then at most 33
        // bytes.
        byte[] der = new byte[6 + rb.length + sb.length];
        der[0] = 0x30;
        der[1] = (byte) (4 + rb.length + sb.length);
        der[2] = 0x02;
        der[3] = (byte) rb.length;
        System.arraycopy(rb, 0, der, 4, rb.length);
        der[4 + rb.length] = 0x02;
        der[5 + rb.length] = (byte) sb.length;
        System.arraycopy(sb, 0, der, 6 + rb.length, sb.length);
        return der;
    }
}
