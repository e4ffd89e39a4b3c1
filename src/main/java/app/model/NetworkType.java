/*
 * Sharing types of a network, with a bounds-checked lookup from a stored index.
 */
package app.model;

/**
 * Sharing type of a network. The order follows the networktypes string array and is stored by
 * ordinal.
 */
public enum NetworkType {
    NetworkTypePrivate,
    NetworkTypeClosed,
    NetworkTypeProtected,
    NetworkTypeOpen,
    NetworkTypeUnknown,
    NetworkTypeDemo;

    public static final NetworkType[] VALUES = values();

    /**
     * An index out of range, such as the -1 of a missing value, gives Unknown.
     */
    public static NetworkType fromIndex(int index) {
        // Example: 5 gives Demo, while 6 or -1 give Unknown.
        return index >= 0 && index < VALUES.length ? VALUES[index] : NetworkTypeUnknown;
    }
}
