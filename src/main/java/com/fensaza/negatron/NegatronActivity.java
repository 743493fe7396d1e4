/*
 * Runs the SDL game activity and configures the native engine through environment variables that
 * are set in onCreate before the SDL base class starts it, chosen from intent extras and the
 * "negatron" shared preferences. While the activity is resumed, a display listener on the
 * main-thread handler watches the default display; when it turns off, the companion panel and the
 * native thread are paused, and both resume when it turns back on. When the negatron library runs,
 * a CompanionPanel exists and Back presses are intercepted: a double or long press opens a
 * settings dialog, and a single press reaches the game late. On final teardown the activity
 * returns to SetupActivity and ends its process.
 */
package com.fensaza.negatron;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;

import org.libsdl.app.SDLActivity;

/**
 * The game window. Keeps the screen awake, pauses the game while the
 * top screen is off, and hosts the bottom-screen panel menu.
 */
public class NegatronActivity extends SDLActivity {
    /** Start point handed to the engine as NEG_START. */
    static final String EXTRA_START = "start";
    /** Asset view handed to the engine as NEG_ASSET_VIEW. */
    static final String EXTRA_ASSET_VIEW = "asset_view";
    /** Test play value handed to the engine as NEG_TEST_PLAY. */
    static final String EXTRA_TEST_PLAY = "test_play";
    /** Which native library to run under this activity ("negatron" or the default "main"). */
    static final String EXTRA_LIB = "lib";

    /** The second-screen panel. */
    private CompanionPanel mPanel;

    /**
     * Returns the native libraries to load, SDL2 then the game library; only the exact extra
     * "negatron" selects it, and a missing intent or extra falls back to "main".
     */
    @Override
    protected String[] getLibraries() {
        String lib = getIntent() != null ? getIntent().getStringExtra(EXTRA_LIB) : null;
        return new String[]{"SDL2", "negatron".equals(lib) ? "negatron" : "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Env vars read by the engine's platform layer. Each one is set or
        // unset every time so values from a previous launch don't leak in.
        String testPlay = getIntent() != null ? getIntent().getStringExtra(EXTRA_TEST_PLAY) : null;
        // One ErrnoException anywhere in this block skips every remaining setenv, and the activity
        // still starts with whatever was already set.
        try {
            if (testPlay != null) {
                Os.setenv("NEG_TEST_PLAY", testPlay, true);
            } else {
                Os.unsetenv("NEG_TEST_PLAY");
            }
            String start = getIntent() != null ? getIntent().getStringExtra(EXTRA_START) : null;
            if (start != null) {
                Os.setenv("NEG_START", start, true);
            } else {
                Os.unsetenv("NEG_START");
            }
            String view = getIntent() != null ? getIntent().getStringExtra(EXTRA_ASSET_VIEW) : null;
            if (view != null) {
                Os.setenv("NEG_ASSET_VIEW", view, true);
            } else {
                Os.unsetenv("NEG_ASSET_VIEW");
            }
            // The launcher-art path is exported only when external storage is available; otherwise
            // it is neither set nor unset.
            if (getExternalFilesDir(null) != null) {
                Os.setenv("NEG_LAUNCHER_ART",
                    new File(getExternalFilesDir(null), "launcher").getPath(), true);
            }
            Os.setenv("NEG_WIDESCREEN",
                getSharedPreferences("negatron", MODE_PRIVATE)
                    .getBoolean("widescreen", true) ? "1" : "0", true);
            Os.setenv("NEG_UI",
                getSharedPreferences("negatron", MODE_PRIVATE)
                    .getBoolean("bills_ui", true) ? "bills" : "vanilla", true);
            Os.setenv("NEG_UI_ENERGY",
                getSharedPreferences("negatron", MODE_PRIVATE)
                    .getString("energy_meter", "a"), true);
            Os.setenv("NEG_UI_HOLO",
                getSharedPreferences("negatron", MODE_PRIVATE)
                    .getString("gadget_hologram", "a"), true);
            // HD texture pipeline: master switch + budgets per quality.
            SharedPreferences prefs =
                getSharedPreferences("negatron", MODE_PRIVATE);
            // The stored quality (default 1) is normalized by HdQuality.valid before it picks the
            // three HD budgets exported below.
            int q = HdQuality.valid(prefs.getInt("hd_quality", 1));
            ControlProfile control = new ControlProfile(
                prefs.getString("control_map", null),
                prefs.getInt("move_dead", 0),
                prefs.getInt("camera_dead", 20),
                prefs.getInt("camera_speed", 100),
                prefs.getBoolean("invert_y", false));
            // Controls are customized only for real gameplay: the negatron library with no asset
            // view; any other launch exports a default ControlProfile, ignoring the saved mapping.
            boolean gameplay = "negatron".equals(getIntent().getStringExtra(EXTRA_LIB)) &&
                getIntent().getStringExtra(EXTRA_ASSET_VIEW) == null;
            if (!gameplay) control = new ControlProfile();
            Os.setenv("NEG_CONTROL_MAP", control.csv(), true);
            Os.setenv("NEG_MOVE_DEADZONE", String.valueOf(control.movement), true);
            Os.setenv("NEG_CAMERA_DEADZONE", String.valueOf(control.camera), true);
            Os.setenv("NEG_CAMERA_SPEED", String.valueOf(control.speed), true);
            Os.setenv("NEG_CAMERA_INVERT_Y", control.invert ? "1" : "0", true);
            Os.setenv("NEG_HD_ENABLED",
                prefs.getBoolean("hd_enabled", true) ? "1" : "0", true);
            Os.setenv("NEG_HD_BUDGET_MB", String.valueOf(HdQuality.textureMb(q)), true);
            Os.setenv("NEG_HD_DECODE_MB", String.valueOf(HdQuality.decodeMb(q)), true);
            Os.setenv("NEG_HD_MAX_SCALE", String.valueOf(HdQuality.scale(q)), true);
            if (getExternalFilesDir(null) != null) {
                Os.setenv("NEG_DIAGNOSTICS",
                    new File(getExternalFilesDir(null), "diagnostics.txt").getPath(), true);
            }
            // A missing package entry unsets the version, so an old value can't survive from an
            // earlier launch.
            try {
                Os.setenv("NEG_APP_VERSION",
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName, true);
            } catch (PackageManager.NameNotFoundException ignored) {
                Os.unsetenv("NEG_APP_VERSION");
            }
        } catch (ErrnoException ignored) {
        }
        // The environment above must be complete before this call, because the SDL base class
        // starts the engine from here.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getExternalFilesDir(null) != null) getExternalFilesDir(null).mkdirs();

        String lib = getIntent() != null ? getIntent().getStringExtra(EXTRA_LIB) : null;
        // mPanel stays null for any other library, which turns off the Back interception and the
        // panel pause/resume calls below.
        if ("negatron".equals(lib)) mPanel = new CompanionPanel(this);
        var disp = getWindowManager().getDefaultDisplay();
        // A missing display is logged as id -1, which never equals DEFAULT_DISPLAY.
        int shown = disp != null ? disp.getDisplayId() : -1;
        BottomScreen.log(this, "game on display " + shown
                + (shown == Display.DEFAULT_DISPLAY ? " (the top screen)" : " - NOT the top screen"));
    }

    /* --- Pause the game while the top screen is off, resume it when
     * the screen comes back on (only while the activity is resumed). */
    private boolean mResumed;
    private boolean mScreenOff;
    private DisplayManager mDisplays;
    private final Handler mUi = new Handler(Looper.getMainLooper());

    /**
     * A screen counts as off for any known state other than ON, for example DOZE; an unknown state
     * or an unavailable display counts as on.
     */
    private void screenChanged() {
        var display = mDisplays != null ? mDisplays.getDisplay(Display.DEFAULT_DISPLAY) : null;
        boolean off = display != null
                && display.getState() != Display.STATE_ON
                && display.getState() != Display.STATE_UNKNOWN;
        // Only transitions act; mScreenOff is updated even while paused so that onResume sees the
        // current state.
        if (off == mScreenOff) return;
        mScreenOff = off;
        if (!mResumed) return;
        if (off) suspendGame();
        else resumeGame();
    }

    /**
     * The panel is paused before the native thread, and resumeGame reverses that order.
     */
    private void suspendGame() {
        if (mPanel != null) mPanel.pause();
        pauseNativeThread();
    }

    private void resumeGame() {
        resumeNativeThread();
        if (mPanel != null) mPanel.resume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // The listener is registered once per activity instance and removed in onDestroy;
        // callbacks arrive on the main looper through mUi.
        if (mDisplays == null) {
            mDisplays = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            if (mDisplays != null) {
                mDisplays.registerDisplayListener(mScreenWatch, mUi);
            }
        }
        // Reads the current state first, so a screen that went off while paused keeps the game
        // suspended.
        screenChanged();
        if (!mScreenOff) resumeGame();
    }

    @Override
    protected void onPause() {
        // Cleared before suspending so a display change arriving after the pause cannot resume the
        // game.
        mResumed = false;
        suspendGame();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mDisplays != null) mDisplays.unregisterDisplayListener(mScreenWatch);
        mDisplays = null;
        // On final teardown, go back to the setup screen and end the process.
        boolean finish = isFinishing() && !isChangingConfigurations();
        super.onDestroy();
        if (finish) {
            // SetupActivity gets from_game and any return_to extra forwarded from this launch, is
            // started with SetupActivity.onTopScreen() options, and then the process is killed.
            Intent end = new Intent(this, SetupActivity.class);
            end.putExtra("from_game", true);
            if (getIntent() != null && getIntent().getStringExtra("return_to") != null) {
                end.putExtra("return_to", getIntent().getStringExtra("return_to"));
            }
            startActivity(end, SetupActivity.onTopScreen());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Reacts only to changes of the default display; added or removed displays are ignored.
     */
    private final DisplayManager.DisplayListener mScreenWatch =
            new DisplayManager.DisplayListener() {
        @Override public void onDisplayChanged(int id) {
            if (id == Display.DEFAULT_DISPLAY) screenChanged();
        }
        @Override public void onDisplayAdded(int id) {}
        @Override public void onDisplayRemoved(int id) {}
    };

    /* --- Bottom-screen panel menu.
     *
     * While the panel exists, Back is held back briefly: a double press
     * or a long press opens the panel menu, and a single press is
     * delivered to the game after a short delay. */
    private KeyEvent mBackDown;
    private boolean mBackLong, mSwallowBackUp;
    private boolean mBackPending;
    private KeyEvent mBackUp;
    /**
     * Fires 600 ms after a Back down unless the up arrives first; mBackLong then makes the
     * matching up be discarded.
     */
    private final Runnable mBackLongPress = () -> {
        mBackLong = true;
        showPortMenu();
    };
    /**
     * Replays the held press and release through the base dispatcher after the 350 ms double-press
     * window closes.
     */
    private final Runnable mDeliverBack = () -> {
        mBackPending = false;
        if (mBackDown != null) superDispatchKeyEvent(mBackDown);
        if (mBackUp != null) superDispatchKeyEvent(mBackUp);
        mBackDown = mBackUp = null;
    };

    /**
     * Lets the lambdas reach the base-class dispatcher without passing through the Back
     * interception again.
     */
    private boolean superDispatchKeyEvent(KeyEvent e) {
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Example: down at 0 ms and up at 200 ms post mDeliverBack, so the game gets both events
        // at about 550 ms; a second down before then opens the menu instead, and holding to 600 ms
        // opens it too.
        if (mPanel != null && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                // Auto-repeat downs are consumed so a held key doesn't start a second press.
                if (e.getRepeatCount() > 0) return true;
                if (mBackPending) {
                    // A double press opens the menu instead of going back.
                    mUi.removeCallbacks(mDeliverBack);
                    mBackPending = false;
                    mBackDown = mBackUp = null;
                    // The release of this second press must not start another delivery cycle, so
                    // it is dropped.
                    mSwallowBackUp = true;
                    showPortMenu();
                    return true;
                }
                mBackDown = e;
                mBackLong = false;
                mSwallowBackUp = false;
                mUi.postDelayed(mBackLongPress, 600);
                return true;
            }
            if (e.getAction() == KeyEvent.ACTION_UP) {
                mUi.removeCallbacks(mBackLongPress);
                if (mSwallowBackUp) {
                    mSwallowBackUp = false;
                    return true;
                }
                if (mBackLong) {
                    mBackLong = false;
                    mBackDown = null;
                    return true;
                }
                mBackUp = e;
                mBackPending = true;
                // Give a possible second click time to arrive, then
                // deliver the original press/release pair.
                mUi.postDelayed(mDeliverBack, 350);
                return true;
            }
            // Other Back actions are consumed while the panel exists.
            return true;
        } else {
            return super.dispatchKeyEvent(e);
        }
    }

    private void showPortMenu() {
        if (mPanel == null || isFinishing()) return;
        boolean on = mPanel.isEnabled();
        boolean far = mPanel.isZoomFar();
        SharedPreferences prefs =
            getSharedPreferences("negatron", MODE_PRIVATE);
        String panel = "Bottom screen panel: " + (on ? "ON" : "OFF")
                + (mPanel.hasSecondDisplay() ? "" : " (no second screen found)");
        String zoom = "Panel map zoom: " + (far ? "FAR" : "NEAR");
        boolean bills = prefs.getBoolean("bills_ui", true);
        String ui = "In-game UI: " + (bills ? "BILL'S UI" : "VANILLA");
        final String energy = prefs.getString("energy_meter", "a");
        final String hologram = prefs.getString("gadget_hologram", "a");
        // The energy and hologram entries appear only in BILL'S UI mode, so the list has 7 items
        // there and 5 in vanilla mode.
        final String[] items = bills
                ? new String[]{
                        panel,
                        zoom,
                        ui,
                        "Energy meter: " + LauncherPages.energyName(energy),
                        "Gadget hologram: " + LauncherPages.holoName(hologram),
                        "Diagnostics",
                        "Close",
                }
                : new String[]{panel, zoom, ui, "Diagnostics", "Close"};
        new AlertDialog.Builder(this)
                .setTitle("Negatron")
                .setItems(items, (d, which) -> {
                    // Diagnostics is always second to last (index 5 or 3), and it is checked first
                    // because index 3 is Diagnostics in vanilla mode; the bills guards keep
                    // indexes 3 and 4 from being read as the meter entries there, and the last
                    // item, Close, does nothing.
                    if (which == items.length - 2) {
                        Diagnostics.show(NegatronActivity.this);
                    } else if (which == 0) {
                        // on, far and bills were captured when the dialog opened, so each choice
                        // flips the value shown in the menu.
                        mPanel.setEnabled(!on);
                    } else if (which == 1) {
                        mPanel.setZoomFar(!far);
                    } else if (which == 2) {
                        prefs.edit().putBoolean("bills_ui", !bills).apply();
                        Companion.setBillsUi(!bills);
                    } else if (which == 3 && bills) {
                        String next = LauncherPages.energyStep(energy, 1);
                        prefs.edit().putString("energy_meter", next).apply();
                        // The engine takes the meter as a 1-based number from the first letter, so
                        // "a" becomes 1 and "b" becomes 2.
                        Companion.setEnergyMeter(next.charAt(0) - 'a' + 1);
                    } else if (which == 4 && bills) {
                        String next = LauncherPages.holoStep(hologram, 1);
                        prefs.edit().putString("gadget_hologram", next).apply();
                        Companion.setGadgetHologram(LauncherPages.holoNumber(next));
                    }
                })
                .show();
    }
}
