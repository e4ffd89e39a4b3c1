/*
 * Colour support as two bits of the ordinal, so HSXY, at 3, has both the HS and XY bits set.
 */
package app.model;

/**
 * Colour support. Ordinals are bits: 1 hue/saturation (RGB mixer), 2 xy, 3 both.
 */
public enum ColorMode {
    ColorSupportNone,
    ColorSupportHS,
    ColorSupportXY,
    ColorSupportHSXY
}
