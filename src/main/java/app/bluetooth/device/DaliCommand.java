/*
 * Queues DALI transfers and feeds them one at a time into the bus owner's invocation queue. queue
 * starts the chain when idle, and each result in onDaliResult either starts the next transfer or
 * ends the command. finish tells the bus the command is done, then reports to every callback on
 * the main thread. The object's monitor guards transfers, running and cancelled; cancel drops the
 * rest without telling callbacks.
 */
package app.bluetooth.device;

import android.os.Handler;
import android.os.Looper;

import app.bluetooth.invocation.InvocationQueue;
import app.util.Log2;

import veldenia.bus.BusRequest;
import veldenia.bus.DaliBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One request on a DALI bus: a series of transfers, sent one after the other through the
 * network's invocation queue (executeDali). A transfer is a byte with the number of backward
 * frames expected, then the forward frames (address byte, opcode byte). The callbacks hear the
 * outcome of the last transfer, or the first that failed.
 */
public class DaliCommand implements BusRequest, InvocationQueue.DaliCallback {
    /**
     * Attempts passed to executeDali for each transfer.
     */
    public static final int ATTEMPTS = 3;
    public static final int QUERY_STATUS = 0x90;

    public final DaliBus bus;
    public final boolean exclusive;
    public final List<InvocationQueue.DaliCallback> callbacks = new ArrayList<>();
    public final List<byte[]> transfers = new ArrayList<>();
    public boolean running;
    public boolean cancelled;
    /**
     * The address last set by setTarget, shown in toString; -1 until then.
     */
    public int target = -1;

    public DaliCommand(DaliBus bus, boolean exclusive, InvocationQueue.DaliCallback callback) {
        this.bus = bus;
        this.exclusive = exclusive;
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    /**
     * Short address byte of a command to a device: (address << 1) | 1; 255 is the broadcast 0xff.
     */
    public static byte toAddressByte(int address) {
        // Example: address 5 gives 5 << 1 | 1 = 11 (0x0B).
        return address == 255 ? (byte) 0xff : (byte) (address << 1 | 1);
    }

    public void addCallback(InvocationQueue.DaliCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    /**
     * Sends frames forward frames of msg from offset; replies backward frames are expected.
     * repeat > 0 sends the frames that many times more (configuration commands are sent twice).
     */
    public void send(byte[] msg, int offset, int frames, int replies, int repeat) {
        // Takes two bytes per frame; with repeat 1 and one frame, the transfer is [replies,
        // address, opcode, address, opcode].
        byte[] one = Arrays.copyOfRange(msg, offset, offset + frames * 2);
        byte[] t = new byte[1 + one.length * (repeat + 1)];
        t[0] = (byte) replies;
        for (int i = 0; i <= repeat; ++i) {
            System.arraycopy(one, 0, t, 1 + i * one.length, one.length);
        }
        queue(t);
    }

    /**
     * Sends everything from offset as one transfer.
     */
    public void sendShort(byte[] msg, int offset, int replies) {
        // Integer division drops an odd trailing byte.
        send(msg, offset, (msg.length - offset) / 2, replies, 0);
    }

    /**
     * Queries the status of the device at address; the status byte is the reply.
     */
    public void setTarget(int address) {
        target = address;
        send(new byte[]{toAddressByte(address), (byte) QUERY_STATUS}, 0, 1, 1, 0);
    }

    public synchronized void queue(byte[] transfer) {
        transfers.add(transfer);
        // Only an idle command starts the chain; otherwise the transfer waits its turn in FIFO
        // order.
        if (!running) {
            next();
        }
    }

    public synchronized void next() {
        if (cancelled || transfers.isEmpty()) {
            running = false;
            return;
        }
        running = true;
        byte[] t = transfers.remove(0);
        InvocationQueue queue = bus.getQueue();
        // Without a queue or an owner unit, all remaining transfers are dropped and the command
        // fails with no reply.
        if (queue == null || bus.owner.unit == null) {
            running = false;
            transfers.clear();
            finish(false, null);
            return;
        }
        queue.executeDali(t, bus.owner.unit, this, ATTEMPTS);
    }

    @Override
    public void onDaliResult(boolean ok, byte[] reply) {
        synchronized (this) {
            // A result that arrives after cancel is discarded, and no callback hears it.
            if (cancelled) {
                return;
            }
            // Success with more transfers continues the chain; a failure or the last result ends
            // it and drops anything left.
            if (ok && !transfers.isEmpty()) {
                next();
                return;
            }
            transfers.clear();
            running = false;
        }
        // finish runs outside the lock, with the reply of the final or failing transfer.
        finish(ok, reply);
    }

    /**
     * The callbacks update pages, so they hear the outcome on the main thread.
     */
    public void finish(final boolean ok, final byte[] reply) {
        Log2.debug(this + " done ok=" + ok);
        // The bus is told on the calling thread, before any callback runs.
        bus.onCommandDone(this);
        // Callbacks are copied, so ones added later don't change this delivery.
        final List<InvocationQueue.DaliCallback> list = new ArrayList<>(callbacks);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (InvocationQueue.DaliCallback c : list) {
                c.onDaliResult(ok, reply);
            }
        });
    }

    @Override
    public synchronized void cancel() {
        cancelled = true;
        transfers.clear();
        running = false;
        // Callbacks are never told of a cancelled command.
        bus.onCommandDone(this);
    }

    @Override
    public String toString() {
        return "DaliCommand(target=" + target + ", " + bus + ")";
    }
}
