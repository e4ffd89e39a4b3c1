/*
 * Manual-control hold modes, stored and shown by ordinal. fromIndex rejects unknown numbers with
 * null, while fromInt turns them into the default.
 */
package app.model;

/**
 * How long a manual change holds against automation; stored by ordinal ("behaviour"), shown with
 * network_control_manualControlBehaviour0..3.
 */
public enum ControlBehaviour {
    ManualControlBehaviourDefault,
    ManualControlBehaviourUntilNextEvent,
    ManualControlBehaviourTimeoutAlways,
    ManualControlBehaviourUntilOff;

    public static final ControlBehaviour[] VALUES = values();

    /**
     * Null for an index outside the values.
     */
    public static ControlBehaviour fromIndex(int index) {
        // Null for anything outside 0 to 3, such as -1 or 4.
        return index >= 0 && index < VALUES.length ? VALUES[index] : null;
    }

    /**
     * A stored value; an unknown one reads as default.
     */
    public static ControlBehaviour fromInt(int value) {
        ControlBehaviour b = fromIndex(value);
        // A stored 7 reads as ManualControlBehaviourDefault, so old or corrupt data never yields
        // null.
        return b != null ? b : ManualControlBehaviourDefault;
    }
}
