package com.netease.gvs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): the replacement server on 127.0.0.1:3010, then the app from its
 * launcher under Robolectric; prints the texts of the screen reached and writes it to
 * target/screen.png. Run by name only: mvn test -Dtest=GVSStartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GVSStartApp {

    /** Before the application starts: its passport init call goes to the stand-in. */
    @BeforeClass
    public static void startServers() throws Exception {
        GVSDevice.server(3010);
    }

    @Test
    public void start() throws Exception {
        GVSDevice device = new GVSDevice();
        device.launch();
        Activity screen = device.settle(Long.getLong("gvs.settle", 5000));

        System.out.println("screen: " + screen.getClass().getName());
        for (String text : GVSDevice.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen image: " + png.getAbsolutePath());
    }
}
