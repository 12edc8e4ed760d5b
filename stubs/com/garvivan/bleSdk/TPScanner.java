// Stand-in for the card reader maker's BLE SDK (TPScanner): scans for real with BluetoothAdapter's LE scan and TpScanCallback; see README.
package com.garvivan.bleSdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class TPScanner {
    /** The GATT service of the TP readers, as an advertisement carries it (least significant byte first). */
    static final byte[] serviceUuid = advertised(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));

    TPScannerCallback scanListener;
    private final BluetoothAdapter adapter;
    private final TpScanCallback leScanCallback = new TpScanCallback(this);
    private boolean scanning;

    public TPScanner(Activity activity, TPScannerCallback callback) {
        scanListener = callback;
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Reports each TP reader seen to the listener until stopScan. */
    public void startScan() {
        scanning = adapter.startLeScan(leScanCallback);
    }

    public void stopScan() {
        adapter.stopLeScan(leScanCallback);
        scanning = false;
        if (scanListener != null) {
            scanListener.onScanDeviceStopped();
        }
    }

    private static byte[] advertised(UUID uuid) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }
}
