/*
 * Categories a fixture can belong to; VALUES turns the stored ordinal back into a constant, so
 * reordering the constants would change what saved data means.
 */
package app.model;

/**
 * Device category of a fixture; stored by ordinal ("type" in the fixture JSON and packet).
 */
public enum FixtureType {
    FixtureTypeLuminaire,
    FixtureTypeDriver,
    FixtureTypeSensor,
    FixtureTypeBatterySensor,
    FixtureTypePushButton,
    FixtureTypeBatterySwitch,
    FixtureTypeGateway;

    public static final FixtureType[] VALUES = values();
}
