package app.gateway.hue;

/**
 * Diagnostics store the ordinal.
 */
public enum GatewayStatus {
    GatewayResolving,
    GatewayUnpaired,
    GatewayPaired;

    /**
     * Built once, since values() returns a new array on every call.
     */
    public static final GatewayStatus[] cachedValues = values();
}
