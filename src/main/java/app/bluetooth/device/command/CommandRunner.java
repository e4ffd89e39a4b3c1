/*
 * Hands out sequence numbers and queues CommandData to be sent over a gateway link.
 */
package app.bluetooth.device.command;

/**
 * A gateway link that carries extended-packet commands.
 */
public interface CommandRunner {
    int nextSequence();

    void queueCommand(CommandData command);
}
