/*
 * Names the functions a range control can have.
 */
package app.model;

/**
 * Function of a range control, from bits 9 to 11 of its flags.
 */
public enum ElementFunction {
    ElementFunctionCustom,
    ElementFunctionDimmer;

    /**
     * A cached copy of values() for lookups by the decoded flag value, so no new array is built
     * for each lookup.
     */
    public static final ElementFunction[] VALUES = values();
}
