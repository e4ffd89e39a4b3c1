/*
 * Handles the answer to one DALI transfer for one unit. A missing answer resends the same payload
 * through the queue with one attempt fewer; a matching answer is parsed and handed to the
 * callback.
 */
package app.bluetooth.invocation;

import app.core.connection.bluetooth.invocation.Invocation;
import app.core.connection.bluetooth.invocation.InvocationResponseHandler;
import app.model.Unit;
import app.util.BinaryReader;
import app.util.Log2;

import java.io.IOException;

/**
 * Answer of a unit to a DALI transfer: a status byte (0 = executed) followed by the backward
 * frames it received. A transfer without answer is sent again until the attempts are used up.
 */
public final class DaliExecuteCallback implements InvocationResponseHandler {
    public final InvocationQueue queue;
    public final int deviceId;
    public final int attempts;
    public final Unit unit;
    public final InvocationQueue.DaliCallback callback;

    public DaliExecuteCallback(InvocationQueue queue, int deviceId, int attempts, Unit unit, InvocationQueue.DaliCallback callback) {
        this.queue = queue;
        this.deviceId = deviceId;
        this.attempts = attempts;
        this.unit = unit;
        this.callback = callback;
    }

    @Override
    public boolean onResponse(Unit from, Invocation invocation, BinaryReader payload) {
        // A null sender or payload counts as no answer. With attempts at 3, the transfer is resent
        // twice before the callback hears false with no reply.
        if (from == null || payload == null) {
            if (attempts > 1) {
                queue.executeDali(invocation.getPayload(), unit, callback, attempts - 1);
            } else if (callback != null) {
                callback.onDaliResult(false, null);
            }
            return true;
        }
        // Answers from other units are left unhandled by returning false.
        if (from.deviceId != deviceId) {
            return false;
        }
        boolean ok = false;
        byte[] reply = null;
        try {
            // A read failure still reaches the callback, which gets whatever was read before the
            // failure, so the reply may be null.
            ok = payload.readByte() == 0;
            reply = payload.readBytes(payload.available());
        } catch (IOException x) {
            Log2.error(queue + " DALI response " + x, x);
        }
        if (callback != null) {
            callback.onDaliResult(ok, reply);
        }
        return true;
    }
}
