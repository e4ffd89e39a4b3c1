/*
 * The type, sequence number and payload of one extended-packet command, queued through
 * CommandRunner.
 */
package app.bluetooth.device.command;

import app.model.DataBuffer;

/**
 * One command for the network in an extended packet.
 */
public class CommandData {
    public CommandType type = CommandType.CommandTypeNone;
    public int sequence;
    public DataBuffer data;
}
