/*
 * Tests how the launcher lists, exports and imports saves: slot previews and the slots.txt index
 * on the Load game page, single-slot and whole-folder export through the create-document picker,
 * and zip or single-file import behind a confirmation page. Each test places files before building
 * the launcher, because the launcher reads them when it is created. The doc helper names files in
 * the cache directory, which are used as the documents the picker returns. Import checks look in
 * the "save" folder under the app's files.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    /**
     * These bytes don't read as a save, so the slot written with them lists as empty ("---").
     */
    private static final byte[] DUMMY = {5, 'D', 'U', 'M', 'M', 'Y'};

    private static SetupActivity launcher() {
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    private static File saveDir() {
        return new File(Ui.files(), "save");
    }

    /** A document outside the app, as the system's picker hands it on. */
    private static File doc(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void loadListShowsSlotsWithTheirPreviews() throws Exception {
        File one = Ui.save("JimmyGame1.tsk", Ui.tsk("Level4.gam", 300));
        Ui.save("JimmyGame2.tsk", DUMMY);
        CRC32 crc = new CRC32();
        // The preview line carries a CRC32 of the save's own bytes, so the preview matches that
        // save file. 3725 is shown as tracked play time 1:02:05, since 3725 = 3600 + 120 + 5.
        crc.update(Files.readAllBytes(one.toPath()));
        Ui.save("JimmyGame1.tsk.preview", ("1 " + crc.getValue() + " 3725 1").getBytes());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 6 PNG written as the ".bmp" companion file must come back as the slot's picture
        // at width 8.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Ui.save("JimmyGame1.tsk.bmp", png.toByteArray());

        SetupActivity a = launcher();
        Ui.row(a, "Load game").performClick();
        String shown = Ui.shown(a);
        assertTrue(shown.contains("1  Level4\n300\n2  ---\n"));
        assertTrue(shown.contains("TRACKED PLAY  1:02:05"));
        Bitmap picture = ((BitmapDrawable) Ui.image(a.getWindow().getDecorView()).getDrawable())
                .getBitmap();
        assertEquals(8, picture.getWidth());

        // slots.txt, when present, is what the list shows.
        Ui.save("slots.txt", "2\tx\tDocks\tLevel3.gam\t55\t1700000000\n".getBytes());
        a = launcher();
        Ui.row(a, "Load game").performClick();
        assertTrue(Ui.shown(a).contains("1  ---\n\n2  Docks\n55\n"));
    }

    @Test
    public void exportsOneSlot() throws Exception {
        byte[] save = Ui.tsk("Level4.gam", 300);
        Ui.save("JimmyGame1.tsk", save);
        ActivityController<SetupActivity> launcher = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity a = launcher.get();
        Ui.row(a, "Load game").performClick();
        // Y on empty slot 2 asks for nothing. Up moves to slot 1, and Y there opens the picker.
        Ui.press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_Y);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        Ui.press(a, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BUTTON_Y);
        // Turned while the picker is open, the launcher keeps the slot it is exporting.
        assertSame(a, Ui.turn(launcher));
        // The create-document request is titled with the slot's file name, and the document
        // receives exactly the save's bytes.
        Intent asked = Ui.answer(a, doc("copy.tsk"));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertEquals("JimmyGame1.tsk", asked.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(save, Files.readAllBytes(doc("copy.tsk").toPath()));

        // A long press on a filled slot exports it the same way.
        Ui.row(a, "1  Level4").performLongClick();
        assertEquals("JimmyGame1.tsk",
                Ui.answer(a, doc("again.tsk")).getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(save, Files.readAllBytes(doc("again.tsk").toPath()));
    }

    @Test
    public void exportsEverySaveToAZip() throws Exception {
        // Each file holds its own name as content. The list mixes real saves with slots.txt and a
        // ".tmp" file.
        for (String name : new String[] {"autosave.tsk", "JimmyGame1.tsk", "JimmyGame1.tsk.preview",
                "slots.txt", "JimmyGame2.tsk.tmp"}) {
            Ui.save(name, name.getBytes());
        }
        SetupActivity a = launcher();
        Ui.row(a, "Saves").performClick();
        Ui.row(a, "Export saves").performClick();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, Ui.answer(a, doc("saves.zip")).getAction());
        TreeSet<String> names = new TreeSet<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(doc("saves.zip")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        // Only the .tsk and .preview files are exported. TreeSet sorts by String order, which puts
        // capitals first, so the slot file comes before autosave.tsk.
        assertEquals("[JimmyGame1.tsk, JimmyGame1.tsk.preview, autosave.tsk]", names.toString());
    }

    @Test
    public void importsAZipAfterConfirming() throws Exception {
        Ui.save("JimmyGame3.tsk", Ui.tsk("Level1.gam", 1));
        Ui.save("slots.txt", "3\tx\tDocks\tLevel1.gam\t1\t1700000000\n".getBytes());
        byte[] autosave = Ui.tsk("Level8.gam", 800);
        byte[] three = Ui.tsk("Level9.gam", 900);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(doc("in.zip")))) {
            // The entries mix a "saves/" prefix with bare names and include a directory entry,
            // slots.txt, a .tmp file and an unrelated file, so the test covers which entries are
            // offered and where each lands.
            String[] names = {"saves/autosave.tsk", "JimmyGame3.tsk", "saves/", "slots.txt",
                    "x.tmp", "notes.txt"};
            byte[][] data = {autosave, three, {}, {1}, {2}, {3}};
            for (int n = 0; n < names.length; n++) {
                zip.putNextEntry(new ZipEntry(names[n]));
                zip.write(data[n]);
            }
        }
        SetupActivity a = launcher();
        Ui.row(a, "Saves").performClick();
        Ui.row(a, "Import saves").performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Ui.answer(a, doc("in.zip")).getAction());
        String shown = Ui.shown(a);
        // The confirmation names only the existing slot it would overwrite. It lists notes.txt as
        // new and leaves slots.txt and the .tmp file out.
        assertTrue(shown.contains("Replaces 1 save you have: slot 3."));
        assertTrue(shown.contains("autosave.tsk\nNEW\nJimmyGame3.tsk\nREPLACES\nnotes.txt\nNEW\n"));
        assertFalse(shown.contains("slots.txt") || shown.contains("x.tmp"));
        // The first selected choice does not import: the launcher goes back to Saves and nothing
        // is written.
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(Ui.shown(a).startsWith("Saves\n"));
        assertFalse(new File(saveDir(), "autosave.tsk").exists());

        Ui.row(a, "Import saves").performClick();
        Ui.answer(a, doc("in.zip"));
        // This time the import is confirmed, so slot 3 gets the zip's bytes, notes.txt is copied,
        // and slots.txt is neither imported nor left in the folder.
        Ui.row(a, "Import and replace").performClick();
        assertArrayEquals(three, Files.readAllBytes(new File(saveDir(), "JimmyGame3.tsk").toPath()));
        assertTrue(new File(saveDir(), "notes.txt").exists());
        assertFalse(new File(saveDir(), "slots.txt").exists());
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_B);
        Ui.row(a, "Load game").performClick();
        // Without slots.txt, slot 3 now lists from the imported save, Level9 with 900, instead of
        // the old "Docks" entry.
        assertTrue(Ui.shown(a).contains("3  Level9\n900\n"));
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_B);
        // The imported autosave makes Continue start the game.
        Ui.row(a, "Continue").performClick();
        assertEquals("continue", shadowOf(a).getNextStartedActivity()
                .getStringExtra(NegatronActivity.EXTRA_START));
    }

    @Test
    public void importsOneSaveIntoTheChosenSlot() throws Exception {
        Ui.save("JimmyGame4.tsk", Ui.tsk("Level1.gam", 1));
        byte[] save = Ui.tsk("Level6.gam", 600);
        Files.write(doc("one.tsk").toPath(), save);
        SetupActivity a = launcher();
        Ui.row(a, "Saves").performClick();
        Ui.row(a, "Import saves").performClick();
        Ui.answer(a, doc("one.tsk"));
        // A lone .tsk file can't name its slot, so the launcher asks which slot to use before it
        // confirms.
        assertTrue(Ui.shown(a).startsWith("Import into slot\n"));
        Ui.row(a, "4  Level1").performClick();
        assertTrue(Ui.shown(a).contains("JimmyGame4.tsk\nREPLACES\n"));
        Ui.row(a, "Import and replace").performClick();
        // The chosen slot's file receives the picked file's bytes unchanged.
        assertArrayEquals(save, Files.readAllBytes(new File(saveDir(), "JimmyGame4.tsk").toPath()));
    }

    @Test
    public void unreadableFileChangesNothing() throws Exception {
        Files.write(doc("notes.txt").toPath(), "hello".getBytes());
        // This file begins with the zip local-header signature but ends one byte later.
        Files.write(doc("empty.zip").toPath(), new byte[] {'P', 'K', 3, 4, 0});
        SetupActivity a = launcher();
        Ui.row(a, "Saves").performClick();
        for (String name : new String[] {"notes.txt", "empty.zip"}) {
            Ui.row(a, "Import saves").performClick();
            Ui.answer(a, doc(name));
            // Both files are rejected with the same message, the Saves page stays open, and the
            // save folder is either never created or left empty.
            assertTrue(Ui.said().startsWith("Couldn't read that file"));
            assertTrue(Ui.shown(a).startsWith("Saves\n"));
        }
        String[] left = saveDir().list();
        assertTrue(left == null || left.length == 0);
    }
}
