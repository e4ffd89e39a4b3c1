/*
 * Switch schemes in a fixed order; the packet value is the ordinal plus one, so Standard, ordinal
 * 3, is sent as 4.
 */
package app.model;

/**
 * How a switch input controls the unit. Ordinals 0 and 3 count as default (Fixture
 * hasDefaultSwitchScheme) and 0, 1 and 3 as tunable (Unit isTunable). The packet stores ordinal
 * plus one, the JSON the ordinal.
 */
public enum SwitchScheme {
    SwitchSchemeUnknown,
    SwitchSchemeDimTune,
    SwitchSchemeOnOff,
    SwitchSchemeStandard;

    public static final SwitchScheme[] VALUES = values();
}
