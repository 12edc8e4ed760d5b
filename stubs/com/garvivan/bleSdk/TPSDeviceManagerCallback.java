// Stand-in for the card reader maker's BLE SDK (TPSDeviceManagerCallback): the reader's answers to TPSDeviceManager's requests; see README.
package com.garvivan.bleSdk;

public interface TPSDeviceManagerCallback {
    void onReceiveConnectBtDevice(boolean isConnected);

    void onReceiveConnectionStatus(boolean isConnected);

    void onReceiveDeviceUpdate(boolean isSuccess);

    void onReceiveDeviceUpdateProgress(float fltProcess);

    void onReceiveDisConnectDevice(boolean isSuccess);

    /** null when the reader gave no information. */
    void onReceiveGetDeviceVisualInfo(BleDeviceVisualInfo info);

    void onReceiveInitCiphy(boolean isSuccess);

    void onReceiveRfmClose(boolean isSuccess);

    /** The card's serial number and ATS, both null when no card answered. */
    void onReceiveRfmSearchCard(boolean isSuccess, byte[] cardSn, byte[] cardAts);

    /** The card's reply with its two status word bytes at the end, null when no card answered. */
    void onReceiveRfmSentApduCmd(byte[] response);

    void onReceiveSetDeviceInitInfo(BleDeviceInitInfo info);

    void onReceiveDeviceAuth(byte[] resultData);
}
