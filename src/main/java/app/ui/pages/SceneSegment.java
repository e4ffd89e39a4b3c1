/*
 * Enum of the four views the scene editor switches between.
 */
package app.ui.pages;

/**
 * What the scene editor shows: picking the scene's lamps, its settings, or the circadian or
 * daylight settings opened from them.
 */
public enum SceneSegment {
    SegmentSelect,
    SegmentSettings,
    SegmentSettingsCircadian,
    SegmentSettingsDaylight
}
