/*
 * Power-up behaviour of a unit; it is stored by ordinal, so the order must stay fixed.
 */
package app.model;

/**
 * What a unit does at power-up; stored by ordinal.
 */
public enum StartupMode {
    UnitStartupModeDefault,
    UnitStartupModeLast;

    public static final StartupMode[] VALUES = values();
    public static final StartupMode[] ALL = VALUES;
}
