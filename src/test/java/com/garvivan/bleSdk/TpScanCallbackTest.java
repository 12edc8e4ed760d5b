/*
 * Checks TPScanner's filtering of BLE advertising records and its stopScan. The test takes the
 * LeScanCallback that startScan registered on the shadow adapter and feeds it hand-built records,
 * each with its own rssi so that reported shows which records were accepted. A record is a
 * concatenation of AD structures, each a length byte that counts the type byte and data, then the
 * type, then the data. Records with the TP marker and the service UUID are accepted, whichever
 * comes first. stopScan must clear the scanning state, call onScanDeviceStopped and leave no
 * callback registered.
 */
package com.garvivan.bleSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TpScanCallbackTest {
    /**
     * A flags structure (type 0x01) with one data byte, so its length is 2.
     */
    private static final byte[] FLAGS = {2, 0x01, 0x06};
    /**
     * Manufacturer-specific data (type 0xFF): two company-id bytes followed by the marker bytes
     * 'T' and 'P'. NOT_TP differs in the last byte only.
     */
    private static final byte[] TP = {5, (byte) 0xFF, 0x34, 0x12, 'T', 'P'};
    private static final byte[] NOT_TP = {5, (byte) 0xFF, 0x34, 0x12, 'T', 'Q'};
    /**
     * SERVICE carries TPScanner.serviceUuid; OTHER_SERVICE carries a different UUID of 16 zero
     * bytes.
     */
    private static final byte[] SERVICE = uuid(TPScanner.serviceUuid);
    private static final byte[] OTHER_SERVICE = uuid(new byte[16]);

    private final List<Integer> reported = new ArrayList<>();
    private boolean stopped;

    @Test
    public void scanReportsOnlyRecordsWithTheTpMarkerAndTheService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TPScanner scanner = new TPScanner(activity, new TPScannerCallback() {
            @Override
            public void onReceiveScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
                reported.add(rssi);
            }

            @Override
            public void onScanDeviceStopped() {
                stopped = true;
            }
        });
        scanner.startScan();
        assertTrue(scanner.isScanning());
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");

        // Accepted: marker then service, even with 8 trailing zero bytes (-1); service then marker
        // (-2); and the plain pair (-3).
        callback.onLeScan(reader, -1, record(FLAGS, TP, SERVICE, new byte[8]));
        callback.onLeScan(reader, -2, record(FLAGS, SERVICE, TP));
        callback.onLeScan(reader, -3, record(FLAGS, TP, SERVICE));
        // Rejected: service alone, the wrong marker, marker alone, another service, a second
        // service structure added (-8), and two zero bytes placed ahead of the marker (-9).
        callback.onLeScan(reader, -4, record(FLAGS, SERVICE));
        callback.onLeScan(reader, -5, record(FLAGS, NOT_TP, SERVICE));
        callback.onLeScan(reader, -6, record(FLAGS, TP));
        callback.onLeScan(reader, -7, record(FLAGS, TP, OTHER_SERVICE));
        callback.onLeScan(reader, -8, record(FLAGS, TP, SERVICE, OTHER_SERVICE));
        callback.onLeScan(reader, -9, record(FLAGS, new byte[2], TP, SERVICE));
        assertEquals(Arrays.asList(-1, -2, -3), reported);

        scanner.stopScan();
        assertFalse(scanner.isScanning());
        assertTrue(stopped);
        // stopScan must also unregister the callback from the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /** A complete list of 128-bit service UUIDs holding one UUID. */
    private static byte[] uuid(byte[] uuid) {
        // Length 17 counts the type byte 0x07 plus the 16 UUID bytes.
        return record(new byte[]{17, 0x07}, uuid);
    }

    private static byte[] record(byte[]... parts) {
        // Concatenates the parts in the given order with no separators.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
