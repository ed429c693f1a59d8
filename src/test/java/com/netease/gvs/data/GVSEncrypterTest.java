package com.netease.gvs.data;

import static org.junit.Assert.assertEquals;

import com.netease.gvs.util.GVSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class GVSEncrypterTest {
    private static final String WEIBO_SECRET = "00112233445566778899aabbccddeeff";

    private static String decrypt(byte[] key, String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(GVSUtils.hexStringToBytes(hex)));
    }

    /**
     * The third-party tokens that sign-in sends, encrypted with the platform's secret. A key of
     * the wrong length gives "": checked last, since on the JVM the shared Cipher then stays
     * unusable (no provider left to try).
     */
    @Test
    public void tokensDecryptBackWithTheirPlatformKey() throws Exception {
        String token = "2.00abcDEF_token-of-more-than-one-block";

        String weibo = GVSEncrypter.encryptWeiBoToken(WEIBO_SECRET, token);
        assertEquals(weibo.toUpperCase(), weibo);
        assertEquals(96, weibo.length());
        assertEquals(token, decrypt(GVSUtils.hexStringToBytes(WEIBO_SECRET), weibo));

        // the QQ key is taken as text, one byte a character
        String qqKey = "abcdefghijklmnop";
        assertEquals(token, decrypt(qqKey.getBytes(), GVSEncrypter.encryptQQToken(qqKey, token)));

        assertEquals("", GVSEncrypter.encryptQQToken("short", token));
    }
}
