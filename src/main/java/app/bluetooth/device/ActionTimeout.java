/*
 * Timeout runnable bound to one command: the constructor registers it as the command's current
 * timer, so any later one replaces it.
 */
package app.bluetooth.device;

/**
 * Posted on the connector's handler when a command is queued, and again once its request is
 * out; an unfinished command is then completed and told it timed out.
 */
public final class ActionTimeout implements Runnable {
    public final BtDevice device;
    public final Command action;

    public ActionTimeout(BtDevice device, Command action) {
        this.device = device;
        this.action = action;
        action.timeoutTask = this;
    }

    @Override
    public void run() {
        // Stale timers and finished commands are ignored; otherwise the timer clears itself, has
        // the device complete the command, then runs its timeout handler.
        if (action.timeoutTask != this || action.done) {
            return;
        }
        action.timeoutTask = null;
        device.completeAction(action, true);
        action.onTimeout(action);
    }
}
