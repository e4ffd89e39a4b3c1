/*
 * Takes the key from the cloud's answer or from the network's key store, and keeps it as the
 * pending key on an extended device. It then writes the role as a signed command on the command's
 * characteristic. When nothing was sent, the command is completed through completeAction and its
 * callback gets false, so the caller still hears back.
 */
package app.bluetooth.invocation;

import app.bluetooth.device.AuthType;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.Command;
import app.bluetooth.device.CommandWriter;
import app.bluetooth.device.command.ExtendedBtDevice;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.model.KeyStore;
import app.model.Role;
import app.util.Log2;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Second step of authenticating a gateway-mode link. The key is the restore key the cloud sent
 * (hex) or, without one, the network key of the user's role from the network's key store (a
 * network without keys, of regular grade, paired its devices with its visitor key as their network
 * key). The authentication command (type 5, body: the role) goes out signed with that key; the lamp's
 * answer arrives as Event_wasAuthBySig on the command.
 */
public final class RestoreKeyCallback implements ResultCallback {
    public static final int COMMAND_AUTH = 5;

    public final Command owner;
    public final Command command;

    public RestoreKeyCallback(Command owner, Command command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public void onResult(ResultCode resultCode, Object data) {
        BtDevice device = command.m_device;
        Role role = device.getUserRole();
        byte[] key = null;
        if (resultCode == ResultCode.ResultOk && data instanceof String && !((String) data).trim().isEmpty()) {
            String hex = ((String) data).trim();
            // The "01" prefix keeps leading zero bytes that BigInteger would drop. For example,
            // hex "00ab" gives bytes 01 00 ab, and copying the last two keeps 00 ab.
            byte[] b = new BigInteger("01" + hex, 16).toByteArray();
            key = Arrays.copyOfRange(b, b.length - hex.length() / 2, b.length);
        } else if (device.network != null && device.network.keyStore != null) {
            KeyStore.KeyEntry entry = device.network.keyStore.findKey(KeyStore.KeyType.KeyTypeNetwork, role);
            // When there is no entry for the role, an empty key store falls back to the visitor
            // key. A store holding other keys leaves the key null.
            key = entry != null ? entry.key : device.network.keyStore.keysCopy().isEmpty() ? device.network.visitorKey : null;
        }
        boolean sent = false;
        if (key != null && command.chr != null) {
            if (device instanceof ExtendedBtDevice) {
                ((ExtendedBtDevice) device).pendingKey = key;
            }
            // The role ordinal plus one picks the AuthType, capped at index 4: ordinal 0 gives
            // index 1, and ordinal 5 gives 4.
            CommandWriter w = new CommandWriter(device, AuthType.values()[Math.min(role.ordinal() + 1, 4)], 1, false, COMMAND_AUTH);
            try {
                w.writeByte(role.ordinal());
                // The sign from nextSign and the write happen under the device's lock, so other
                // code that locks the device can't take a sign between them.
                synchronized (device) {
                    sent = w.send(command.chr, 2, device.nextSign());
                }
            } catch (IOException x) {
                Log2.error(device + " authenticate " + x, x);
            }
        }
        if (!sent) {
            Log2.debug(device + " authenticate: no key or not sent");
            device.completeAction(command, true);
            if (command.cb != null) {
                command.cb.onResult(false);
            }
        }
    }
}
