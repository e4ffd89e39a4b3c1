/*
 * Extended-packet command kinds; new ones go last because the ordinals are sent on the wire.
 */
package app.bluetooth.device.command;

/**
 * Commands carried in extended packets; the ordinal is the first payload byte.
 */
public enum CommandType {
    CommandTypeNone,
    CommandTypeExecuteExtendedUpgrade
}
