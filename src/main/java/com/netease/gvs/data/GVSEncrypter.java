/*
 * Encrypts a string with AES under a caller-supplied key and returns the ciphertext through
 * GVSUtils.bytesToHexString, or "" on any failure. The two token helpers differ only in how their
 * secret becomes key bytes: parsed from hex, or passed through GVSUtils.stringToBytes.
 */
package com.netease.gvs.data;

import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GVSEncrypter {
    private static final String TAG = GVSEncrypter.class.getSimpleName();

    /**
     * Shared by every call; encrypt re-initialises it with its own key each time before using it.
     */
    private static Cipher cipher;

    static {
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (Exception e) {
            GVSExceptionHandler.handleException(e);
        }
    }

    public static String encrypt(byte[] key, String source) {
        try {
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");

            // A key that is not 16, 24 or 32 bytes long fails here, and the method then returns
            // "".
            cipher.init(Cipher.ENCRYPT_MODE, keyspec);
            byte[] bytes = cipher.doFinal(source.getBytes());

            return GVSUtils.bytesToHexString(bytes);
        } catch (Exception e) {
            GVSExceptionHandler.handleException(e);
        }

        return "";
    }

    public static String encryptWeiBoToken(String weiBoSecret, String token) {
        return encrypt(GVSUtils.hexStringToBytes(weiBoSecret), token);
    }

    public static String encryptQQToken(String qqAppKey, String token) {
        return encrypt(GVSUtils.stringToBytes(qqAppKey), token);
    }
}
