package com.dorvivia.sharedpremium.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the data sent to the app's server and decrypts its reply: AES/CBC/PKCS5Padding with a
 * fixed 16-byte key and IV. Requests travel as lowercase hex.
 */
public class SmartCrypto {

    private static final String iv = "fP3xQ8sLw1Zk7Rb2";
    private static final String secretKey = "Tz6mYc9Hn4Ud0Ve5";
    private static final char[] hexChars = "0123456789abcdef".toCharArray();

    private final IvParameterSpec ivSpec;
    private final SecretKeySpec keySpec;

    public SmartCrypto() {
        ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
        keySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The hex text may end with a line break (the reply is read line by line), so it is trimmed
     * first.
     */
    public byte[] decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(hexToBytes(hex.trim()));
    }

    public String bytesToHex(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[i * 2] = hexChars[(data[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = hexChars[data[i] & 0x0f];
        }
        return new String(chars);
    }

    private byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
