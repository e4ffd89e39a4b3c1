/*
 * Checks domain model rules by building values in code, encoding or serializing them, and
 * comparing the result with hand-computed bytes, bit strings and JSON round trips. The first two
 * tests need no app. Schedules are packed into one int and rebuilt from JSON. Firmware files are
 * assembled byte by byte with the static helpers at the bottom (file, blockHeader, filled, le16,
 * le32, concat) and then parsed by FirmwarePackage. The fixture and scene tests start an AppDriver
 * in try-with-resources, so its context d.casa exists while models are built and is closed even
 * when an assertion fails.
 */
package veldenia.ambi.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.model.Unit;
import app.model.ControlGroup;
import app.model.DateType;
import app.model.FirmwarePackage;
import app.model.Fixture;
import app.model.FixtureControl;
import app.model.Scene;
import app.model.SceneCondition;
import app.model.SceneEntry;
import app.model.SceneRef;
import app.model.TimeSchedule;
import app.model.TimeType;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.model.Domain;

/** Rules of the domain model the jobs rest on: schedules, firmware files, fixture states, scenes. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void timeSchedulePacksBitsAndKeepsOnlyActiveFieldsInJson() throws Exception {
        // Weekdays Mon-Fri (62) at 07:30: 2 bits date type, 17 bits weekdays, 2 bits time type,
        // 5 bits hour, 6 bits minute.
        TimeSchedule workdays = new TimeSchedule(null);
        workdays.weekdays = TimeSchedule.DEFAULT_DAYS;
        workdays.hour = 7;
        workdays.minute = 30;
        // The five widths add up to 2+17+2+5+6 = 32, so the whole schedule fills one int. Date
        // type and time type keep their defaults and add 0 bits, weekdays shift by 2, hour starts
        // at 2+17+2 = 21 and minute at 21+5 = 26.
        assertEquals(62 << 2 | 7 << 21 | 30 << 26, workdays.encode());

        // 31 Dec 2024, 90 minutes before sunset: year as years after 2000, sign bit then magnitude.
        TimeSchedule date = new TimeSchedule(null);
        date.dateType = DateType.DateTypeDate;
        date.year = 2024;
        date.month = 12;
        date.day = 31;
        date.timeType = TimeType.TimeTypeSunset;
        date.offset = -90;
        assertEquals(381153377, date.encode());
        // Out-of-range fields clamp to their width (year 255, offset 1023) and may set the top bit.
        TimeSchedule far = date.copy();
        // 2400 is 400 years after 2000, past the 255 of an 8-bit year field, and 5000 minutes is
        // past the 1023 of a 10-bit offset magnitude, so both clamp to their maximum; with all 32
        // bits in use, that can make the int negative.
        far.year = 2400;
        far.month = 1;
        far.day = 1;
        far.timeType = TimeType.TimeTypeSunrise;
        far.offset = 5000;
        assertEquals(-3651587, far.encode());

        // JSON keeps the fields of the active types only; reading it back gives an equal schedule.
        JSONObject json = date.toJson();
        // date uses the date type and the sunset time, so the weekday and hour/minute keys must be
        // absent even though those fields still hold their defaults.
        assertFalse(json.has("weekdays") || json.has("hour") || json.has("minute"));
        assertEquals(date, TimeSchedule.fromJson(null, json));
        // Passing workdays through toString and a new JSONObject checks that the written JSON
        // survives as text, not only as an in-memory object.
        assertEquals(workdays, TimeSchedule.fromJson(null, new JSONObject(workdays.toJson().toString())));
        // Unknown type codes keep the defaults; an empty object is no schedule.
        TimeSchedule unknown = TimeSchedule.fromJson(null, new JSONObject("{\"dateType\":9,\"timeType\":-2,\"weekdays\":65,\"hour\":6}"));
        assertEquals(DateType.DateTypeWeekdays, unknown.dateType);
        assertEquals(TimeType.TimeTypeHourMinute, unknown.timeType);
        assertEquals(65, unknown.weekdays);
        assertEquals(6, unknown.hour);
        assertNull(TimeSchedule.fromJson(null, new JSONObject()));
    }

    @Test
    public void firmwarePackageTakesOnlyAMatchingCrcAndAKnownFormat() throws Exception {
        // Different seeds give the two payloads and the signature different byte patterns, so a
        // slice taken from the wrong place fails assertArrayEquals.
        byte[] payload1 = filled(100, 1);
        byte[] payload2 = filled(200, 7);
        byte[] signature = filled(64, 3);
        // The body starts with five 16-bit header values, version 0x0c11 and device 0x0102 first.
        // Each block follows as a 16-byte header and its payload, then come one 16-bit value and
        // the 64-byte signature.
        byte[] body = concat(le16(0x0c11, 0x0102, 3, 0x0004, 2), blockHeader(payload1.length), payload1,
                blockHeader(payload2.length), payload2, le16(1), signature);
        // file puts the format and a CRC32 of the body in front, so this package passes only if
        // the parser recomputes the CRC over exactly the body.
        FirmwarePackage current = new FirmwarePackage(file(0xCA5A0002, body));
        assertTrue(current.passed);
        assertEquals(0x0c11, current.version);
        assertEquals(0x0102, current.device);
        assertEquals(2, current.blocks.size());
        // A taken block keeps its 16-byte header in front of the payload, so block 1 is 216 bytes,
        // not the 200 of payload2.
        assertArrayEquals(concat(blockHeader(payload2.length), payload2), current.blocks.get(1));
        assertArrayEquals(signature, current.signature);

        // One changed byte after the header ints: the CRC no longer matches and no block is taken.
        byte[] tampered = file(0xCA5A0002, body);
        // The last 64 bytes are the signature and the 2 before them the 16-bit value, so index
        // length - 70 falls 4 bytes before the end of payload2; flipping its low bit changes the
        // body and so its CRC.
        tampered[tampered.length - 70] ^= 1;
        FirmwarePackage broken = new FirmwarePackage(tampered);
        assertFalse(broken.passed);
        assertTrue(broken.blocks.isEmpty());
        // A matching CRC on an unknown format still fails.
        assertFalse(new FirmwarePackage(file(0xCA5A0003, body)).passed);

        // Legacy format: address and length ints, then the data; each block is rebuilt as crc,
        // block number, address, length, data, with the CRC over everything after it.
        byte[] data = filled(40, 9);
        // 0x1028 is 0x1000 + 40, so the second block's address follows right after the first 40
        // data bytes; the same data serves both blocks.
        byte[] legacyBody = concat(le16(0x0b01, 1, 1, 0, 0), le32(0x1000, 40), data, le32(0x1028, 40), data);
        FirmwarePackage legacy = new FirmwarePackage(file(0xCA5A0001, legacyBody));
        assertTrue(legacy.passed);
        assertEquals(2, legacy.blocks.size());
        // The second block is expected as number 1, so blocks are numbered from 0. The cast keeps
        // the CRC32's low 32 bits, which le32 writes low byte first in front of the rest.
        byte[] rest = concat(le32(1, 0x1028, 40), data);
        assertArrayEquals(concat(le32((int) crc(rest, 0)), rest), legacy.blocks.get(1));
    }

    @Test
    public void fixtureStateBitsFollowTheControlLayout() throws Exception {
        try (AppDriver d = AppDriver.start()) {
            Fixture fixture = new Fixture(d.casa, 77);
            // Bit offsets follow control order: battery 0-7, dimmer 8-15, temperature 16-27, onoff
            // 28 and slider 29-36, which fills the 37 bits of stateLength.
            fixture.importFromJson(new JSONObject("{\"id\":77,\"stateLength\":37,\"controls\":["
                    + "{\"type\":\"battery\",\"length\":8},"
                    + "{\"type\":\"dimmer\",\"length\":8,\"default\":255},"
                    + "{\"type\":\"temperature\",\"length\":12,\"default\":2748},"
                    + "{\"type\":\"onoff\",\"length\":1,\"default\":1},"
                    + "{\"type\":\"slider\",\"length\":8,\"default\":3,\"flags\":17,\"min\":0,\"max\":10}]}"));
            List<FixtureControl> controls = fixture.getControls();
            // readOnlyLength 8 covers exactly the battery bits at offset 0.
            assertEquals(8, fixture.readOnlyLength);
            assertEquals(29, controls.get(4).bitOffset);
            // Each control's bits sit at its offset, low bit first, in a state of (37 + 7) / 8 bytes.
            ControlGroup state = fixture.getDefaultState();
            // The 5 bytes are built as follows. Battery gives 00 and dimmer gives ff. Temperature
            // 2748 = 0xabc gives bc and the low nibble a of byte 3. Byte 3 is 0x0a | 0x10 (onoff
            // at bit 28) | 0x60 (slider 3 at bits 29-30) = 0x7a, and byte 4 stays 00.
            assertEquals("37:00ffbc7a00", state.encode());
            assertEquals(2748, controls.get(2).readBits(state));
            assertEquals(3, controls.get(4).readBits(state));

            // Dimming to a half touches the dimmer only and leaves the given state alone.
            ControlGroup dimmed = fixture.applyDimming(state, 0.5f);
            // 255 * 0.5 = 127.5 comes out as 0x7f = 127, and only byte 1 changes.
            assertEquals("37:007fbc7a00", dimmed.encode());
            // Reading the original state again shows that applyDimming built a new group instead
            // of changing it in place.
            assertEquals(255, controls.get(1).readBits(state));

            // What the device reports (the read-only part) is not carried to another unit.
            ControlGroup reported = ControlGroup.parse("37:55ffbc7a00");
            assertEquals(0x55, controls.get(0).readBits(reported));
            // portableState zeroes the 8 read-only bits (0x55 becomes 00) and keeps the other 29
            // bits as they are.
            assertEquals("37:00ffbc7a00", fixture.portableState(reported).encode());
            // The saved text form reads back to the same state; bits past the length are dropped.
            assertEquals(dimmed, ControlGroup.parse(dimmed.encode()));
            // 37 bits use all of bytes 0-3 and the low 5 bits of byte 4, so byte 4 ff is masked to
            // 0x1f, while byte 3 fa keeps every bit because all of them lie inside the length.
            assertEquals("37:00ffbcfa1f", ControlGroup.parse("37:00ffbcfaff").encode());
            // Non-hex text after the colon gives null rather than a partial state.
            assertNull(ControlGroup.parse("37:zz"));

            // The definition as saved on the phone reads back to the same layout: same controls,
            // default state, and the slider still visible as element group 1.
            Fixture reloaded = new Fixture(d.casa, 77);
            // Going through toString makes the reload see only what the saved text carries.
            reloaded.importFromJson(new JSONObject(fixture.toJson().toString()));
            // Comparing the controls arrays as strings checks every saved field of every control,
            // in order.
            assertEquals(fixture.toJson().get("controls").toString(), reloaded.toJson().get("controls").toString());
            assertEquals(state, reloaded.getDefaultState());
            assertEquals(8, reloaded.readOnlyLength);
            assertEquals(1, reloaded.getVisibleControls().size());
            assertEquals(1, reloaded.getVisibleControls().get(0).group);
        }
    }

    @Test
    public void sceneSurvivesTheNetworkSaveAndLoad() throws Exception {
        try (AppDriver d = AppDriver.start()) {
            Domain domain = d.casa.domain;
            Unit demo = domain.buildDemoNetwork();
            Scene relax = demo.findSceneById(2);
            // Relax gets a reference to scene 1 with duration and level set, plus a sunset
            // condition whose one step leads to scene 3, so each kind of cross-reference a scene
            // holds is exported.
            SceneRef step = new SceneRef(d.casa, demo.findSceneById(1));
            step.duration = 5;
            step.level = 0.5f;
            relax.addSceneRef(step);
            SceneCondition evening = new SceneCondition(d.casa);
            evening.schedule.timeType = TimeType.TimeTypeSunset;
            evening.schedule.offset = -30;
            // The check below compares encode() of both schedules, so every packed field must
            // survive the round trip, including the raw weekday mask 65.
            evening.schedule.weekdays = 65;
            evening.fadeDuration = 12;
            SceneRef off = new SceneRef(d.casa, demo.findSceneById(3));
            evening.setSteps(Arrays.asList(off));
            relax.addCondition(evening);
            relax.fadeTime = 4;

            Unit loaded = domain.createNetwork();
            // The export is turned into text and applied to a fresh network from createNetwork, so
            // the loaded scenes can only point at objects that network rebuilt.
            loaded.applyJson(new JSONObject(demo.exportPublic(false).toString()));
            Scene back = loaded.findSceneById(2);
            assertNotSame(relax, back);
            // Equal JSON text shows that every saved field survived, and assertNotSame rules out
            // the loaded network reusing the original Scene.
            assertEquals(relax.toJson(false).toString(), back.toJson(false).toString());
            // References point into the loaded network: its units, its scenes.
            SceneEntry first = back.getFixtureStates().get(0);
            assertSame(loaded.findUnitById(1), first.unit);
            // The first fixture state is compared as text, so both its 16-bit length and its bits
            // must match.
            assertEquals("16:6010", first.group.encode());
            assertSame(loaded.findSceneById(1), back.getRefs().get(0).scene);
            SceneCondition condition = back.getConditions().get(0);
            assertEquals(evening.schedule.encode(), condition.schedule.encode());
            assertSame(loaded.findSceneById(3), condition.getSteps().get(0).scene);
            // A step's fadeCurve is the condition that holds it, so that link must lead to the
            // loaded condition, not to evening.
            assertSame(condition, condition.getSteps().get(0).fadeCurve);
        }
    }

    // File building, little-endian as the firmware files are written -----------------------------

    static byte[] file(int format, byte[] body) {
        // The format comes first, then the CRC32 of the body alone, both as little-endian ints, so
        // the 8 header bytes lie outside the checksum.
        return concat(le32(format, (int) crc(body, 0)), body);
    }

    /**
     * CRC32 runs over the bytes from index from to the end; every caller here passes 0. The result
     * is an unsigned 32-bit value held in a long.
     */
    static long crc(byte[] bytes, int from) {
        CRC32 crc = new CRC32();
        crc.update(bytes, from, bytes.length - from);
        return crc.getValue();
    }

    static byte[] blockHeader(int length) {
        byte[] header = filled(16, 0x40);
        // Only the low byte of the length is stored, at index 14; the payloads here are 100 and
        // 200, so both fit.
        header[14] = (byte) length;
        return header;
    }

    static byte[] filled(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte is seed + 13 * i cut to 8 bits: seed 1 gives 1, 14, 27 and so on, and i =
            // 20 wraps 261 to 5.
            b[i] = (byte) (seed + i * 13);
        }
        return b;
    }

    static byte[] le16(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            // Each value is cut to its low 16 bits and written low byte first.
            b.putShort((short) v);
        }
        return b.array();
    }

    static byte[] le32(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            // Parts are appended in argument order.
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
