/*
 * Advertised unit conditions, each carrying its raw code in value.
 */
package app.bluetooth.device;

/**
 * Condition a unit advertises in its status byte: bit 7 marks condition data, the low bits hold
 * one condition code.
 */
public enum AdvFlag {
    /**
     * The only constant spanning all eight bits rather than a single code.
     */
    ADV_UNIT_ALL_DATA_MASK(0xff),
    ADV_UNIT_OVERHEATED(1),
    ADV_UNIT_SHORT_CIRCUIT(2),
    ADV_UNIT_CURRENT_LIMIT(3),
    ADV_UNIT_OPEN_CIRCUIT(4),
    ADV_UNIT_CONTROL_IO_FAILURE(5),
    ADV_UNIT_INCOMPATIBLE_HW(6),
    ADV_UNIT_MISSING_DRIVER(7),
    ADV_UNIT_DRIVER_FAILURE(8),
    ADV_UNIT_BALLAST_FAILURE(9);

    public final int value;

    AdvFlag(int value) {
        this.value = value;
    }
}
