/*
 * Handle to a running bus request that lets the caller cancel it.
 */
package veldenia.bus;

/**
 * A request on a bus that is still running.
 */
public interface BusRequest {
    void cancel();
}
