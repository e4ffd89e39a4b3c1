/*
 * Describes one outgoing Bluetooth message: flags, origin and target handles, an opcode, a
 * payload, a lifetime and an optional response handler. setTarget encodes the destination as a
 * handle, and writeTo serializes a fixed header followed by the payload into a ByteWriter.
 * setTimeout turns a delay into an absolute deadline. expireIfDue compares against that deadline
 * and notifies the handler with a null response. setTimeout must run first, because a timeout of 0
 * counts as already due.
 */
package app.core.connection.bluetooth.invocation;

import app.model.Scene;
import app.model.Unit;
import app.model.Cell;

import app.util.Log2;
import app.util.ByteWriter;
import app.util.UiUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Invocation {

    public boolean unique;
    public boolean respond;
    public boolean session;
    public int age;
    public byte[] payload;
    public boolean wide;
    public int originHandle;

    public int origin;
    public int target;
    public FunctionCode opcode;
    /**
     * Only the low 4 bits are sent (bits 11 to 14 of the flags word), so values above 15 wrap.
     */
    public int lifetime = 5;
    /**
     * An absolute deadline in System.currentTimeMillis terms, set by setTimeout.
     */
    public long timeout;
    public boolean flushed;
    public InvocationResponseHandler handler;

    /**
     * Set only when setTarget receives a List; the list reference itself is kept.
     */
    public List<Unit> handles;

    /**
     * The wire opcode comes from ordinal(), so inserting or reordering constants changes the code
     * sent for every later entry.
     */
    public enum FunctionCode {
        FunctionResponse,
        FunctionSetLevel,
        FunctionSetPhysicalLevel,
        FunctionSetTemperature,
        FunctionSetVertical,
        FunctionSetWhite,
        FunctionSetWhiteColorBalance,
        FunctionSetColor,
        FunctionSetDimmer0,
        FunctionSetDimmer1,
        FunctionSetDimmer2,
        FunctionSetDimmer3,
        FunctionSetElement0, // 12
        FunctionSetElement1,
        FunctionSetElement2,
        FunctionSetElement3,
        FunctionSceneSwitch,
        FunctionDeleteNode,
        FunctionClearOverheat,
        FunctionTestUnpair,
        FunctionIdentifyInput,
        FunctionVendorMessage0, // 21
        FunctionVendorMessage1,
        FunctionVendorGroupMessage0,
        FunctionVendorGroupMessage1,
        FunctionGetParameter,
        FunctionSetParameter,
        FunctionGetSensor,
        FunctionStartCalibration,
        FunctionButtonEvent0,
        FunctionButtonEvent1,
        FunctionButtonEvent2,
        FunctionButtonEvent3,
        FunctionButtonEvent4,
        FunctionButtonEvent5,
        FunctionButtonEvent6,
        FunctionButtonEvent7, // 36
        FunctionPresence,
        FunctionPresence2,
        FunctionAbsence,
        FunctionResetNetwork, // 40
        FunctionResumeAutomation,
        FunctionAcquireSwitchSession, // 42
        FunctionExtPacketSend,
        FunctionExtPacketReceive, // 44
        FunctionExecuteDALI,
        FunctionActivateTimers,
        FunctionSetRadioMode, // 47
        FunctionSetState,
        FunctionSetStateBitmap,
        FunctionSetElement4, // 50
        FunctionSetElement5, 
        FunctionSetElement6,
        FunctionSetElement7,
        FunctionSetColorXY, // 54
        FunctionIdentifyDevice,
        /**
         * The entries Function56 to Function63 keep FunctionNotifyInput0 at ordinal 64.
         */
        Function56,         // index 56
        Function57,
        Function58,
        Function59,
        Function60,
        Function61,
        Function62,
        Function63,
        FunctionNotifyInput0, // 64
        FunctionNotifyInput1, // 65
        FunctionNotifyInput2, // 66
        FunctionNotifyInput3, // 67
        FunctionNotifyInput4, // 68
        FunctionNotifyInput5,
        FunctionNotifyInput6,
        FunctionNotifyInput7,
        FunctionTestRun, // 72
        FunctionTestControl, // 73
        FunctionTestTrace; // 74
        
        /**
         * Indexed by channel number, so DIMMER_FUNCTIONS[2] is FunctionSetDimmer2 and
         * ELEMENT_FUNCTIONS[5] is FunctionSetElement5.
         */
        public static final FunctionCode[] DIMMER_FUNCTIONS =
            {FunctionSetDimmer0, FunctionSetDimmer1, FunctionSetDimmer2, FunctionSetDimmer3};
        public static final FunctionCode[] ELEMENT_FUNCTIONS =
            {FunctionSetElement0, FunctionSetElement1, FunctionSetElement2, FunctionSetElement3,
             FunctionSetElement4, FunctionSetElement5, FunctionSetElement6, FunctionSetElement7};
        
        /**
         * Added to the ordinal in writeTo. For example, FunctionTestRun (72) goes out as 150 and
         * FunctionTestTrace (74) as 152, while ordinal 71 stays 71.
         */
        public int getCodeOffset() {
            return (ordinal() < 72) ? 0 : 78; // codes from FunctionTestRun on are sent with an offset
        }
    }

    /**
     * Replaces any previous payload with one byte, keeping only the low 8 bits of the argument.
     */
    public void setPayloadByte(int unkByte) {
        payload = new byte[] { (byte) unkByte };
    }

    /**
     * Packs an id above bit 8 and a kind into the low byte: 1 for a unit, 2 for a group, 4 for a
     * scene. For example, deviceId 3 gives 0x301. A List gives 11 and is kept in handles. app.core.model.Unit
     * and null give 0.
     */
    public void setTarget(Object t) {
        int handle = 0;

        if (t instanceof Unit) {
            handle = (((Unit)t).deviceId << 8) | 1;
        } else if (t instanceof Cell) {
            handle = (((Cell)t).groupId << 8) | 2;
        } else if (t instanceof Scene) {
            handle = (((Scene)t).sceneId << 8) | 4;
        } else if (t instanceof app.core.model.Unit) {
            // leave 0
        } else if (t instanceof List) {
            handle = 11;
            handles = (List<Unit>)t;
        } else if (t != null) {
            return; // other objects leave the current target unchanged
        }

        target = handle;
    }
    
    @Override 
    public String toString() {
        // Locale.US fixes the hex formatting of the handles regardless of the device locale.
        return "<Invocation: " + "unique=" + unique + ", respond=" + respond + ", session=" + session +
            ", originHandle=" + String.format(Locale.US, "%x", originHandle) +
            ", origin=" + String.format(Locale.US, "%x", origin) +
            ", target=" + String.format(Locale.US, "%x", target) +
            ", opcode=" + opcode + ", lifetime=" + lifetime + ", age=" + age + ", payload=" + UiUtils.toHex(getPayload()) +
            ", flushed=" + flushed + '>';
    }

    /**
     * Returns false whenever no handler is set, even past the deadline. The handler is not
     * cleared, so each later call after the deadline notifies it again.
     */
    public boolean expireIfDue() {
        if (handler == null || System.currentTimeMillis() < timeout) {
            return false; // not expired
        }

        handler.onResponse(null, this, null); // notify handler
        return true; // was expired
    }

    public boolean writeTo(ByteWriter stream) {
        int length = (payload != null) ? payload.length : 0;

        // Payload length sits in the low bits and lifetime in bits 11 to 14, with the flags ORed
        // in. For example, lifetime 5, a 3-byte payload and respond give 0x2800 | 3 | 0x40 =
        // 0x2843.
        int offset = ((lifetime & 15) << 11) | length;
        // The header is 9 bytes, or 10 when an origin handle follows.
        int bytes = 2 + 1 + 4 + 2; // flags, opcode, origin and target, age
        if (originHandle != 0) {
            ++bytes;
            offset |= 512;
        }
        // Space is checked before any write, so a full stream returns false without writing part
        // of the header.
        if (stream.remaining() < bytes + length) {
            return false;
        }
        if (unique) offset |= 128;
        if (respond) offset |= 64;
        if (session) offset |= 256;
        if (wide) offset |= 1024;

        // A null opcode is written as 0, the same byte as FunctionResponse.
        final int opcodeByte = (opcode != null) ? opcode.ordinal() + opcode.getCodeOffset() : 0;
        try {
            stream.writeShort(offset);
            stream.writeByte(opcodeByte);
            stream.writeShort(origin);
            stream.writeShort(target);
            stream.writeShort(age); 

            // Written only when nonzero, which matches the 512 flag set above so a reader knows to
            // expect the extra byte.
            if (originHandle != 0) stream.writeByte(originHandle);

            if (payload != null) stream.write(payload);

        } catch (IOException ex) {
            Log2.error(this + " export: " + ex, ex);
            return false;
        }

        return true;
    }

    /**
     * Never returns null, so callers such as toString can use the result directly.
     */
    public byte[] getPayload() {
        return (payload != null) ? payload : UiUtils.EMPTY_BYTES;
    }

    /**
     * The argument is a delay in milliseconds from now, not an absolute time.
     */
    public void setTimeout(long timeout) {
        this.timeout = System.currentTimeMillis() + timeout;
    }
}
