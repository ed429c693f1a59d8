/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode. Encrypt turns the cipher bytes into
 * upper-case hex through toHex, and desEncrypt parses that hex back through fromHex. Both take the
 * key as hex: 32 digits give a 16-byte AES-128 key.
 */
package com.netease.loginapi.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with the hex key from init; the cipher text travels as upper-case hex.
 */
public class AESUtil {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String plain, String hexKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fromHex(hexKey), "AES"));
        return toHex(cipher.doFinal(plain.getBytes("UTF-8")));
    }

    public static String desEncrypt(String cipherText, String hexKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fromHex(hexKey), "AES"));
        // trim removes surrounding whitespace such as a trailing newline, which fromHex could not
        // parse as a digit pair.
        return new String(cipher.doFinal(fromHex(cipherText.trim())), "UTF-8");
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Example: byte 0xA3 gives high nibble 10 as 'A' and low nibble 3 as '3'. The & 0xF
            // drops the sign bits that >> copies in for negative bytes.
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return sb.toString();
    }

    /**
     * Either case is accepted.
     */
    static byte[] fromHex(String hex) {
        // An odd-length string loses its last digit. A pair that is not hex throws
        // NumberFormatException. "FF" parses to 255 and is cast to byte -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
