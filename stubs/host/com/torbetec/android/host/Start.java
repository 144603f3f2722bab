/*
 * Stand-in for the phone that hosts the app: boots the real BasisApplication and an activity under Robolectric,
 * with the stand-in web server on loopback (the server-domain setting points at it), plays optional steps, then
 * prints the activity shown with its visible texts and writes a screenshot to target/screen.png.
 * Run (README): mvn -q test -Dtest=Start [-Dactivity=<class>] [-Dsteps="type:email=a@b.c;click:login_button;..."]
 */
package com.torbetec.android.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        String activity = System.getProperty("activity", "");
        host.launch(activity.isEmpty() ? Host.LAUNCHER : activity);
        host.play(System.getProperty("steps", ""));
        Activity shown = host.current();
        System.out.println("Activity shown: " + shown.getClass().getName());
        System.out.println("Title: " + shown.getTitle());
        System.out.println("Visible texts:");
        for (String text : host.visibleTexts()) {
            System.out.println("  " + text);
        }
        View root = shown.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        host.close();
    }
}
