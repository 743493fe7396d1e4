/*
 * Shows one TextView naming the native thread's state where SDL2 builds its drawing surface; no
 * native thread is started.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for SDL2's Java layer, with only the members NegatronActivity uses. It loads the
 * libraries that getLibraries() names and shows one plain full-screen view that tells the state
 * of the native thread. It runs no game: keys go on to the Activity's own handling, so a Back
 * that reaches it ends the activity, as the game's own quit would.
 */
public class SDLActivity extends Activity {
    private TextView mView;

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
        mView = new TextView(this);
        setContentView(mView);
        resumeNativeThread();
    }

    /** Records that the native thread is paused. */
    public void pauseNativeThread() {
        mView.setText("SDL stand-in: native thread paused");
    }

    /** Records that the native thread runs. */
    public void resumeNativeThread() {
        mView.setText("SDL stand-in: native thread running");
    }
}
