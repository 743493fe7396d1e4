/*
 * Tests the launcher's Settings pages: values stepped or toggled there are stored where the game
 * reads them, appearing in the environment the next time NegatronActivity is created. Pictures
 * picked through the document picker become box art on the second display or the menu background,
 * and the HD texture pack installs and removes. The settings helper opens the page from the main
 * menu. startGame builds a game activity only so that Os.getenv can read the environment it
 * exports.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.system.Os;
import android.view.KeyEvent;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static SetupActivity settings() {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Ui.row(a, "Settings").performClick();
        return a;
    }

    /** A picture file of that width, as a document outside the app. */
    private static File picture(String name, int width) throws Exception {
        // Only the width varies: every picture is 4 pixels high, and tests recognise a picture by
        // its width.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The width of the box art on the bottom screen; 0 for the plain shape, -1 for none. */
    private static int boxArt() {
        // Returns the width of the first showing Presentation's image. Returns 0 when that image
        // is not a bitmap, and -1 when no Presentation is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!(d instanceof Presentation) || !d.isShowing()) continue;
            Drawable art = Ui.image(d.getWindow().getDecorView()).getDrawable();
            return art instanceof BitmapDrawable ? ((BitmapDrawable) art).getBitmap().getWidth() : 0;
        }
        return -1;
    }

    private static Drawable background(Activity a) {
        // The background belongs to the first child of the activity's content frame, the
        // launcher's root view.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getBackground();
    }

    private static void startGame() {
        Robolectric.buildActivity(NegatronActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), NegatronActivity.class)
                .putExtra(NegatronActivity.EXTRA_LIB, "negatron")).setup();
    }

    @Test
    public void valueRowsStoreWhatTheGameReads() {
        SetupActivity a = settings();
        // Clicking a value row toggles it in place. Widescreen goes from on to OFF, and the game
        // later sees NEG_WIDESCREEN "0".
        Ui.row(a, "Widescreen 16:9").performClick();
        assertTrue(Ui.shown(a).contains("Widescreen 16:9\nOFF\n"));
        // The keys move down two rows to Energy meter and step it right to ORBIT, then move down
        // to Gadget hologram and step it left to OFF. ORBIT is exported as "b".
        Ui.press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(Ui.shown(a).contains("Energy meter\nORBIT\nGadget hologram\nOFF\n"));
        assertTrue(Ui.shown(a).contains("Dual screen\nOFF\n"));
        // With no second display, Dual screen starts OFF. Turning it on stores bottom_panel true,
        // the same flag the game's port menu toggles.
        Ui.row(a, "Dual screen").performClick();
        assertTrue(Ui.shown(a).contains("Dual screen\nON\n"));
        assertTrue(a.getSharedPreferences("negatron", Context.MODE_PRIVATE)
                .getBoolean("bottom_panel", false));
        startGame();
        assertEquals("0", Os.getenv("NEG_WIDESCREEN"));
        assertEquals("b", Os.getenv("NEG_UI_ENERGY"));
        assertEquals("off", Os.getenv("NEG_UI_HOLO"));

        // Switching the in-game UI to VANILLA hides the Energy meter row, which only applies to
        // the port's UI.
        Ui.row(a, "In-game UI").performClick();
        assertTrue(Ui.shown(a).contains("In-game UI\nVANILLA\n"));
        assertFalse(Ui.shown(a).contains("Energy meter"));
        startGame();
        assertEquals("vanilla", Os.getenv("NEG_UI"));
    }

    @Test
    public void dualScreenIsOnByDefaultWithASecondScreen() {
        // The extra display must be present before the launcher is built, because the Dual screen
        // default is chosen from the displays present then.
        ShadowDisplayManager.addDisplay("w1240dp-h1080dp-mdpi");
        SetupActivity a = settings();
        assertTrue(Ui.shown(a).contains("Dual screen\nON\n"));
        Ui.row(a, "Dual screen").performClick();
        assertTrue(Ui.shown(a).contains("Dual screen\nOFF\n"));
    }

    @Test
    public void controlsStepStoreAndReset() {
        SetupActivity a = settings();
        Ui.row(a, "Controls").performClick();
        // Right on the first row raises Movement dead zone from 0% to 5%.
        Ui.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        Ui.row(a, "Invert camera Y").performClick();
        // Clicking Action / fire swaps it with Jump, so the first two entries of the control map
        // trade places: "0,1,..." becomes "1,0,...".
        Ui.row(a, "Action / fire").performClick();
        String shown = Ui.shown(a);
        assertTrue(shown.contains("Movement dead zone\n5%\n"));
        assertTrue(shown.contains("Invert camera Y\nON\n"));
        assertTrue(shown.contains("Action / fire\nB\nJump / speed\nA\n"));
        startGame();
        assertEquals("1,0,2,3,9,10,7,8", Os.getenv("NEG_CONTROL_MAP"));
        assertEquals("5", Os.getenv("NEG_MOVE_DEADZONE"));
        assertEquals("1", Os.getenv("NEG_CAMERA_INVERT_Y"));

        // Restoring defaults resets the dead zone, the map and Invert camera Y together.
        Ui.row(a, "Restore default controls").performClick();
        assertTrue(Ui.shown(a).contains("Movement dead zone\n0%\n"));
        startGame();
        assertEquals("0,1,2,3,9,10,7,8", Os.getenv("NEG_CONTROL_MAP"));
        assertEquals("0", Os.getenv("NEG_CAMERA_INVERT_Y"));
    }

    @Test
    public void boxArtShowsOnTheBottomScreenWithTheMainMenu() throws Exception {
        ShadowDisplayManager.addDisplay("w1240dp-h1080dp-mdpi");
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // The main menu without any picture shows the plain shape (0), and the Settings page shows
        // no box art at all (-1).
        assertEquals(0, boxArt());
        Ui.row(a, "Settings").performClick();
        assertEquals(-1, boxArt());

        new File(Ui.files(), "launcher").mkdirs();
        // A PNG renamed to launcher/boxart.bmp is picked up when the main menu shows again.
        assertTrue(picture("game.png", 5).renameTo(new File(Ui.files(), "launcher/boxart.bmp")));
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(5, boxArt());

        Ui.row(a, "Settings").performClick();
        Ui.row(a, "Box art: choose image...").performClick();
        assertEquals("image/*", Ui.answer(a, picture("photo.png", 7)).getType());
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(7, boxArt());

        Ui.row(a, "Settings").performClick();
        // Clearing the chosen picture falls back to boxart.bmp, so the width returns to 5.
        Ui.row(a, "Box art: clear").performClick();
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(5, boxArt());
    }

    @Test
    public void menuBackgroundIsTheChosenPictureElseSteel() throws Exception {
        SetupActivity a = settings();
        Ui.row(a, "Menu background: choose image...").performClick();
        Ui.answer(a, picture("wall.png", 9));
        // The chosen picture becomes the root view's background at its own width.
        assertEquals(9, ((BitmapDrawable) background(a)).getBitmap().getWidth());
        // Clearing brings back the gradient and deletes the stored copy in
        // launcher/chosen_background.
        Ui.row(a, "Menu background: clear").performClick();
        assertTrue(background(a) instanceof GradientDrawable);
        assertFalse(new File(Ui.files(), "launcher/chosen_background").exists());
    }

    @Test
    public void hdPackInstallsAndRemoves() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hd.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // There is one entry under pack/omt, one under png and one elsewhere. The "pack/"
            // prefix is dropped, as the check of hd/omt/level/12.png shows.
            for (String name : new String[] {"pack/omt/level/12.png", "png/sky.png", "read.me"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
        }
        SetupActivity a = settings();
        Ui.row(a, "HD texture pack: install (.zip)").performClick();
        Ui.answer(a, zip);
        // The install runs off the main thread. This loop polls up to 1000 times at 10 ms, running
        // the main looper each time so the finishing message can post.
        for (int n = 0; n < 1000 && !Ui.said().startsWith("HD texture pack installed"); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("HD texture pack installed: 1 omt, 1 png and 0 model pictures "
                + "(1 other files left out).", Ui.said());
        assertTrue(new File(Ui.files(), "hd/omt/level/12.png").isFile());

        // While an install holds the pack, it can't be removed.
        PipedOutputStream feed = new PipedOutputStream();
        PipedInputStream pipe = new PipedInputStream(feed);
        Thread install = new Thread(() -> HdPack.install(pipe, Ui.files(), 0, permille -> { }));
        install.start();
        while (install.getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        Ui.row(a, "HD texture pack: remove").performClick();
        assertEquals("Can't remove the HD texture pack now: an install is running.", Ui.said());
        // Closing the writer ends the stream, so the install can return and join completes.
        feed.close();
        install.join();

        Ui.row(a, "HD texture pack: remove").performClick();
        // The remove counts both pictures, omt and png, and deletes the hd folder, so list()
        // returns null. A second remove finds no pack.
        assertEquals("HD texture pack removed: 2 pictures.", Ui.said());
        assertNull(new File(Ui.files(), "hd").list());
        Ui.row(a, "HD texture pack: remove").performClick();
        assertEquals("No HD texture pack is installed.", Ui.said());
    }
}
