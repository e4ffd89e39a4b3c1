/*
 * The codes are written by ordinal, so the placeholder holds ordinal 0, the dimmers take 1 to 4
 * and the ranges take 5 to 12.
 */
package app.bluetooth.device.element;

/**
 * Control element codes of the legacy control records (ControlAction.writeControlBinary writes the
 * ordinal): dimmer channels by group, then range controls by group.
 */
public enum ElementType {
    __zeroPlaceHolder,
    ElementDimmer0,
    ElementDimmer1,
    ElementDimmer2,
    ElementDimmer3,
    ElementRange0,
    ElementRange1,
    ElementRange2,
    ElementRange3,
    ElementRange4,
    ElementRange5,
    ElementRange6,
    ElementRange7;

    /**
     * Indexed by group: DIMMER_TYPES[2] is ElementDimmer2 with code 3, and RANGE_TYPES[7] has code
     * 12.
     */
    public static final ElementType[] DIMMER_TYPES = {ElementDimmer0, ElementDimmer1, ElementDimmer2, ElementDimmer3};
    public static final ElementType[] RANGE_TYPES = {ElementRange0, ElementRange1, ElementRange2, ElementRange3,
            ElementRange4, ElementRange5, ElementRange6, ElementRange7};
}
