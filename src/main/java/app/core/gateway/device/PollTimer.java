/*
 * A base class for work repeated at an interval; a subclass supplies run, and the owner calls
 * tick.
 */
package app.core.gateway.device;

/**
 * Work repeated at an interval, driven by the domain's timer: each tick runs it once nextRun has
 * passed and sets the next time.
 */
public abstract class PollTimer {
    public long nextRun;
    public long interval = 60000L;
    public boolean cancelled;

    public abstract void run();

    public void tick() {
        long now = System.currentTimeMillis();
        // nextRun starts at 0, so the first tick runs at once. For example, with the default of
        // 60000 ms, a run at time t makes the next one due at t + 60000.
        if (!cancelled && now >= nextRun) {
            // The next time is set from now before run is called, so a slow run, or one that
            // throws, does not cause an immediate rerun.
            nextRun = now + interval;
            run();
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
