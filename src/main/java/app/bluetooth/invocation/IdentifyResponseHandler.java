/*
 * Passes the answer to an identify-input request to the callback. The callback is called on every
 * response, including one with a null unit.
 */
package app.bluetooth.invocation;

import app.core.connection.bluetooth.invocation.Invocation;
import app.core.connection.bluetooth.invocation.InvocationResponseHandler;
import app.core.gateway.bluetooth.IdentifyCallback;
import app.model.Unit;
import app.util.BinaryReader;
import app.util.Log2;

import java.io.IOException;

/**
 * The unit that answers an identify-input request names the input that was operated (first
 * payload byte).
 */
public final class IdentifyResponseHandler implements InvocationResponseHandler {
    public final InvocationQueue queue;
    public final IdentifyCallback callback;

    public IdentifyResponseHandler(InvocationQueue queue, IdentifyCallback callback) {
        this.queue = queue;
        this.callback = callback;
    }

    @Override
    public boolean onResponse(Unit unit, Invocation invocation, BinaryReader payload) {
        // -1 marks "no input": a null unit or payload, or a failed read, reaches the callback as
        // -1. Otherwise the byte is read unsigned, from 0 to 255.
        int input = -1;
        if (unit != null && payload != null) {
            try {
                input = payload.readByte() & 255;
            } catch (IOException x) {
                Log2.error(queue + " identify response " + x, x);
            }
        }
        if (callback != null) {
            callback.onIdentified(unit, input);
        }
        // Always true, so every response, even an empty one, is taken as handled.
        return true;
    }
}
