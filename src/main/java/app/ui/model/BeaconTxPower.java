/*
 * Holds the selectable beacon transmit power levels, with a printable level and an approximate
 * range for each. The two string arrays are looked up by the constant's ordinal.
 */
package app.ui.model;

/**
 * Transmit power of a beacon. labels and titles are indexed by ordinal: the power level and the
 * distance it reaches. Undefined means the network's setting applies.
 */
public enum BeaconTxPower {
    BeaconTxPowerUndefined,
    BeaconTxPowerMinus20,
    BeaconTxPowerMinus16,
    BeaconTxPowerMinus12,
    BeaconTxPowerMinus8,
    BeaconTxPowerMinus4,
    BeaconTxPower0,
    BeaconTxPowerPlus4;

    /**
     * Both arrays must keep one entry per constant, in declaration order: a constant added without
     * a matching entry would read the wrong text or go past the end of the array.
     */
    public static final String[] labels = {"", "-20 dBm", "-16 dBm", "-12 dBm", "-8 dBm", "-4 dBm", "0 dBm", "+4 dBm"};
    public static final String[] titles = {"", "~1 m", "~3 m", "~5 m", "~10 m", "~20 m", "~30 m", "~50 m"};
    /**
     * values() returns a new array on every call, so the array is built once here and kept.
     */
    public static final BeaconTxPower[] VALUES = values();

    /**
     * "-8 dBm (~10 m)"; empty for Undefined.
     */
    public String getDisplayText() {
        // Undefined takes a separate branch so it shows nothing at all, instead of the bare " ()"
        // that its empty entries would produce.
        return this == BeaconTxPowerUndefined ? "" : labels[ordinal()] + " (" + titles[ordinal()] + ")";
    }
}
