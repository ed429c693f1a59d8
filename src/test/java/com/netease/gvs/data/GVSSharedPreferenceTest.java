/*
 * Checks how GVSSharedPreference keeps per-tab "new" flags, indexed from 0, when an array of
 * counts is merged in with updateNewNotification.
 */
package com.netease.gvs.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GVSSharedPreferenceTest {

    /** A tab's "new" mark stays on once set until the tab clears it itself. */
    @Test
    public void newNotificationMarksAreSticky() {
        GVSSharedPreference.setNewNotification(1, true);
        // Counts 0, 0, 2: tab 2 turns on from its positive count, while tab 1's zero count leaves
        // the flag it already had.
        GVSSharedPreference.updateNewNotification(new int[]{0, 0, 2});
        assertFalse(GVSSharedPreference.getNewNotification(0));
        assertTrue(GVSSharedPreference.getNewNotification(1));
        assertTrue(GVSSharedPreference.getNewNotification(2));

        // A flag cleared with setNewNotification stays cleared through the next all-zero update,
        // and tab 1 stays on through it as well.
        GVSSharedPreference.setNewNotification(2, false);
        GVSSharedPreference.updateNewNotification(new int[]{0, 0, 0});
        assertTrue(GVSSharedPreference.getNewNotification(1));
        assertFalse(GVSSharedPreference.getNewNotification(2));
    }
}
