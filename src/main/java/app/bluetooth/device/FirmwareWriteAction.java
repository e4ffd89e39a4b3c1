/*
 * Uploads a firmware image block by block as a Command on the device queue. start resets the block
 * index and writes the first chunk. In onEvent, each write ack sends the next chunk of the current
 * block, and each notification selects the block the device asks for next. Progress, completion
 * and failure all go through the shared FirmwareUpdateProcess, whose running flag, current block
 * and block index this action reads and changes.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGattCharacteristic;

import app.util.BinaryReader;
import app.util.Log2;

import java.io.IOException;

/**
 * Writes the firmware blocks to the update characteristic, one write of at most MTU - 3 bytes at a
 * time, each after the ack of the previous one. Between blocks the device notifies the index of
 * the block it wants next; an index past the last block means the image is complete and the
 * device restarts, 0xffff means it refused the image.
 */
public class FirmwareWriteAction extends Command {
    public final FirmwareUpdateProcess process;

    public FirmwareWriteAction(FirmwareUpdateProcess process, BtDevice device) {
        super(device);
        this.process = process;
    }

    @Override
    public void start(Command cmd) {
        process.notificationEnabled = true;
        // The block index must be set before consumeNextBlock is called, the same order onEvent
        // keeps for later blocks.
        process.blockIndex = 0;
        process.consumeNextBlock();
        if (!writeChunk(cmd)) {
            cmd.m_device.completeAction(cmd, true);
            process.failOperation(cmd);
        }
    }

    /**
     * Writes the next part of the current block; false when nothing could be written.
     */
    public boolean writeChunk(Command cmd) {
        BinaryReader block = process.currentBlock;
        BluetoothGattCharacteristic c = cmd.chr;
        // A stopped process, a lost link, or a missing block or characteristic writes nothing and
        // returns false.
        if (block == null || c == null || cmd.m_device.gatt == null || !process.running) {
            return false;
        }
        try {
            // Each write carries at most MTU - 3 bytes, because the ATT write header takes the
            // other three: with an MTU of 23, a 50-byte block goes out as 20, 20 and 10 bytes,
            // each after the previous ack.
            byte[] part = block.readBytes(Math.min(block.available(), cmd.m_device.getMtu() - 3));
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean ok = c.setValue(part) && cmd.m_device.gatt.writeCharacteristic(c);
            process.sendingBlocks = true;
            return ok;
        } catch (IOException x) {
            Log2.error(process + "writeChunk " + x, x);
            return false;
        }
    }

    @Override
    public boolean onEvent(Command cmd, GattEvent event) {
        if (event.characteristic != cmd.chr) {
            return false;
        }
        if (event.type == GattEventType.Event_didWriteValueForCharacteristic) {
            // A write ack with a non-zero GATT status fails the whole upload.
            if (event.status != 0) {
                process.failOperation(cmd);
                return true;
            }
            BinaryReader block = process.currentBlock;
            // Bytes left in the block are sent at once; an emptied block waits for the device to
            // notify the next index.
            if (block != null && block.available() > 0 && !writeChunk(cmd)) {
                process.failOperation(cmd);
                return true;
            }
            return false;
        }
        // Stays -1 unless consumeNotifyValue fills it, and -1 fails the upload the same way a
        // refusal does.
        int[] next = {-1};
        if (!process.consumeNotifyValue(cmd, event, next)) {
            return false;
        }
        int count = process.firmwareImage.blockCount;
        // The 0xffff check must come before the count check, or a refusal would pass as the end of
        // the image.
        if (next[0] < 0 || next[0] == 0xffff) {
            process.failOperation(cmd);
            return true;
        }
        // With 40 blocks, an index of 40 or more completes the update. Clearing running before
        // UpdateComplete keeps writeChunk from sending anything further.
        if (next[0] >= count) {
            process.notifyState(UpdateState.UpdateWaitForBoot, 1f);
            process.running = false;
            process.notifyState(UpdateState.UpdateComplete, 1f);
            return true;
        }
        cmd.rearm();
        process.blockIndex = next[0];
        process.consumeNextBlock();
        // Progress is the requested index over the block count, so index 10 of 40 reports 0.25.
        process.notifyState(process.forceVendorFirmware ? UpdateState.UpdateUploadingVendor : UpdateState.UpdateUploading,
                next[0] / (float) count);
        if (!writeChunk(cmd)) {
            process.failOperation(cmd);
            return true;
        }
        // Only the paths that end the upload return true; every path that keeps uploading returns
        // false.
        return false;
    }

    @Override
    public void onTimeout(Command cmd) {
        process.onTimeout(cmd);
    }
}
