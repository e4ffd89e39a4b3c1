/*
 * Checks the exact bytes the app puts on the wire for switch actions and for DALI commands carried
 * in mesh invocations. The first test builds ControlAction objects on the demo network and
 * compares toBinary with hand-written arrays. The second installs an InvocationQueue as the
 * network's gateway runner, so DaliDevicePage2 commands end up as pending invocations that last
 * reads. answer then feeds a gateway response back through receiveInvocations and runs the main
 * looper, which is what lets the next step of a multi-step command be queued.
 */
package veldenia.ambi.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.element.ElementType;
import app.bluetooth.invocation.InvocationQueue;
import app.core.connection.bluetooth.invocation.Invocation;
import app.core.connection.bluetooth.invocation.Invocation.FunctionCode;
import app.core.model.Unit;
import app.model.Cell;
import app.model.CellType;
import app.model.ControlAction;
import app.model.ControlActionType;
import app.model.DeviceAddress;
import app.model.FirmwareGrade;
import app.model.Fixture;
import app.model.UnitDetails;
import app.ui.pages.DaliDevicePage2;
import app.util.BinaryReader;
import app.util.ByteWriter;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.bus.DaliBus;
import veldenia.bus.DaliDevice;

/** The byte layouts the app sends to and reads from its lamps: switch actions, mesh invocations, DALI frames. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    @Test
    public void controlActionBinaryCarriesBodyAndFlags() throws Exception {
        try (AppDriver d = AppDriver.start()) {
            Unit demo = d.casa.domain.buildDemoNetwork();
            app.model.Unit sensor = demo.findUnitById(1);

            // Presence and absence: count with the zero separator, scene ids, then linger (varint,
            // 300 = ac 02), fade and id; flags 0x02 list, 0x04 linger, 0x08 fade, 0x10 off
            // included, 0x20 id, written into byte 1 last.
            ControlAction presence = new ControlAction(sensor, ControlActionType.ControlActionTypePresenceAndAbsence);
            presence.scenes.addAll(Arrays.asList(demo.findSceneById(1), demo.findSceneById(2)));
            presence.scenes2.add(demo.findSceneById(3));
            presence.lingerTime = 300;
            presence.fadeTime = 10;
            presence.id = 7;
            // The flags are 0x02 + 0x04 + 0x08 + 0x10 + 0x20 = 0x3e because every part is present.
            // Count 4 covers scene ids 1 and 2, the 0 separator and 3. For linger 300 =
            // 0b100101100, the low seven bits 0x2c get the continuation bit 0x80 and become 0xac,
            // then 300 >> 7 = 2 follows.
            assertArrayEquals(bytes(12, 0x3e, 4, 1, 2, 0, 3, 0xac, 0x02, 10, 7), presence.toBinary());

            // A group action sends the group id alone; excluding off clears 0x10; no presence fields.
            ControlAction group = new ControlAction(sensor, ControlActionType.ControlActionTypeControlGroup);
            group.group = new Cell(demo, CellType.CellTypeGroup);
            group.group.groupId = 3;
            group.excludeOff = true;
            // Only flag 0x01 is set: excludeOff keeps 0x10 clear, no scene, linger, fade or id
            // flag applies, and 3 is the group id.
            assertArrayEquals(bytes(7, 0x01, 3), group.toBinary());

            // A unit element (here the second dimmer of a two-channel lamp): 5, the unit, then the
            // control record (type, element or function code, bit offset, bit length); extended
            // firmware gets the function code.
            app.model.Unit lamp = demo.findUnitById(4);
            // This fixture type gives unit 4 a 16-bit state made of two 8-bit dimmers.
            lamp.fixtureType = new Fixture(d.casa, 50);
            lamp.fixtureType.importFromJson(new JSONObject("{\"stateLength\":16,\"controls\":["
                    + "{\"type\":\"dimmer\",\"length\":8},{\"type\":\"dimmer\",\"length\":8}]}"));
            ControlAction element = new ControlAction(sensor, ControlActionType.ControlActionTypeControlUnitElement);
            element.unit = lamp;
            element.id = 8;
            // 4 is the lamp's unit id, and the second dimmer starts at bit 8 of the 16-bit state
            // and is 8 bits long, hence the closing 8, 8.
            assertArrayEquals(bytes(14, 0x12, 5, 4, 1, ElementType.ElementDimmer1.ordinal(), 8, 8), element.toBinary());
            demo.grade = FirmwareGrade.FirmwareGradeExtended;
            // toBinary reads the network's grade on each call, so the same action now writes the
            // FunctionCode ordinal where the ElementType ordinal was and leaves the other bytes
            // alone.
            assertArrayEquals(bytes(14, 0x12, 5, 4, 1, FunctionCode.FunctionSetDimmer1.ordinal(), 8, 8), element.toBinary());
        }
    }

    @Test
    public void daliFramesGoOutAsInvocationsAndAnswersComeBack() throws Exception {
        try (AppDriver d = AppDriver.start()) {
            Unit network = d.casa.domain.buildDemoNetwork();
            BtDevice gatewayDevice = new BtDevice(new DeviceAddress(new byte[6]), d.casa.bluetoothConnector);
            gatewayDevice.network = network;
            InvocationQueue queue = new InvocationQueue(d.casa.bluetoothConnector, gatewayDevice);
            // With the queue as the gateway runner, page commands stay pending in it where last
            // can read them.
            network.gatewayLink.setRunner(queue);
            app.model.Unit gateway = network.findUnitById(3);
            // The bus belongs to gateway unit 3, which becomes the target unit of every invocation
            // below.
            DaliBus bus = new DaliBus(new UnitDetails("dali", gateway, new JSONObject(), d.casa));
            // Devices at short addresses 4 and 7, so moving 4 to 7 has to clear 7 first.
            DaliDevice moving = bus.findOrCreateDevice(4);
            DaliDevice occupant = bus.findOrCreateDevice(7);
            DaliDevicePage2 page = new DaliDevicePage2();
            View view = new View(d.casa);

            // Moving A4 to the taken A7 parks A7 on the free A0 first: each move loads the DTR
            // (a3, new short address byte) and sends "store DTR as short address" (80) twice.
            page.changeDeviceAddress(moving, view, true, "7");
            Invocation first = last(queue);
            // Header, little-endian: payload length 7 with the unique (128) and respond (64) flags
            // and lifetime 5, the opcode, origin (sequence), target unit 3 (0x0301), age.
            byte[] wire = write(first);
            // Only the first 9 bytes are compared. The first is 7 | 64 | 128 = 199, the payload
            // length with both flags. Target unit 3 is 0x0301 written low byte first as 01 03, and
            // the origin occupies one byte plus a 0.
            assertArrayEquals(bytes(7 | 64 | 128, 5 << 3, FunctionCode.FunctionExecuteDALI.ordinal(),
                    first.origin, 0, 0x01, 0x03, 0, 0), Arrays.copyOf(wire, 9));
            assertArrayEquals(bytes(0, 0xa3, 0x01, 0x0f, 0x80, 0x0f, 0x80), first.payload);
            // The next step is queued only once this one is answered with status 0, so last
            // returns a new invocation after each answer.
            answer(queue, first, 0);
            Invocation second = last(queue);
            assertArrayEquals(bytes(0, 0xa3, 0x0f, 0x09, 0x80, 0x09, 0x80), second.payload);
            answer(queue, second, 0);
            Invocation third = last(queue);
            assertArrayEquals(bytes(0, 0xa3, 0x09, 0x01, 0x80, 0x01, 0x80), third.payload);
            answer(queue, third, 0);
            // After the third answer, the bus has both devices under their new addresses.
            assertSame(moving, bus.findDevice(7));
            assertSame(occupant, bus.findDevice(4));

            // Group 5: add is 0x65, remove 0x75, each sent twice to the device's address byte.
            page.addOrRemoveGroup(moving, true, view, true, "5");
            // Group commands go to the device's current address byte 0x0f, which is A7 after the
            // swap. Add to group g is 0x60 + g and remove is 0x70 + g, each sent twice as DALI
            // requires for configuration commands.
            assertArrayEquals(bytes(0, 0x0f, 0x65, 0x0f, 0x65), last(queue).payload);
            page.addOrRemoveGroup(moving, false, view, true, "5");
            assertArrayEquals(bytes(0, 0x0f, 0x75, 0x0f, 0x75), last(queue).payload);
        }
    }

    static Invocation last(InvocationQueue queue) {
        // Returns the last invocation in the pending snapshot, the one a page call just queued; an
        // empty queue makes get(-1) throw.
        List<Invocation> pending = queue.snapshotPending();
        return pending.get(pending.size() - 1);
    }

    static byte[] write(Invocation invocation) {
        ByteWriter writer = new ByteWriter(64);
        invocation.writeTo(writer);
        return writer.toByteArray();
    }

    /** The gateway's answer to a request: a response from unit 3 carrying the request's handle and a status byte. */
    static void answer(InvocationQueue queue, Invocation request, int status) {
        Invocation response = new Invocation();
        // origin 3 << 8 = 0x0300 puts unit 3 in the high byte, and originHandle carries the low
        // byte of the request's origin to tie this response to that request.
        response.opcode = FunctionCode.FunctionResponse;
        response.origin = 3 << 8;
        response.originHandle = request.origin & 255;
        response.payload = bytes(status);
        // The response is serialized with write and parsed back by receiveInvocations, so it goes
        // through the queue's handling of wire bytes rather than being handed over as an object.
        queue.receiveInvocations(new BinaryReader(write(response)));
        // The command's outcome reaches the page on the main thread.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 8 bits are kept, so 0xac and 199 become negative Java bytes with the
            // right bit pattern.
            b[i] = (byte) values[i];
        }
        return b;
    }
}
