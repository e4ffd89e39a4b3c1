/*
 * Walks the list once and calls each handler with null as the response and as the third argument.
 * Nothing else is read from the invocation.
 */
package app.bluetooth.invocation;

import app.core.connection.bluetooth.invocation.Invocation;

import java.util.List;

/**
 * Runs on the connector's thread for invocations taken out of a queue that lost its link: every
 * one still waiting for an answer is told it will get none.
 */
public final class PendingFlushTask implements Runnable {
    public final List<Invocation> invocations;

    public PendingFlushTask(List<Invocation> invocations) {
        this.invocations = invocations;
    }

    @Override
    public void run() {
        for (Invocation invocation : invocations) {
            // An invocation without a handler is skipped.
            if (invocation.handler != null) {
                invocation.handler.onResponse(null, invocation, null);
            }
        }
    }
}
