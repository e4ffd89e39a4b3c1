/*
 * The ordinal is the control value written to the fixture, so constants must not be reordered; ALL
 * maps numbers back.
 */
package app.model;

/**
 * Value of the colour source control: 0 colour temperature, 1 RGB, 2 xy (Fixture applyColor
 * writes 1, applyXy writes 2).
 */
public enum ColorSource {
    FixtureColorSourceTemperature,
    FixtureColorSourceRGB,
    FixtureColorSourceXY;

    public static final ColorSource[] ALL = values();
}
