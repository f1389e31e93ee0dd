/*
 * Builds raw BLE advertisement bytes and turns them into ScanResults for tests. ad wraps one AD
 * structure, uuids128 packs UUIDs into one such structure, and hex turns a hex string into bytes.
 * scanResult concatenates structures into a record, parses it with ScanRecord.parseFromBytes, and
 * attaches a remote device for the address and the given RSSI.
 */
package net.dallevo.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/** What the Bluetooth stack hands over: scan results built from an advertisement's AD structures. */
public final class BleAir {
    private BleAir() {}

    public static ScanResult scanResult(String address, int rssi, byte[]... structures) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        for (byte[] s : structures) record.writeBytes(s);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record.toByteArray()), rssi, System.nanoTime());
    }

    /** One AD structure: length, type, data. */
    public static byte[] ad(int type, byte[] data) {
        byte[] out = new byte[data.length + 2];
        // The length byte counts the type byte plus the data. For example, "Club-7" is 6 bytes, so
        // the length is 7 and the structure is 8 bytes.
        out[0] = (byte) (data.length + 1);
        out[1] = (byte) type;
        System.arraycopy(data, 0, out, 2, data.length);
        return out;
    }

    /** A complete list of 128-bit service UUIDs, each least significant byte first. */
    public static byte[] uuids128(String... uuids) {
        ByteBuffer out = ByteBuffer.allocate(16 * uuids.length);
        for (String uuid : uuids) {
            UUID u = UUID.fromString(uuid);
            byte[] big = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
                    .putLong(u.getLeastSignificantBits()).array();
            // Writes the 16 big-endian bytes in reverse, because BLE carries UUIDs least
            // significant byte first.
            for (int i = 15; i >= 0; i--) out.put(big[i]);
        }
        // Type 0x07 marks the list as complete. With no UUIDs, the result is just the two bytes 1
        // and 7.
        return ad(0x07, out.array());
    }

    public static byte[] hex(String s) {
        // Two characters make one byte. An odd trailing character is dropped.
        byte[] out = new byte[s.length() / 2];
        // A non-hex pair throws NumberFormatException.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
