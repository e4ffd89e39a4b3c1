/*
 * Three places a network's gateway can run; the gateway page depends on this constant order.
 */
package app.model;

/**
 * Where the gateway of a network runs. The gateway page maps it by ordinal.
 */
public enum GatewayState {
    NetworkGatewayDisabled,
    NetworkGatewayEnabledOnOtherDevice,
    NetworkGatewayEnabledOnThisDevice
}
