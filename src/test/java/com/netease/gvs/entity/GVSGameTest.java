/*
 * Checks GVSGame.getInstallState against Robolectric's package manager: first with no package
 * installed, then with the game's package installed, once at the game's version name and once
 * after the game's version changes.
 */
package com.netease.gvs.entity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.netease.gvs.entity.GVSGame.GVSGameInstallState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GVSGameTest {

    /** The game page's install / open / update button follows this state. */
    @Test
    public void installStateComparesTheInstalledVersion() {
        GVSGame game = new GVSGame(3);
        game.setPackageName("org.example.game");
        game.setVersionName("2.0");
        assertEquals(GVSGameInstallState.NOT_INSTALLED, game.getInstallState());

        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.game";
        info.versionName = "2.0";
        // The shadow package manager now reports org.example.game at version 2.0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Installed version equal to the game's version gives UPDATED.
        assertEquals(GVSGameInstallState.UPDATED, game.getInstallState());

        game.setVersionName("2.1");
        // With the game at 2.1 and 2.0 installed, the mismatch gives INSTALLED.
        assertEquals(GVSGameInstallState.INSTALLED, game.getInstallState());
    }
}
