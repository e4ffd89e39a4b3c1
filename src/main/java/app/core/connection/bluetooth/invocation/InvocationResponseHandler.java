/*
 * Every call receives the invocation with the unit and payload, so a handler can match each
 * response part to its request.
 */
package app.core.connection.bluetooth.invocation;

import app.model.Unit;
import app.util.BinaryReader;

/**
 * Receives the responses to one invocation. A null unit and reader mark the timeout. Returning
 * true ends the wait; false keeps the invocation pending for further parts.
 */
public interface InvocationResponseHandler {
    boolean onResponse(Unit unit, Invocation invocation, BinaryReader payload);
}
