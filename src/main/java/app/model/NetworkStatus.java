/*
 * Network load states; VALUES maps a stored ordinal back, so the order must stay fixed.
 */
package app.model;

/**
 * Load state of a network. Stored by ordinal in the network config.
 */
public enum NetworkStatus {
    NetworkStatusLoading,
    NetworkStatusLoaded,
    NetworkStatusNotFound,
    NetworkStatusLoginFailed;

    public static final NetworkStatus[] VALUES = values();
}
