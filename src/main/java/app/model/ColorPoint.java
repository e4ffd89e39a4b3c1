/*
 * Daylight-following modes. The texts are indexed by ordinal and VALUES caches the lookup array,
 * so the order must stay.
 */
package app.model;

/**
 * How a scene follows daylight; the order follows the daylight_mode0..4 texts.
 */
public enum ColorPoint {
    DaylightModeNone,
    DaylightModeOpenLoop,
    DaylightModeClosedLoop,
    DaylightModeBasic,
    DaylightModePassThrough;

    public static final ColorPoint[] VALUES = values();
}
