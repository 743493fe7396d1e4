/*
 * Drives NegatronActivity under Robolectric to check the environment it exports for the engine,
 * its Back-key handling and port menu, the panel it shows on a second display, pausing, and the
 * hand-back to SetupActivity. The game helper turns alternating name/value strings into Intent
 * extras and runs the full setup lifecycle. The menu, panel, caption and picture helpers read
 * results back through Robolectric shadows and the JSON from Companion.snapshot. The main looper
 * runs in paused fake time, so timing assertions only hold when idle is called between key events
 * to let delayed work run.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.system.Os;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Extras must come in name/value pairs: with an odd count, the last name has no value and
     * extras[n + 1] reaches past the end of the array.
     */
    private static ActivityController<NegatronActivity> game(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NegatronActivity.class);
        for (int n = 0; n < extras.length; n += 2) intent.putExtra(extras[n], extras[n + 1]);
        // setup() takes the activity through create, start and resume, so the game is running and
        // its window is visible when this returns.
        return Robolectric.buildActivity(NegatronActivity.class, intent).setup();
    }

    private static NegatronActivity negatron() {
        // The usual launch: the "negatron" library with no other extras.
        return game(NegatronActivity.EXTRA_LIB, "negatron").get();
    }

    private static void idle(long ms) {
        // Moves the main looper's fake clock ahead by ms and runs every task that falls due.
        // Delayed posts, such as the wait after a single Back, fire only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void back(NegatronActivity a, int action) {
        // Sends one Back key event with the given action through the activity's dispatch, the same
        // path a real key takes. A press needs DOWN and then UP.
        a.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    /** Opens the port menu with a double Back. */
    private static AlertDialog menu(NegatronActivity a) {
        // Two full down/up pairs in a row make the double Back. idle(0) then runs the posted work
        // that shows the dialog.
        for (int n = 0; n < 2; n++) {
            back(a, KeyEvent.ACTION_DOWN);
            back(a, KeyEvent.ACTION_UP);
        }
        idle(0);
        // This is the most recently created AlertDialog. The assertion confirms that the double
        // Back produced it and that it is still up.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    private static String caption() throws Exception {
        // Parses the engine bridge's snapshot as JSON and returns its "caption" field. Tests use
        // it to check the on-screen message a menu action produced.
        return new JSONObject(Companion.snapshot()).getString("caption");
    }

    /** The bottom-screen panel's view, or null when no panel is showing. */
    private static View panel() {
        // Scans every dialog shown so far and takes the first Presentation still showing. The
        // panel is the first child of its content frame.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof Presentation && d.isShowing()) {
                return ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
            }
        }
        return null;
    }

    private static Bitmap picture(View v) {
        // Renders the view at its laid-out size. createBitmap throws on a zero width or height, so
        // the view must already have been laid out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void startsOnTheStandIns() throws Exception {
        // Starting with EXTRA_START "continue" must appear in the process environment as
        // NEG_START, where Os.getenv reads it.
        NegatronActivity a = game(NegatronActivity.EXTRA_LIB, "negatron",
                NegatronActivity.EXTRA_START, "continue").get();
        assertEquals("continue", Os.getenv("NEG_START"));
        assertEquals("1.0", Os.getenv("NEG_APP_VERSION"));
        assertTrue(Ui.shown(a).contains("native thread running"));
        // The engine library is loaded: its bridge answers.
        assertEquals(5, new JSONObject(Companion.snapshot()).getInt("mode"));
    }

    @Test
    public void handsTheEngineItsSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the values are stored before the activity reads them
        // during create.
        app.getSharedPreferences("negatron", Context.MODE_PRIVATE).edit()
                .putBoolean("widescreen", false).putBoolean("bills_ui", false)
                .putString("energy_meter", "c").putString("gadget_hologram", "off")
                .putInt("hd_quality", 2).putBoolean("hd_enabled", false)
                .putString("control_map", "1,0,2,3,9,10,7,8").putInt("move_dead", 10)
                .putInt("camera_dead", 5).putInt("camera_speed", 150)
                .putBoolean("invert_y", true).commit();
        NegatronActivity a = game(NegatronActivity.EXTRA_LIB, "negatron",
                NegatronActivity.EXTRA_TEST_PLAY, "Level2.gam").get();
        // SDL2 always loads first, followed by the library named in EXTRA_LIB.
        assertArrayEquals(new String[] {"SDL2", "negatron"}, a.getLibraries());
        File files = Ui.files();
        assertEquals("Level2.gam", Os.getenv("NEG_TEST_PLAY"));
        assertEquals(new File(files, "launcher").getPath(), Os.getenv("NEG_LAUNCHER_ART"));
        assertEquals(new File(files, "diagnostics.txt").getPath(), Os.getenv("NEG_DIAGNOSTICS"));
        assertEquals("0", Os.getenv("NEG_WIDESCREEN"));
        assertEquals("vanilla", Os.getenv("NEG_UI"));
        assertEquals("c", Os.getenv("NEG_UI_ENERGY"));
        assertEquals("off", Os.getenv("NEG_UI_HOLO"));
        assertEquals("0", Os.getenv("NEG_HD_ENABLED"));
        // hd_quality 2 shows up as these three budget values, even though hd_enabled is false.
        assertEquals("1024", Os.getenv("NEG_HD_BUDGET_MB"));
        assertEquals("256", Os.getenv("NEG_HD_DECODE_MB"));
        assertEquals("8", Os.getenv("NEG_HD_MAX_SCALE"));
        assertEquals("1,0,2,3,9,10,7,8", Os.getenv("NEG_CONTROL_MAP"));
        assertEquals("10", Os.getenv("NEG_MOVE_DEADZONE"));
        assertEquals("5", Os.getenv("NEG_CAMERA_DEADZONE"));
        assertEquals("150", Os.getenv("NEG_CAMERA_SPEED"));
        assertEquals("1", Os.getenv("NEG_CAMERA_INVERT_Y"));

        // An asset view gets the default controls; the earlier launch's values are gone.
        a = game(NegatronActivity.EXTRA_ASSET_VIEW, "models").get();
        assertArrayEquals(new String[] {"SDL2", "main"}, a.getLibraries());
        assertEquals("models", Os.getenv("NEG_ASSET_VIEW"));
        // The variable is removed, not left empty: a launch must not inherit NEG_TEST_PLAY from
        // the previous launch in the same process.
        assertNull(Os.getenv("NEG_TEST_PLAY"));
        assertEquals("0,1,2,3,9,10,7,8", Os.getenv("NEG_CONTROL_MAP"));
        assertEquals("0", Os.getenv("NEG_MOVE_DEADZONE"));
        assertEquals("20", Os.getenv("NEG_CAMERA_DEADZONE"));
        assertEquals("100", Os.getenv("NEG_CAMERA_SPEED"));
        assertEquals("0", Os.getenv("NEG_CAMERA_INVERT_Y"));
    }

    @Test
    public void backReachesTheGameOnlyAsASinglePress() {
        NegatronActivity a = negatron();
        // Opening and closing the menu first shows that after a dismissal, one more second of idle
        // time leaves the activity running.
        menu(a).dismiss();
        idle(1000);
        assertFalse(a.isFinishing());

        // Holding Back for 700 ms shows the menu again, instead of passing Back to the game on
        // release.
        back(a, KeyEvent.ACTION_DOWN);
        idle(700);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        back(a, KeyEvent.ACTION_UP);
        idle(1000);
        assertFalse(a.isFinishing());

        // A short single press is held while a second press could still arrive. It has not acted
        // after 100 ms, but by 400 ms it has reached the game and the activity finishes.
        back(a, KeyEvent.ACTION_DOWN);
        back(a, KeyEvent.ACTION_UP);
        idle(100);
        assertFalse(a.isFinishing());
        idle(300);
        assertTrue(a.isFinishing());
    }

    @Test
    public void portMenuItemsDoWhatTheySay() throws Exception {
        // The extra display gives the game a bottom screen, so a panel is showing from the start.
        ShadowDisplayManager.addDisplay("w1240dp-h1080dp-mdpi");
        NegatronActivity a = negatron();
        idle(0);
        android.content.SharedPreferences prefs =
                a.getSharedPreferences("negatron", Context.MODE_PRIVATE);
        assertNotNull(panel());

        // Each item is reached through a fresh double Back. Item 0 turns the bottom panel off,
        // stores false and says PANEL OFF; the same item then turns it back on.
        shadowOf(menu(a)).clickOnItem(0);
        idle(0);
        assertFalse(prefs.getBoolean("bottom_panel", true));
        assertNull(panel());
        assertTrue(caption().contains("PANEL OFF"));
        shadowOf(menu(a)).clickOnItem(0);
        idle(0);
        assertTrue(prefs.getBoolean("bottom_panel", false));
        assertNotNull(panel());

        // A picture taken before item 1 lets the test show that the far zoom changes the panel's
        // pixels, not only the stored flag.
        Bitmap near = picture(panel());
        shadowOf(menu(a)).clickOnItem(1);
        assertTrue(prefs.getBoolean("bottom_panel_zoom_far", false));
        assertFalse(near.sameAs(picture(panel())));

        // Items 3 and 4 each step their setting once, to "b", and the caption reports it as
        // setting 2.
        shadowOf(menu(a)).clickOnItem(3);
        assertEquals("b", prefs.getString("energy_meter", null));
        assertTrue(caption().contains("ENERGY METER 2"));
        shadowOf(menu(a)).clickOnItem(4);
        assertEquals("b", prefs.getString("gadget_hologram", null));
        assertTrue(caption().contains("HOLOGRAM 2"));

        // Item 2 turns the port UI off, so bills_ui becomes false and the caption reads UI
        // VANILLA.
        shadowOf(menu(a)).clickOnItem(2);
        assertFalse(prefs.getBoolean("bills_ui", true));
        assertTrue(caption().contains("UI VANILLA"));
        // Without the port's UI the list is shorter: Diagnostics comes right after it.
        AlertDialog menu = menu(a);
        assertEquals(5, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(3);
        assertEquals("Diagnostics", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void panelFollowsTheBottomScreen() throws Exception {
        // addDisplay returns the new display's id, which the test later looks for in the log.
        int bottom = ShadowDisplayManager.addDisplay("w1240dp-h1080dp-mdpi");
        negatron();
        idle(0);
        assertTrue(panel() instanceof CompanionView);
        assertTrue(caption().contains("PANEL ON"));
        // The panel's clock runs on the main looper: 3000 ms of fake time must move "time" on by
        // at least 2.
        int time = new JSONObject(Companion.snapshot()).getInt("time");
        idle(3000);
        assertTrue(new JSONObject(Companion.snapshot()).getInt("time") >= time + 2);

        // Removing the display takes the panel down and says so in the caption. A new display gets
        // a new id and the panel comes back on it.
        ShadowDisplayManager.removeDisplay(bottom);
        idle(0);
        assertNull(panel());
        assertTrue(caption().contains("PANEL OFF"));
        int again = ShadowDisplayManager.addDisplay("w1240dp-h1080dp-mdpi");
        idle(0);
        assertNotNull(panel());
        // The bottom-screen log in the app's files directory records both the removal and the new
        // choice, each by display id.
        String log = new String(Files.readAllBytes(
                new File(Ui.files(), BottomScreen.LOG_FILE).toPath()));
        assertTrue(log, log.contains("display " + bottom + " removed"));
        assertTrue(log, log.contains("bottom screen = display " + again));
    }

    @Test
    public void pausesWhileTheTopScreenIsOff() {
        ShadowDisplayManager.addDisplay("w1240dp-h1080dp-mdpi");
        ActivityController<NegatronActivity> game = game(NegatronActivity.EXTRA_LIB, "negatron");
        idle(0);
        ShadowDisplay top = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Turning the default display off has the same effect as pausing the activity: the native
        // thread pauses and the panel closes. Turning it on again restores both.
        top.setState(Display.STATE_OFF);
        idle(0);
        assertTrue(Ui.shown(game.get()).contains("native thread paused"));
        assertNull(panel());
        top.setState(Display.STATE_ON);
        idle(0);
        assertTrue(Ui.shown(game.get()).contains("native thread running"));
        assertNotNull(panel());

        // The lifecycle route must give the same result as the display state.
        game.pause();
        idle(0);
        assertTrue(Ui.shown(game.get()).contains("native thread paused"));
        assertNull(panel());
        game.resume();
        idle(0);
        assertTrue(Ui.shown(game.get()).contains("native thread running"));
        assertNotNull(panel());

        // Turning the device or plugging in a controller doesn't restart the game.
        assertSame(game.get(), Ui.turn(game));
    }

    @Test
    public void endingTheGameReturnsToTheLauncher() {
        // "return_to" is a plain extra that the game passes back to the launcher unchanged.
        ActivityController<NegatronActivity> game = game(NegatronActivity.EXTRA_LIB, "negatron",
                "return_to", "slot:4");
        // finish() comes before the teardown, so destroy sees a finishing activity, and that is
        // when the launcher is started.
        game.get().finish();
        game.pause().stop().destroy();
        // The launcher is started for a result, with from_game set and return_to copied across.
        // LauncherTest shows it then reopening the page of that slot.
        Intent end = shadowOf(game.get()).peekNextStartedActivityForResult().intent;
        assertEquals(SetupActivity.class.getName(), end.getComponent().getClassName());
        assertTrue(end.getBooleanExtra("from_game", false));
        assertEquals("slot:4", end.getStringExtra("return_to"));
        // Its options pin the launch to the default display, so the launcher does not open on the
        // bottom screen.
        assertEquals(Display.DEFAULT_DISPLAY, ActivityOptions.fromBundle(
                shadowOf(game.get()).peekNextStartedActivityForResult().options)
                .getLaunchDisplayId());
        // Ending the game also kills its own process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
