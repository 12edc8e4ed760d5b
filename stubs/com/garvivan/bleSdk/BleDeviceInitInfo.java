// Stand-in for the card reader maker's BLE SDK (BleDeviceInitInfo): the reader's set-up data, which the app never reads; see README.
package com.garvivan.bleSdk;

public class BleDeviceInitInfo {
}
