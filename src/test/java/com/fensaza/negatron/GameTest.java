package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.system.Os;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private static ActivityController<NegatronActivity> game(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NegatronActivity.class);
        for (int n = 0; n < extras.length; n += 2) intent.putExtra(extras[n], extras[n + 1]);
        return Robolectric.buildActivity(NegatronActivity.class, intent).setup();
    }

    @Test
    public void startsOnTheStandIns() throws Exception {
        NegatronActivity a = game(NegatronActivity.EXTRA_LIB, "negatron",
                NegatronActivity.EXTRA_START, "continue").get();
        assertEquals("continue", Os.getenv("NEG_START"));
        assertEquals("1.0", Os.getenv("NEG_APP_VERSION"));
        assertTrue(Ui.shown(a).contains("native thread running"));
        // The engine library is loaded: its bridge answers.
        assertEquals(5, new JSONObject(Companion.snapshot()).getInt("mode"));
    }
}
