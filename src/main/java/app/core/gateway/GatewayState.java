/*
 * Lists the gateway connection states in a fixed order; because the status indicator maps them by
 * ordinal, inserting or reordering constants changes what it shows.
 */
package app.core.gateway;

/**
 * State of the Bluetooth gateway connection of a network. The status indicator maps it by ordinal.
 */
public enum GatewayState {
    GatewayStateInactive,
    GatewayStateAccessDenied,
    GatewayStateNetworkLost,
    GatewayStateConnecting,
    GatewayStateConnected,
    GatewayStateAuthenticated,
    GatewayStateSynchronizing,
    GatewayStateConflict,
    GatewayStateIdle
}
