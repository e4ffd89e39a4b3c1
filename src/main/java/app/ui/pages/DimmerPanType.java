/*
 * Lists the modes a drag on the dimmer can act in.
 */
package app.ui.pages;

/**
 * What a drag on the dimmer changes. The order is stored: DimmerView saves the chosen type's
 * ordinal ("lastbutton") and reads 2 as temperature and 4 as height.
 */
public enum DimmerPanType {
    DimmerPanTypeSelecting,
    DimmerPanTypeLevel,
    /**
     * Ordinal 2: adding or moving constants above it changes what the stored values mean.
     */
    DimmerPanTypeTemperature,
    DimmerPanTypeVertical,
    /**
     * Ordinal 4, which is read back as height.
     */
    DimmerPanTypeHeight,
    DimmerPanTypeNone,
    DimmerPanTypeHiding
}
