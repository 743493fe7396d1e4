/*
 * Keeps a Presentation on the display chosen by BottomScreen in step with the activity lifecycle,
 * the stored on/off choice and display events, and feeds it from Companion. Every trigger (resume,
 * pause, setEnabled, the display callbacks and a dismissal) ends in update(), which hides a panel
 * whose display is gone, unwanted or different and shows one where needed. show() and hide() pair
 * Companion.setEnabled with starting or stopping mPoll, a main-thread loop that pushes a snapshot
 * into the view every 100 ms.
 */
package com.fensaza.negatron;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows the companion view as a Presentation on the bottom screen and
 * refreshes it from Companion every 100 ms while it is visible.
 */
final class CompanionPanel implements DisplayManager.DisplayListener {
    static final String PREFS = "negatron";
    static final String KEY_ON = "bottom_panel";
    static final String KEY_FAR = "bottom_panel_zoom_far";

    private final DisplayManager mDisplays;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;
    private final SharedPreferences mPrefs;
    /**
     * Reads mPresentation once per run and stops rescheduling when it is null, so clearing that
     * field ends the loop even if a run is already queued; view stays null until the
     * presentation's onCreate has run.
     */
    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            PanelPresentation p = mPresentation;
            if (p == null) {
                return;
            }
            if (p.view != null) {
                p.view.setSnapshot(Companion.snapshot());
                p.view.tick();
            }
            mHandler.postDelayed(this, 100);
        }
    };

    private PanelPresentation mPresentation;
    private boolean mFar;
    /**
     * True only between resume() and pause(); while false, update() treats the bottom screen as
     * absent and so hides any panel.
     */
    private boolean mResumed;

    CompanionPanel(Activity activity) {
        mActivity = activity;
        mDisplays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        mPrefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mFar = mPrefs.getBoolean(KEY_FAR, false);
    }

    boolean isEnabled() {
        return wanted(mPrefs, hasSecondDisplay());
    }

    /** Until the user toggles the panel, it is wanted exactly when a bottom
     * screen is present; after that the stored choice wins. */
    static boolean wanted(SharedPreferences prefs, boolean secondDisplay) {
        // Example: on first run with a bottom screen this is true; once setEnabled(false) has
        // stored KEY_ON, it is false even with the screen attached.
        return prefs.contains(KEY_ON) ? prefs.getBoolean(KEY_ON, false) : secondDisplay;
    }

    boolean isZoomFar() {
        return mFar;
    }

    void setZoomFar(boolean far) {
        mFar = far;
        mPrefs.edit().putBoolean(KEY_FAR, far).apply();
        // A live view gets the change directly, since PanelPresentation reads its zoom flag only
        // when its view is created.
        PanelPresentation p = mPresentation;
        if (p != null && p.view != null) {
            p.view.setZoomFar(far);
        }
    }

    boolean hasSecondDisplay() {
        // Untagged, so nothing is logged, but BottomScreen.find still stores the key of any
        // display it picks.
        return findDisplay(mActivity, mDisplays) != null;
    }

    void setEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_ON, enabled).apply();
        update(null);
    }

    void resume() {
        mResumed = true;
        if (mDisplays != null) {
            mDisplays.registerDisplayListener(this, mHandler);
        }
        update("resume");
    }

    void pause() {
        mResumed = false;
        if (mDisplays != null) {
            mDisplays.unregisterDisplayListener(this);
        }
        // The stored preference is kept; the panel stays hidden until resume.
        update(null);
    }

    /** Bottom-screen identification is centralised in
     * BottomScreen, so the selector and panel cannot diverge. */
    static Display findDisplay(Context context, DisplayManager displays) {
        return BottomScreen.find(context, displays);
    }

    private void update(String tag) {
        // The tag only controls logging inside BottomScreen.find; the null tag from setEnabled,
        // pause and onDisplayChanged logs nothing.
        Display display = mResumed ? BottomScreen.find(mActivity, mDisplays, tag) : null;
        // Passing true means that, until the user has toggled the panel, a found display is always
        // wanted.
        if (display != null && !wanted(mPrefs, true)) {
            display = null;
        }
        // A panel on another display id is hidden first, which clears mPresentation so the next
        // step shows a fresh one on the new display in the same call.
        if (mPresentation != null && (display == null
                || mPresentation.getDisplay().getDisplayId() != display.getDisplayId())) {
            hide();
        }
        if (display != null && mPresentation == null) {
            show(display);
        }
    }

    private void show(Display display) {
        PanelPresentation panel = new PanelPresentation(mActivity, display, mFar);
        panel.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // hide() clears mPresentation before dismissing, so only dismissals it did not
                // start, of the current panel, reset the state here.
                if (mPresentation != panel) {
                    return;
                }
                // The stored preference is left as it is.
                mHandler.removeCallbacks(mPoll);
                Companion.setEnabled(false);
                mPresentation = null;
                // Re-evaluate outside the dismiss callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        update("panel closed");
                    }
                });
            }
        });
        try {
            // If the display has gone, show() throws and this returns with mPresentation still
            // null, Companion left disabled and no poll started.
            panel.show();
        } catch (WindowManager.InvalidDisplayException | IllegalStateException ignored) {
            return;
        }
        mPresentation = panel;
        Companion.setEnabled(true);
        // Removing first keeps a single poll chain if an earlier run is still queued.
        mHandler.removeCallbacks(mPoll);
        mHandler.post(mPoll);
    }

    private void hide() {
        mHandler.removeCallbacks(mPoll);
        Companion.setEnabled(false);
        PanelPresentation panel = mPresentation;
        mPresentation = null;
        try {
            panel.dismiss();
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onDisplayAdded(int id) {
        update("display " + id + " added");
    }

    @Override
    public void onDisplayRemoved(int id) {
        update("display " + id + " removed");
    }

    @Override
    public void onDisplayChanged(int id) {
        update(null);
    }

    static final class PanelPresentation extends Presentation {
        CompanionView view;
        private final boolean mFar;

        PanelPresentation(Context outer, Display display, boolean far) {
            super(outer, display);
            mFar = far;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            // FLAG_NOT_FOCUSABLE leaves key input with the activity's window; FLAG_KEEP_SCREEN_ON
            // keeps the bottom display awake while the panel shows.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            view = new CompanionView(getContext());
            view.setZoomFar(mFar);
            view.setSource(new CompanionView.Source() {
                @Override
                public int[] map() {
                    return Companion.map();
                }

                @Override
                public int[] icon(int index) {
                    return Companion.icon(index);
                }
            });
            setContentView(view);
        }
    }

}
