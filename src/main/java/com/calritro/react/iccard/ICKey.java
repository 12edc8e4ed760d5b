package com.calritro.react.iccard;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and triple DES (ECB, no padding, so data comes in 8-byte blocks) for the card keys. Each
 * method returns null on a bad key or data.
 */
public class ICKey {

    /** Triple DES encryption with a 16-byte (K1 K2, used as K1 K2 K1) or 24-byte key. */
    public static byte[] encryptMode(byte[] key, byte[] data) {
        return crypt("DESede", Cipher.ENCRYPT_MODE, tripleKey(key), data);
    }

    public static byte[] decryptMode(byte[] key, byte[] data) {
        return crypt("DESede", Cipher.DECRYPT_MODE, tripleKey(key), data);
    }

    /** Single DES encryption with an 8-byte key. */
    public static byte[] desEncode(byte[] key, byte[] data) {
        return crypt("DES", Cipher.ENCRYPT_MODE, key != null && key.length == 8 ? key : null, data);
    }

    private static byte[] tripleKey(byte[] key) {
        if (key == null || (key.length != 16 && key.length != 24)) {
            return null;
        }
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, key.length);
        if (key.length == 16) {
            System.arraycopy(key, 0, k, 16, 8);
        }
        return k;
    }

    private static byte[] crypt(String algorithm, int mode, byte[] key, byte[] data) {
        if (key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
