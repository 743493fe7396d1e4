/*
 * Exercises SetupActivity, the launcher menu, under Robolectric: which rows it shows, how keys and
 * clicks move between pages and back, and which Intent it sends to start the game. The launcher
 * helpers build the activity through full setup, from a given Intent or from a plain one that
 * opens the main menu. Saves written before the build decide what the menu offers, such as
 * Continue or a slot's level, so each test writes them before creating the activity. The from_game
 * and return_to extras, set by the game on its way out, choose the page the launcher opens on.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static SetupActivity launcher(Intent intent) {
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    private static SetupActivity launcher() {
        return launcher(new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class));
    }

    @Test
    public void mainMenuContinuesOnlyFromAnAutosave() throws Exception {
        SetupActivity a = launcher();
        // With no autosave, Continue is the first row, and pressing A on it starts nothing and
        // leaves the launcher open.
        assertTrue(Ui.shown(a).startsWith("Main menu\nContinue"));
        assertTrue(Ui.shown(a).contains("No autosave yet"));
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        // The autosave is read when the launcher is built. A fresh launcher shows "Level3.gam" as
        // LEVEL3, without its extension, along with the score.
        Ui.save("autosave.tsk", Ui.tsk("Level3.gam", 420));
        a = launcher();
        assertTrue(Ui.shown(a).contains("LEVEL  LEVEL3\nSCORE  420"));
        Ui.press(a, KeyEvent.KEYCODE_ENTER);
        // Continue starts the game with no return_to extra and with EXTRA_START "continue".
        Intent started = Ui.game(a, "negatron", null);
        assertEquals("continue", started.getStringExtra(NegatronActivity.EXTRA_START));
    }

    @Test
    public void testRowOnlyInADebuggableBuild() {
        // The test app is debuggable by default, so the Test row appears. Clearing FLAG_DEBUGGABLE
        // on the shared ApplicationInfo hides it from launchers built afterwards.
        assertTrue(Ui.shown(launcher()).contains("\nTest\n"));
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &=
                ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(Ui.shown(launcher()).contains("\nTest\n"));
    }

    @Test
    public void keysMoveActivateAndGoBack() {
        SetupActivity a = launcher();
        // Down, down, up leaves the selection one row below Continue, on New game, and centre
        // activates it.
        Ui.press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Ui.shown(a).startsWith("New game\n"));
        // B leaves a page like Back, and the main menu then selects the row it was opened from.
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(Ui.shown(a).startsWith("Main menu\n"));
        // Back on the main menu selected the row it came from: A opens New game again.
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(Ui.shown(a).startsWith("New game\n"));
        Ui.row(a, "Cancel").performClick();
        assertTrue(Ui.shown(a).startsWith("Main menu\n"));
        // Back on the main menu finishes the launcher.
        Ui.press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void newGameAsksThenWipesTheAutosave() throws Exception {
        // The autosave has two companion files, ".preview" and ".bmp", and a new game must delete
        // them along with it.
        File autosave = Ui.save("autosave.tsk", Ui.tsk("Level3.gam", 1));
        File preview = Ui.save("autosave.tsk.preview", new byte[1]);
        File picture = Ui.save("autosave.tsk.bmp", new byte[1]);
        SetupActivity a = launcher();
        Ui.row(a, "New game").performClick();
        assertTrue(Ui.shown(a).contains("A new game wipes the autosave"));
        // Cancel is selected first.
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(autosave.exists());
        Ui.row(a, "New game").performClick();
        // Confirming deletes all three files and then starts the game with EXTRA_START "new" and
        // no return_to.
        Ui.row(a, "Start a new game").performClick();
        assertFalse(autosave.exists() || preview.exists() || picture.exists());
        // The game comes back to the main menu, not to a wiping row.
        Intent started = Ui.game(a, "negatron", null);
        assertEquals("new", started.getStringExtra(NegatronActivity.EXTRA_START));
    }

    @Test
    public void loadSlotStartsTheGame() throws Exception {
        // The slot file name comes from LauncherPages.fileName, so the test matches whatever
        // naming the launcher uses for slot 3.
        Ui.save(LauncherPages.fileName(3), Ui.tsk("Level7.gam", 99));
        SetupActivity a = launcher();
        Ui.row(a, "Load game").performClick();
        // Empty slots show as "---". Clicking one starts nothing, but it still moves the
        // highlight, as the background checks below show.
        Ui.row(a, "2  ---").performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A click or long press that does nothing still highlights the row the keys act on.
        assertNotNull(Ui.row(a, "2  ---").getBackground());
        Ui.row(a, "1  ---").performLongClick();
        assertNotNull(Ui.row(a, "1  ---").getBackground());
        Ui.row(a, "3  Level7").performClick();
        // A filled slot starts the game with EXTRA_START set to the slot number and return_to
        // "slot:3", which the game hands back on exit.
        Intent started = Ui.game(a, "negatron", "slot:3");
        assertEquals("3", started.getStringExtra(NegatronActivity.EXTRA_START));
    }

    @Test
    public void fromGameReopensThePageOfItsRow() throws Exception {
        Ui.save(LauncherPages.fileName(3), Ui.tsk("Level7.gam", 99));
        Intent back = new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class)
                .putExtra("from_game", true).putExtra("return_to", "slot:3");
        SetupActivity a = launcher(back);
        // return_to "slot:3" reopens the Load game page with slot 3 selected, so A starts that
        // same slot again.
        assertTrue(Ui.shown(a).startsWith("Load game\n"));
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("3",
                Ui.game(a, "negatron", "slot:3").getStringExtra(NegatronActivity.EXTRA_START));

        // With from_game but no return_to, the launcher falls back to the main menu.
        back.removeExtra("return_to");
        a = launcher(back);
        assertTrue(Ui.shown(a).startsWith("Main menu\n"));
    }

    @Test
    public void diagnosticsOpensTheViewerAndQuitLeaves() {
        SetupActivity a = launcher();
        Ui.row(a, "Diagnostics").performClick();
        AlertDialog viewer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Diagnostics", shadowOf(viewer).getTitle());
        // The viewer's content is a ScrollView around a TextView. No second display was added, so
        // no bottom display is selected.
        assertTrue(((TextView) ((ScrollView) shadowOf(viewer).getView()).getChildAt(0)).getText()
                .toString().contains("Selected bottom display: none"));
        Ui.row(a, "Quit").performClick();
        assertTrue(a.isFinishing());
    }
}
