// Stand-in for the card reader maker's BLE SDK (BleDeviceVisualInfo): the reader's identity and battery level; see README.
package com.garvivan.bleSdk;

public class BleDeviceVisualInfo {
    private final String strProdModel, strBtName, strBtAddr;
    private final byte bytProdHwVer, bytProdSwVer, bytVoltPercent;
    private final byte[] bytChipUid;

    public BleDeviceVisualInfo(String prodModel, byte hwVer, byte swVer, byte[] chipUid,
                               String btName, String btAddr, byte voltPercent) {
        strProdModel = prodModel;
        bytProdHwVer = hwVer;
        bytProdSwVer = swVer;
        bytChipUid = chipUid;
        strBtName = btName;
        strBtAddr = btAddr;
        bytVoltPercent = voltPercent;
    }

    public String getStrProdModel() {
        return strProdModel;
    }

    public byte getBytProdHwVer() {
        return bytProdHwVer;
    }

    public byte getBytProdSwVer() {
        return bytProdSwVer;
    }

    public byte[] getBytChipUid() {
        return bytChipUid;
    }

    public String getStrBtName() {
        return strBtName;
    }

    public String getStrBtAddr() {
        return strBtAddr;
    }

    public byte getBytVoltPercent() {
        return bytVoltPercent;
    }
}
