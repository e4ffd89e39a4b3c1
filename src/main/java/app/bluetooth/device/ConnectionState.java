/*
 * Link states in order: closed, connecting, opened; cachedValues avoids copying values() on each
 * call.
 */
package app.bluetooth.device;

/**
 * GATT link state of one BtDevice. Diagnostics store the ordinal.
 */
public enum ConnectionState {
    ConnectionClosed,
    ConnectionConnecting,
    ConnectionOpened;

    public static final ConnectionState[] cachedValues = values();
}
