// Stand-in for the NFC tag of an EnOcean PTM 215B switch or EMDCB sensor: MIFARE Ultralight pages behind a password.
package veldenia.ambi.hosts;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 128 pages of 4 bytes; from page 4 on, reading and writing need PWD_AUTH (0x1b + password)
 * first, as the app sends it. READ (0x30) answers 4 pages, WRITE (0xa2) stores one; anything
 * refused fails the transfer (the tag's NAK). Hand it to the app with {@link #intent()} (the
 * activity's onNewIntent while the app waits for a tag).
 */
public class NfcTagStandIn implements INfcTag {
    public static final int PAGES = 128;
    public static final int PROTECTED_FROM = 4;

    public final byte[] memory = new byte[PAGES * 4];
    public final byte[] password;
    public final byte[] id = {4, 0x5e, 0x21, 0x5b, 0x11, 0x22, 0x33};
    public boolean authenticated;

    public NfcTagStandIn(byte[] password) {
        this.password = password;
        System.arraycopy(id, 0, memory, 0, 7);
    }

    /**
     * A PTM 215B switch: name on pages 4-7, product marker 03da on page 8, version (two ASCII
     * digits) on page 10, address and count on pages 12-13, configuration on 14, key on 20-23.
     */
    public static NfcTagStandIn ptm215b(int address, int count, byte[] key, int version) {
        NfcTagStandIn t = new NfcTagStandIn(new byte[]{0, 0, (byte) 0xe2, 0x15});
        t.put(4, "PTM215B".getBytes(StandardCharsets.US_ASCII));
        t.put(8, new byte[]{0, 0, 0x03, (byte) 0xda});
        t.put(10, String.format("FW%02d", version).getBytes(StandardCharsets.US_ASCII));
        t.put(12, ByteBuffer.allocate(8).putInt(address).putInt(count).array());
        t.put(20, key);
        return t;
    }

    /**
     * An EMDCB sensor: model on pages 20-23, version ('P', then two ASCII digits at bytes 3-4) on
     * 24, address on 28, key on 32-35.
     */
    public static NfcTagStandIn emdcb(int address, byte[] key, int version) {
        NfcTagStandIn t = new NfcTagStandIn(new byte[]{0, 0, (byte) 0xe5, 0});
        t.put(20, "+30PE6221-K515".getBytes(StandardCharsets.US_ASCII));
        t.put(24, String.format("PV0%02d", version).getBytes(StandardCharsets.US_ASCII));
        t.put(28, ByteBuffer.allocate(4).putInt(address).array());
        t.put(32, key);
        return t;
    }

    public void put(int page, byte[] data) {
        System.arraycopy(data, 0, memory, page * 4, data.length);
    }

    public byte[] page(int page) {
        return Arrays.copyOfRange(memory, page * 4, page * 4 + 4);
    }

    /**
     * The tag as the platform hands it over: NFC-A (SAK 0) with MIFARE Ultralight. Robolectric's
     * connect() never reaches the tag service, so the tag comes already selected for Ultralight.
     */
    public Tag tag() {
        Bundle a = new Bundle();
        a.putShort(NfcA.EXTRA_SAK, (short) 0);
        a.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0});
        Bundle u = new Bundle();
        u.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
        Tag tag = new Tag(id, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT}, new Bundle[]{a, u}, 1, 0L, this);
        tag.setConnectedTechnology(TagTechnology.MIFARE_ULTRALIGHT);
        authenticated = false;
        return tag;
    }

    public Intent intent() {
        Tag tag = tag();
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    @Override
    public synchronized TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        int cmd = data.length > 0 ? data[0] & 0xff : -1;
        int page = data.length > 1 ? data[1] & 0xff : -1;
        if (cmd == 0x1b && data.length == 5) {
            authenticated = Arrays.equals(Arrays.copyOfRange(data, 1, 5), password);
            return authenticated ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[]{(byte) 0x80, (byte) 0x80})
                    : new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
        boolean allowed = page >= 0 && page < PAGES && (page < PROTECTED_FROM || authenticated);
        if (cmd == 0x30 && allowed) {
            byte[] out = new byte[16];
            for (int i = 0; i < 16; i++) {
                out[i] = memory[(page * 4 + i) % memory.length];
            }
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, out);
        }
        if (cmd == 0xa2 && allowed && page >= 2 && data.length == 6) {
            // All four bytes are copied as sent, while a real MIFARE Ultralight ORs writes into
            // the lock bytes of page 2 and the OTP bits of page 3 and leaves the first two bytes
            // of page 2 unchanged.
            System.arraycopy(data, 2, memory, page * 4, 4);
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[]{0x0a});
        }
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }

    @Override
    public int connect(int handle, int tech) {
        return 0;
    }

    @Override
    public int reconnect(int handle) {
        authenticated = false;
        return 0;
    }

    @Override
    public int[] getTechList(int handle) {
        return new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT};
    }

    @Override
    public boolean isNdef(int handle) {
        return false;
    }

    @Override
    public boolean isPresent(int handle) {
        // Always reports the tag as present, whereas the Android NFC service checks the field and
        // reports a removed tag as gone.
        return true;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        return -1;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return false;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return -1;
    }

    @Override
    public Tag rediscover(int handle) {
        return tag();
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        // The timeout is neither kept nor applied, and getTimeout always gives 0, unlike the
        // Android NFC service, which stores and returns a timeout for each technology.
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public IBinder asBinder() {
        // Gives null, where a real binder object returns itself.
        return null;
    }
}
