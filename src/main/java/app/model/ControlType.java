/*
 * Enumerates the fixture control kinds. Code maps between a kind and its number only through
 * ordinal(), so each constant's position is its encoded value.
 */
package app.model;

/**
 * Kind of a fixture control. The ordinal is the type code of the device packet (Fixture
 * importFromPacket) and of the control record (ControlAction writeControlBinary), so the order is
 * fixed: 15 to 18 are the range types (FixtureControl isRangeType).
 */
public enum ControlType {
    /**
     * This is code 0. New kinds can only be appended after the last constant, because inserting or
     * reordering would shift the codes of every constant behind it.
     */
    FixtureControlTypeUnknown,
    FixtureControlTypeDimmer,
    FixtureControlTypeColorTemperature,
    FixtureControlTypeRGB,
    FixtureControlTypeXY,
    FixtureControlTypeColorSource,
    FixtureControlTypeAmbientTemperature,
    FixtureControlTypeBattery,
    FixtureControlTypeOverheatIndicator,
    FixtureControlTypeBallastFailureIndicator,
    FixtureControlTypeVertical,
    FixtureControlTypeWhite,
    FixtureControlTypeSensorGroup,
    FixtureControlTypeSensorGroupValue,
    FixtureControlTypeSensor,
    FixtureControlTypeSlider,
    FixtureControlTypeOnOff,
    FixtureControlTypeButton,
    FixtureControlTypePushButton,
    FixtureControlTypePresence,
    FixtureControlTypeLux,
    FixtureControlTypeWhiteColorBalance,
    // packet codes 22 and 23 are read as plain controls (UnknownControl)
    FixtureControlTypeReserved22,
    FixtureControlTypeReserved23
}
