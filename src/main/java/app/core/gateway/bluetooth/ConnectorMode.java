/*
 * Holds the three client states in the order OK, update required, update notified, which the
 * status loop steps through.
 */
package app.core.gateway.bluetooth;

/**
 * Client state of the Bluetooth connector: a device that needs a newer app sets
 * ClientUpdateRequired, and the status loop moves it to ClientUpdateNotified once it has told the
 * user.
 */
public enum ConnectorMode {
    ClientOK,
    ClientUpdateRequired,
    ClientUpdateNotified
}
