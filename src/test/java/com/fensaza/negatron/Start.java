/*
 * Resolves the launcher activity at run time from the package manager rather than naming a class,
 * so the test follows whatever the manifest marks as launcher. setup() drives the activity through
 * create, start and resume before its texts and window are read.
 */
package com.fensaza.negatron;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * Starts the program under Robolectric (mvn -B test -Dtest=Start): the launcher
 * activity that the package's MAIN/LAUNCHER intent names, on a landscape top
 * screen with a bottom screen present. Prints the page shown and writes a
 * picture of the screen to target/negatron-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so the second display already exists when the
        // activity starts.
        ShadowDisplayManager.addDisplay("w1240dp-h1080dp-mdpi");
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        System.out.println(a.getClass().getSimpleName() + " shows:\n"
                + Ui.shown(a).replaceAll("\n+", "\n"));
        View screen = a.getWindow().getDecorView();
        // The decor view has its laid-out size only after setup(); a zero width or height would
        // make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/negatron-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
