/*
 * Robolectric tests for the launcher's asset viewer and test pages. Each test starts
 * SetupActivity, either plainly or as if back from the game with a return_to row, moves through
 * pages, and checks the title and rows shown and the extras of the game that starts. Before each
 * test, three .gam files in mixed case, a text file and a levels.txt line giving level1.gam the
 * name Docks are set up.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    /**
     * from_game and return_to are set together, because onCreate needs both to reopen a page.
     * setup() runs the activity through create, start and resume.
     */
    private static SetupActivity launcher(String returnTo) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class);
        if (returnTo != null) start.putExtra("from_game", true).putExtra("return_to", returnTo);
        return Robolectric.buildActivity(SetupActivity.class, start).setup().get();
    }

    @Before
    public void levels() throws Exception {
        // notes.txt must stay off the level list, and the mixed-case endings check that .gam is
        // matched ignoring case.
        for (String name : new String[] {"Level5.gam", "level1.GAM", "Boss.gam", "notes.txt"}) {
            assertTrue(new File(Ui.files(), name).createNewFile());
        }
        // The explore page is expected to show level1.GAM under this name.
        Ui.save("levels.txt", "level1.gam\tDocks\n".getBytes());
    }

    @Test
    public void exploresALevelAndComesBackToIt() {
        SetupActivity a = launcher(null);
        Ui.row(a, "Asset viewer").performClick();
        Ui.row(a, "Explore a level").performClick();
        // Level files sort ignoring case (Boss.gam, level1.GAM, Level5.gam), and level1 appears
        // under its levels.txt name, Docks.
        assertTrue(Ui.shown(a).startsWith("Explore a level\nBoss\n\nDocks\n\nLevel5\n\nBack\n"));
        // Level5 is selected first.
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        Intent started = Ui.game(a, "negatron", "explore:Level5.gam");
        assertEquals("Level5.gam", started.getStringExtra(NegatronActivity.EXTRA_ASSET_VIEW));

        // Coming back with that row reopens the explore page with it selected, so A starts the
        // same level with its file name's case kept.
        a = launcher("explore:level1.GAM");
        assertTrue(Ui.shown(a).startsWith("Explore a level\n"));
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_A);
        started = Ui.game(a, "negatron", "explore:level1.GAM");
        assertEquals("level1.GAM", started.getStringExtra(NegatronActivity.EXTRA_ASSET_VIEW));
    }

    @Test
    public void modelViewerReturnsToTheAssetViewer() {
        SetupActivity a = launcher(null);
        Ui.row(a, "Asset viewer").performClick();
        Ui.row(a, "Model viewer").performClick();
        assertEquals("models",
                Ui.game(a, "negatron", "models").getStringExtra(NegatronActivity.EXTRA_ASSET_VIEW));
        // The models row sits on the page titled Asset viewer, so that page reopens, and ENTER
        // starts the viewer again just as A would.
        a = launcher("models");
        assertTrue(Ui.shown(a).startsWith("Asset viewer\n"));
        Ui.press(a, KeyEvent.KEYCODE_ENTER);
        Ui.game(a, "negatron", "models");
    }

    @Test
    public void testPagesJumpToALevelAndOpenTheLevelViewer() {
        SetupActivity a = launcher(null);
        Ui.row(a, "Test").performClick();
        Ui.row(a, "Jump to a level").performClick();
        Ui.row(a, "Boss.gam").performClick();
        assertEquals("Boss.gam", Ui.game(a, "negatron", "level:Boss.gam")
                .getStringExtra(NegatronActivity.EXTRA_TEST_PLAY));
        a = launcher("level:Boss.gam");
        assertTrue(Ui.shown(a).startsWith("Jump to a level\n"));

        // B leads from the levels page back to its parent, Test.
        Ui.press(a, KeyEvent.KEYCODE_BUTTON_B);
        Ui.row(a, "Level viewer (OMT)").performClick();
        Intent started = Ui.game(a, null, "viewer");
        // The viewer row sets neither the asset-view extra nor the test-play extra.
        assertNull(started.getStringExtra(NegatronActivity.EXTRA_ASSET_VIEW));
        assertFalse(started.hasExtra(NegatronActivity.EXTRA_TEST_PLAY));
        // "viewer" is a row of the test page, so that page reopens.
        a = launcher("viewer");
        assertTrue(Ui.shown(a).startsWith("Test\n"));
    }

    @Test
    public void sharesTheLogAsText() throws Exception {
        SetupActivity a = launcher(null);
        Ui.row(a, "Test").performClick();
        // Runs once before any log file exists and once after writing one. The shared text is
        // expected to be a fixed notice the first time, then the log plus a newline.
        for (String log : new String[] {null, "engine started\n"}) {
            if (log != null) Files.write(new File(Ui.files(), "omt-log.txt").toPath(), log.getBytes());
            Ui.row(a, "Share log").performClick();
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(log != null ? log + "\n" : "No sample yet. Run the game first.\n",
                    send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
