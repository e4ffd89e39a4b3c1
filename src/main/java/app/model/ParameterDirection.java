/*
 * Whether a parameter is read from or written to the device; its ordinal is stored as "direction".
 */
package app.model;

public enum ParameterDirection {
    ParameterDirectionRead,
    ParameterDirectionWrite
}
