/*
 * Names the model events and gives each a fixed bit, so listeners can filter events by a long
 * mask.
 */
package app.model;

/**
 * Events sent through the EventDispatcher. Each event has its own bit, and listeners register
 * with a mask of the bits they want (-1 for all).
 */
public enum NetworkEvent {
    fixtureWasLoaded(0),
    deviceFound(1),
    /**
     * Bit numbers are fixed, not taken from the ordinal: 2, 4 and 5 are unused, and
     * photoWasRemoved has bit 11 though it is listed after 13.
     */
    networkWasSynced(3),
    unitWasChanged(6),
    unitWasRemoved(7),
    unitBeaconChanged(8),
    parameterValueChanged(9),
    unitStateWasChanged(10),
    photoWasAdded(12),
    photoWasUpdated(13),
    photoWasRemoved(11),
    controlWasAdded(14),
    sceneWasAdded(15),
    sceneStateWasChanged(16),
    sceneWasChanged(17),
    sceneWasRemoved(18),
    cellWasAdded(20),
    cellWasChanged(21),
    cellWasRemoved(22),
    unitWasAdded(24),
    networkWasChanged(26),
    networkBeaconChanged(27),
    networkWasRemoved(28),
    networkWillUpdate(29),
    helpButtonVisibilityChanged(30),
    // a cloud sync of the network started / ended (ended also means its status may have changed)
    networkSyncStarted(32),
    networkSyncFinished(33),
    networkStatusChanged(34),
    networkWasAdded(35),
    networkWasRefreshed(36),
    // a Bluetooth device not seen for a while was dropped
    deviceWasRemoved(37);

    /**
     * Several bits are above 31, so the mask must be a long.
     */
    public final int bit;

    NetworkEvent(int bit) {
        this.bit = bit;
    }

    public long mask() {
        // The long shift lets bits 32 to 37 fit; an int 1 shifted by 32 would wrap to 1. Example:
        // deviceFound gives 2, networkSyncStarted gives 1L << 32.
        return 1L << bit;
    }
}
