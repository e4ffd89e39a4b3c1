/*
 * Tracks how much of the network has answered. refresh resets the counters, asks the gateway
 * runner to resend all unit states, and recounts. update, which the runner also calls after each
 * notified packet, sets level to the share of online units and records no conflict once all are
 * online. lock guards the count and the state, and listeners are notified only when update is
 * asked to.
 */
package app.bluetooth.device;

import app.model.ConflictState;
import app.model.Unit;

import java.util.List;

/**
 * Watches whether the lamps of a network still run the configuration the app holds. A change made
 * in the app while connected (dirty) means the network is out of date until refresh pushes the
 * states again, but it is no conflict: only a change made on another device is (ConflictStateYes);
 * level is the share of units that answered since then (NaN before the first count).
 */
public class ConflictMonitor {
    public final app.core.model.Unit network;
    public final Object lock = new Object();
    public ConflictState state = ConflictState.ConflictStateUnknown;
    public boolean dirty;
    public float level = Float.NaN;

    public ConflictMonitor(app.core.model.Unit network) {
        this.network = network;
    }

    public void start() {
        synchronized (lock) {
            refresh();
        }
    }

    /**
     * Pushes the app's unit states and counts the answers again.
     */
    public void refresh() {
        // After this reset, level reads 0 and state reads unknown until the recount at the end.
        dirty = false;
        level = 0.0f;
        state = ConflictState.ConflictStateUnknown;
        // Without a runner no states are pushed, but the count still runs.
        ActionRunner runner = network.gatewayLink.runner;
        if (runner != null) {
            requestStates(runner);
        }
        update(false);
    }

    public void requestStates(ActionRunner runner) {
        runner.sendState();
    }

    public void update(boolean notify) {
        synchronized (lock) {
            List<Unit> units = network.getUnits();
            int online = 0;
            for (Unit u : units) {
                if (u.online) {
                    online++;
                }
            }
            // An empty network counts as fully answered (level 1); three of four units online
            // gives 0.75.
            level = units.isEmpty() ? 1.0f : online / (float) units.size();
            // Only full coverage changes state; below it the previous state is kept, and nothing
            // here sets a conflict.
            if (level >= 1.0f) {
                state = ConflictState.ConflictStateNo;
            }
        }
        // Notification happens outside the lock.
        if (notify) {
            network.notifyChanged();
        }
    }

    public boolean hasConflict() {
        return state == ConflictState.ConflictStateYes;
    }

    /**
     * Only an admin may overwrite the lamps' configuration.
     */
    public boolean canResolve() {
        return hasConflict() && network.isAdmin();
    }
}
