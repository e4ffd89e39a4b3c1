/*
 * Matches answers by parameter id. A mismatch returns false; a missing unit or payload ends
 * handling without storing anything.
 */
package app.bluetooth.invocation;

import app.core.connection.bluetooth.invocation.Invocation;
import app.core.connection.bluetooth.invocation.InvocationResponseHandler;
import app.model.Parameter;
import app.model.Unit;
import app.util.BinaryReader;
import app.util.Log2;

import java.io.IOException;

/**
 * Answer to a parameter read: the parameter id, then its value, most significant byte first. The
 * value is stored on the unit.
 */
public final class ParameterReadCallback implements InvocationResponseHandler {
    public final Parameter parameter;

    public ParameterReadCallback(Parameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public boolean onResponse(Unit unit, Invocation invocation, BinaryReader payload) {
        if (unit == null || payload == null) {
            return true;
        }
        try {
            if ((payload.readByte() & 255) != parameter.id) {
                return false;
            }
            long value = 0L;
            while (payload.available() > 0) {
                // Big-endian: the bytes 01 2C give 300. If more than 8 bytes arrive, only the last
                // 8 remain in the long.
                value = value << 8 | (payload.readByte() & 255);
            }
            // Stored as a double; notifyStateChanged runs only after the new value is in place.
            unit.parameterValues.put(parameter, (double) value);
            unit.notifyStateChanged();
        } catch (IOException x) {
            // A failed read stops parsing, nothing is stored, and the response still counts as
            // handled.
            Log2.error("readParameter " + parameter.id + " " + x, x);
        }
        return true;
    }
}
