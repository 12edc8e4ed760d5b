// Stand-in for the card reader maker's BLE SDK (TPSDeviceManager): a plain stand-in for a TP reader holding one CPU card, answering each request through the callback; see README.
package com.garvivan.bleSdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TPSDeviceManager {
    /** The card in the reader: serial number, ATS, the applet holding its MF, and the MF's internal authentication key. */
    private static final byte[] CARD_SN = HexAscByteUtil.hexStr2ByteArr("1A2B3C4D");
    private static final byte[] CARD_ATS = HexAscByteUtil.hexStr2ByteArr("0578807002");
    private static final byte[] APPLET_AID = HexAscByteUtil.hexStr2ByteArr("D15600000002");
    private static final byte[] MF = {0x3F, 0x00};
    private static final byte[] AUTH_KEY = HexAscByteUtil.hexStr2ByteArr("404142434445464748494A4B4C4D4E4F");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private TPSDeviceManagerCallback callBack;
    /** The connected reader's address, null when none is connected. */
    private String address;
    private boolean cardOn, appletSelected, mfSelected;

    public TPSDeviceManager(Activity activity) {
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void setCallBack(TPSDeviceManagerCallback callBack) {
        this.callBack = callBack;
    }

    public void requestConnectBleDevice(String addr) {
        boolean ok = adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(addr);
        address = ok ? addr : null;
        cardOn = false;
        answer(cb -> cb.onReceiveConnectBtDevice(ok));
    }

    public void requestDisConnectDevice() {
        address = null;
        cardOn = false;
        answer(cb -> cb.onReceiveDisConnectDevice(true));
    }

    public void requestConnectionStatus() {
        boolean connected = address != null;
        answer(cb -> cb.onReceiveConnectionStatus(connected));
    }

    /** Model, hardware and software versions, chip id (from the address), Bluetooth name and address, battery. */
    public void requestGetDeviceVisualInfo() {
        BleDeviceVisualInfo info = address == null ? null : new BleDeviceVisualInfo("TPS-BLE", (byte) 1, (byte) 1,
                HexAscByteUtil.hexStr2ByteArr(address.replace(":", "")),
                adapter.getRemoteDevice(address).getName(), address, (byte) 100);
        answer(cb -> cb.onReceiveGetDeviceVisualInfo(info));
    }

    /** Powers the card on; nothing is selected afterwards. */
    public void requestRfmSearchCard(byte cardType) {
        cardOn = address != null;
        appletSelected = mfSelected = false;
        boolean on = cardOn;
        answer(cb -> cb.onReceiveRfmSearchCard(on, on ? CARD_SN.clone() : null, on ? CARD_ATS.clone() : null));
    }

    public void sendApduCmd(byte[] apdu) {
        byte[] reply = cardOn ? card(apdu) : null;
        answer(cb -> cb.onReceiveRfmSentApduCmd(reply));
    }

    public void requestRfmClose() {
        boolean ok = address != null;
        cardOn = false;
        answer(cb -> cb.onReceiveRfmClose(ok));
    }

    /**
     * DES MAC (ISO 9797-1, padding 2) of data chained from the 8-byte initVec, written into mac
     * (its first mac.length bytes). A 16-byte key finishes the last block with K2 then K1 (MAC
     * algorithm 3); an 8-byte key is plain CBC-MAC.
     */
    public void dea_mac(byte[] initVec, byte[] data, byte[] key, byte[] mac) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        byte[] k1 = Arrays.copyOf(key, 8);
        byte[] block = initVec.clone();
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                block[j] ^= padded[i + j];
            }
            block = des("DES", Cipher.ENCRYPT_MODE, k1, block);
        }
        if (key.length >= 16) {
            block = des("DES", Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), block);
            block = des("DES", Cipher.ENCRYPT_MODE, k1, block);
        }
        System.arraycopy(block, 0, mac, 0, Math.min(mac.length, 8));
    }

    /** The card's answer to an ISO 7816-4 command: reply data followed by the status word. */
    private byte[] card(byte[] apdu) {
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length < 4 || apdu.length < 5 + lc) {
            return sw(0x6700);
        }
        byte[] body = Arrays.copyOfRange(apdu, 5, 5 + lc);
        switch (apdu[1] & 0xFF) {
            case 0xA4: // SELECT: the applet by name, then the MF inside it by id
                if (apdu[2] == 0x04 && Arrays.equals(body, APPLET_AID)) {
                    appletSelected = true;
                    mfSelected = false;
                } else if (apdu[2] == 0x00 && appletSelected && Arrays.equals(body, MF)) {
                    mfSelected = true;
                } else {
                    return sw(0x6A82);
                }
                return sw(0x9000);
            case 0x88: // INTERNAL AUTHENTICATE: the challenge encrypted with the MF's key
                if (!mfSelected) {
                    return sw(0x6985);
                }
                if (lc != 8) {
                    return sw(0x6700);
                }
                byte[] key = Arrays.copyOf(AUTH_KEY, 24);
                System.arraycopy(AUTH_KEY, 0, key, 16, 8);
                return sw(0x9000, des("DESede", Cipher.ENCRYPT_MODE, key, body));
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] sw(int statusWord, byte... data) {
        byte[] reply = Arrays.copyOf(data, data.length + 2);
        reply[reply.length - 2] = (byte) (statusWord >> 8);
        reply[reply.length - 1] = (byte) statusWord;
        return reply;
    }

    private static byte[] des(String algorithm, int mode, byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Answers come later on the main thread, as a reader's answers arrive after the request returns. */
    private void answer(Consumer<TPSDeviceManagerCallback> reply) {
        handler.post(() -> {
            if (callBack != null) {
                reply.accept(callBack);
            }
        });
    }
}
