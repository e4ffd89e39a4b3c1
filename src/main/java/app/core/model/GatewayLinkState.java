package app.core.model;

/**
 * Where a network's gateway runs, as seen from this device.
 */
public enum GatewayLinkState {
    NetworkGatewayDisabled,
    NetworkGatewayEnabledOnThisDevice,
    NetworkGatewayEnabledOnOtherDevice
}
