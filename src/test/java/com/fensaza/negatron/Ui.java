/*
 * Helpers the launcher tests share. Depth-first walks over the window's view tree read texts, rows
 * and pictures, and the first match in child order wins when a label or image appears twice.
 * Robolectric shadows check started activities and answer document requests. game and answer each
 * take the next entry from the shadow's queue of started activities, so they must be called in the
 * order the activity started things. press drains the main looper after its keys, and the writers
 * put .tsk saves in the game's external files folder.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests read off the screen, the keys they press and the saves they make. */
final class Ui {
    private Ui() {
    }

    /** Every text on the activity's screen, one a line, in view order. */
    static String shown(Activity a) {
        StringBuilder out = new StringBuilder();
        texts(a.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // An empty TextView still adds a line, so the output can hold blank lines.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
                texts(((ViewGroup) v).getChildAt(n), out);
            }
        }
    }

    /** The row whose label is that text. */
    static View row(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no row " + label + " in\n" + shown(a));
        // The label's direct parent is taken as the row, so a label nested deeper inside its row
        // gives an inner group instead.
        return (View) v.getParent();
    }

    private static View find(View v, String label) {
        // contentEquals compares characters with the CharSequence, so styled text matches on its
        // characters alone.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
            View found = find(((ViewGroup) v).getChildAt(n), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The picture the launcher shows. */
    static ImageView image(View v) {
        // Returns the first ImageView in depth-first order, or null when the tree holds none.
        if (v instanceof ImageView) return (ImageView) v;
        for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
            ImageView found = image(((ViewGroup) v).getChildAt(n));
            if (found != null) return found;
        }
        return null;
    }

    /** The game the launcher started: checks its lib and return_to and that the launcher left. */
    static Intent game(Activity a, String lib, String returnTo) {
        // getNextStartedActivity removes the intent from the shadow's queue; when nothing was
        // started it returns null and getComponent throws.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(NegatronActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(lib, started.getStringExtra(NegatronActivity.EXTRA_LIB));
        assertEquals(returnTo, started.getStringExtra("return_to"));
        // True once finish() has been called, meaning the launcher leaves after starting the game.
        assertTrue(a.isFinishing());
        return started;
    }

    /** Answers the document request the activity made last with that file; returns the request. */
    static Intent answer(Activity a, File doc) {
        // Takes the oldest pending for-result request and answers with its own intent, so
        // onActivityResult receives the request code the activity used.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(doc)));
        return asked.intent;
    }

    /** The message of the dialog shown last. */
    static String said() {
        // String.valueOf turns a dialog without a message into the text "null" rather than
        // throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Turns the device and plugs in a keyboard; returns the activity that shows after. */
    static <A extends Activity> A turn(ActivityController<A> c) {
        Configuration to = new Configuration(c.get().getResources().getConfiguration());
        // Flips portrait and landscape; any other value, such as undefined, becomes portrait.
        to.orientation = to.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        // Swaps the dp sizes to match the turn, so 960 by 540 becomes 540 by 960.
        int width = to.screenWidthDp;
        to.screenWidthDp = to.screenHeightDp;
        to.screenHeightDp = width;
        to.keyboard = Configuration.KEYBOARD_QWERTY;
        // The change may recreate the activity, so callers must use the returned instance rather
        // than the old reference.
        return c.configurationChange(to).get();
    }

    static void press(Activity a, int... keys) {
        for (int key : keys) {
            // Each key is a full down and up pair sent through dispatchKeyEvent, so the activity's
            // own key handling runs.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Draining the looper once after all keys runs what the handlers posted before the test
        // reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A .tsk save in the layout LauncherPages.readTsk reads. */
    static byte[] tsk(String gam, int score) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each string is one length byte followed by the low byte of each char, so it must be
        // ASCII and shorter than 256 characters, or the length byte wraps.
        pascal(out, "JIMMY");
        out.writeInt(1);
        pascal(out, gam);
        pascal(out, "x");
        out.writeFloat(1f);
        out.writeShort(0);
        // The score goes last as a big-endian int, the byte order DataOutputStream always writes.
        out.writeInt(score);
        return bytes.toByteArray();
    }

    private static void pascal(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length());
        out.writeBytes(s);
    }

    /** The game's own folder, getExternalFilesDir(null). */
    static File files() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** Writes a file into the save folder. */
    static File save(String name, byte[] data) throws IOException {
        File dir = new File(files(), "save");
        // The boolean result is ignored; mkdirs returns false when the folder already exists,
        // which is normal after the first save.
        dir.mkdirs();
        File f = new File(dir, name);
        // A file of the same name is overwritten.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }
}
