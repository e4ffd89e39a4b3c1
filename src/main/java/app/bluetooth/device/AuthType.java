/*
 * Access levels in ascending order; createWriter picks one by role ordinal plus one.
 */
package app.bluetooth.device;

/**
 * Access level a command is signed for; the ordinal goes into the command header.
 */
public enum AuthType {
    AuthTypeNone,
    AuthTypeVisitor,
    AuthTypeUser,
    AuthTypeManager,
    AuthTypeAdmin
}
