// Stand-in for the card reader maker's BLE SDK (TPScannerCallback): the scan results a TPScanner reports; see README.
package com.garvivan.bleSdk;

import android.bluetooth.BluetoothDevice;

public interface TPScannerCallback {
    /** A TP reader was seen, with the signal strength and the raw advertisement. */
    void onReceiveScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanDeviceStopped();
}
