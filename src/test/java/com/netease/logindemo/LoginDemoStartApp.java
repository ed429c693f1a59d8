package com.netease.logindemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.netease.gvs.GVSDevice;
import com.netease.logindemo.activity.LoginActivity;
import com.netease.logindemo.app.LoginApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The login demo's start (README): the passport stand-in on this machine, then the demo program under
 * Robolectric with LoginApp as its application and LoginActivity first; prints the texts of the screen
 * reached and writes it to target/logindemo.png. Run by name only: mvn test -Dtest=LoginDemoStartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginDemoStartApp {

    /** Before LoginApp starts: its init call goes to the stand-in. */
    @BeforeClass
    public static void startPassport() throws Exception {
        GVSDevice.passport();
    }

    @Test
    public void start() throws Exception {
        GVSDevice device = new GVSDevice();
        Intent first = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        RuntimeEnvironment.getApplication().startActivity(first.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity screen = device.settle(Long.getLong("gvs.settle", 3000));

        System.out.println("screen: " + screen.getClass().getName());
        for (String text : GVSDevice.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/logindemo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen image: " + png.getAbsolutePath());
    }
}
