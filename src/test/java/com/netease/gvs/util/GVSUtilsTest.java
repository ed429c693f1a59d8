package com.netease.gvs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class GVSUtilsTest {

    /** The update check of GVSMainActivity and the settings page, against the manifest's 1.0.1. */
    @Test
    public void versionNewerStopsAtTheFirstSegmentThatDiffers() {
        assertEquals("1.0.1", GVSUtils.getAppVersion());

        assertTrue(GVSUtils.versionNewer("1.0.2"));
        assertTrue(GVSUtils.versionNewer("1.1.0"));
        assertTrue(GVSUtils.versionNewer("2.0.0"));

        assertFalse(GVSUtils.versionNewer("1.0.1"));
        assertFalse(GVSUtils.versionNewer("1.0.0"));
        // older server version whose later segments are larger
        assertFalse(GVSUtils.versionNewer("0.9.9"));
        // a different number of segments is never newer
        assertFalse(GVSUtils.versionNewer("1.0.1.1"));
    }

    /** The password hash that sign-in, sign-up and password changes send. */
    @Test
    public void md5IsUpperCaseHexOfTheText() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", GVSUtils.getMD5HexString("abc"));
        assertEquals(GVSUtils.getMD5HexString("abc"),
                GVSUtils.getMD5HexString(new ByteArrayInputStream("abc".getBytes())));
    }

    /** A game's install link without a scheme is refused, not a crash. */
    @Test
    public void downloadRefusesALinkWithoutAScheme() {
        assertFalse(GVSUtils.download(RuntimeEnvironment.getApplication(), "www.example.com/game.apk"));
    }
}
