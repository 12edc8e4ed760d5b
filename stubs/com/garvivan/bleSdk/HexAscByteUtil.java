// Stand-in for the card reader maker's BLE SDK (HexAscByteUtil): converts between bytes and hex strings; see README.
package com.garvivan.bleSdk;

public class HexAscByteUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex, two digits a byte: {0x90, 0x00} gives "9000". */
    public static String byteArr2HexStr(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /** Parses pairs of hex digits of either case: "3f00" gives {0x3F, 0x00}. */
    public static byte[] hexStr2ByteArr(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
