/*
 * Radio modes with numeric codes; ALL holds the real modes in code order, so ALL[code] finds the
 * mode for codes 0 to 5, and Unused, with code -1, is not in it.
 */
package app.model;

/**
 * Radio mode of a network. The modes in ALL are indexed by their code, the order of the
 * networkmodes string array. Unused stands for any other code, which is kept in value.
 */
public enum NetworkMode {
    NetworkMode2M(0),
    NetworkMode1M(1),
    NetworkMode250K(2),
    NetworkModeReserved(3),
    NetworkModeLR125K(4),
    NetworkModeLR500K(5),
    NetworkModeUnused(-1);

    public static final NetworkMode[] ALL = {NetworkMode2M, NetworkMode1M, NetworkMode250K, NetworkModeReserved,
            NetworkModeLR125K, NetworkModeLR500K};

    public int value;

    NetworkMode(int value) {
        this.value = value;
    }

    public int getCode() {
        return value;
    }
}
