/*
 * Three outcomes of a compatibility check: compatible, needs an update, incompatible.
 */
package app.bluetooth.device;

public enum Compatibility {
    CompatibilityOK,
    CompatibilityNeedsUpdate,
    CompatibilityNo
}
