package com.fensaza.negatron;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Recognises the physical bottom screen.
 *
 * The bottom screen is identified by what each display reports about itself
 * rather than by list order:
 *
 *   1. Display type — internal panels are preferred; wifi, overlay and
 *      virtual displays are rejected.
 *   2. Display name/flags — private displays and names that suggest casting,
 *      mirroring or a plugged-in monitor are rejected.
 *   3. Physical size — an exact 1080x1240 panel is accepted.
 *   4. A remembered choice, keyed by display name + size.
 *
 * Diagnostics: every candidate display and the chosen screen are appended to
 * display-log.txt in the app's external files directory.
 */
final class BottomScreen {
    /**
     * Log tag shared with the display log's system-log copy.
     */
    private static final String TAG = "Negatron";

    /** SharedPreferences file holding the remembered built-in secondary screen. */
    private static final String PREFS = "negatron_displays";
    private static final String KEY_BUILTIN = "builtin_secondary";

    // Display type codes, as returned by typeOf().
    static final int TYPE_UNKNOWN = 0;
    static final int TYPE_INTERNAL = 1;
    static final int TYPE_EXTERNAL = 2;
    static final int TYPE_WIFI = 3;
    static final int TYPE_OVERLAY = 4;
    static final int TYPE_VIRTUAL = 5;

    /** File name under getExternalFilesDir(null). */
    static final String LOG_FILE = "display-log.txt";

    private static String sLastLog;

    private BottomScreen() {
    }

    /** {@link #find(Context, DisplayManager, String)} without logging. */
    static Display find(Context context, DisplayManager displays) {
        return find(context, displays, null);
    }

    /**
     * Returns the bottom screen, or null when single-screen.
     *
     * @param tag when non-null, the display list and decision are logged
     *            (deduplicated, so polling callers do not spam the file).
     */
    static Display find(Context context, DisplayManager displays, String tag) {
        if (displays == null) {
            return null;
        }
        Display[] candidates;
        try {
            candidates = displays.getDisplays();
        } catch (RuntimeException e) {
            return null;
        }
        if (candidates == null) {
            return null;
        }

        // With a null context nothing is read or remembered, so only type, size or a sole unknown
        // display can decide.
        SharedPreferences prefs = context != null
                ? context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS) : null;
        String remembered = prefs != null ? prefs.getString(KEY_BUILTIN, null) : null;

        Display byType = null;
        Display byKey = null;
        Display stranger = null;
        int strangerCount = 0;
        StringBuilder lines = new StringBuilder();

        // Null entries are skipped. Every other display is described in the log line, including
        // rejected ones, before eligibility is applied.
        for (Display display : candidates) {
            if (display == null) {
                continue;
            }
            int type = typeOf(display);
            String key = keyOf(display);
            boolean eligible = usable(display, type);
            if (lines.length() > 0) {
                lines.append("; ");
            }
            lines.append(describe(display, type)).append(eligible ? "" : " [skip]");
            if (!eligible) {
                continue;
            }
            // Displays that are neither internal nor exactly 1080x1240 are held back. They can
            // only win through the remembered key or as the single unidentified candidate.
            if (type != TYPE_INTERNAL && !thorBottomSize(display)) {
                if (remembered != null && remembered.equals(key)) {
                    if (byKey == null) {
                        byKey = display;
                    }
                    // A remembered match is kept aside and not counted as a stranger, so it never
                    // blocks the sole-stranger rule.
                    continue;
                }
                strangerCount++;
                if (stranger == null) {
                    stranger = display;
                }
                continue;
            }
            if (byType == null) {
                byType = display;
            }
        }

        // Precedence: the first internal or size-matched display, then the remembered one, then a
        // lone stranger.
        Display bottom = byType != null ? byType : byKey;
        if (bottom == null && remembered == null && strangerCount == 1) {
            // An unidentified display is only taken when it is the sole
            // candidate and nothing has been remembered yet.
            bottom = stranger;
        }
        if (bottom != null && prefs != null) {
            // Remember the chosen display's identity.
            String key = keyOf(bottom);
            // Writing only when the key changes avoids a preference write on every poll.
            if (!key.equals(remembered)) {
                prefs.edit().putString(KEY_BUILTIN, key).apply();
            }
        }

        if (tag != null) {
            log(context, "displays (" + tag + "): " + lines + " -> "
                    + (bottom != null ? "bottom screen = display " + bottom.getDisplayId()
                            : "no bottom screen")
                    + (remembered != null ? " (remembered " + remembered + ")" : ""));
        }
        return bottom;
    }

    /**
     * Rejections run before acceptances, so a private or cast-named display is refused even at
     * 1080x1240. The default display is never a candidate.
     */
    private static boolean usable(Display display, int type) {
        if (display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            return false;
        }
        if (!display.isValid()) {
            return false;
        }
        if ((display.getFlags() & Display.FLAG_PRIVATE) != 0) {
            // Private displays belong to other apps, not a panel.
            return false;
        }
        if (type == TYPE_WIFI || type == TYPE_OVERLAY || type == TYPE_VIRTUAL) {
            return false;
        }
        // Locale.ROOT keeps the substring checks independent of the device language. A null name
        // becomes "" and passes the name checks.
        String name = display.getName() != null
                ? display.getName().toLowerCase(Locale.ROOT) : "";
        for (String rejected : new String[] { "wifi", "wi-fi", "wireless", "miracast",
                "cast", "chromecast", "mirror", "overlay", "virtual", "screen record",
                "projection", "remote" }) {
            if (name.contains(rejected)) {
                return false;
            }
        }
        if (type == TYPE_INTERNAL) {
            return true;
        }
        if (thorBottomSize(display)) {
            // An exact 1080x1240 panel is accepted whatever its reported type.
            return true;
        }
        // Only external displays stop here. Unknown or other type codes continue to the
        // monitor-name check.
        if (type == TYPE_EXTERNAL) {
            return false;
        }
        // Reject names that suggest a plugged-in monitor.
        for (String rejected : new String[] { "hdmi", "displayport", "usb", "external",
                "monitor", "tv" }) {
            if (name.contains(rejected)) {
                return false;
            }
        }
        return true;
    }

    private static boolean thorBottomSize(Display display) {
        Point size = new Point();
        try {
            display.getRealSize(size);
        } catch (RuntimeException e) {
            return false;
        }
        // Orientation does not matter: 1240x1080 and 1080x1240 both match.
        int min = Math.min(size.x, size.y);
        int max = Math.max(size.x, size.y);
        return min == 1080 && max == 1240;
    }

    /** Display.getType() where available, parsed from the display's toString() otherwise. */
    static int typeOf(Display display) {
        try {
            // Looked up reflectively. Any failure, or a non-Integer result, falls through to
            // parsing toString(). The returned int is compared directly with the TYPE_* constants.
            Method getType = Display.class.getMethod("getType");
            Object value = getType.invoke(display);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        } catch (Throwable ignored) {
            // Fall back to the string form below.
        }
        // Read only the value following ", type " in the display dump.
        String dump;
        try {
            dump = String.valueOf(display);
        } catch (RuntimeException e) {
            return TYPE_UNKNOWN;
        }
        int marker = dump.indexOf(", type ");
        if (marker < 0) {
            return TYPE_UNKNOWN;
        }
        // 7 is the length of ", type ", so value begins at the type word, e.g. "INTERNAL, ...".
        String value = dump.substring(marker + 7);
        if (value.startsWith("INTERNAL") || value.startsWith("BUILT_IN")) {
            return TYPE_INTERNAL;
        }
        if (value.startsWith("EXTERNAL") || value.startsWith("HDMI")) {
            return TYPE_EXTERNAL;
        }
        if (value.startsWith("WIFI")) {
            return TYPE_WIFI;
        }
        if (value.startsWith("OVERLAY")) {
            return TYPE_OVERLAY;
        }
        if (value.startsWith("VIRTUAL")) {
            return TYPE_VIRTUAL;
        }
        return TYPE_UNKNOWN;
    }

    /** Stable identity of a display, used to remember the bottom screen. */
    static String keyOf(Display display) {
        // If getRealSize throws, the size stays 0x0 and the key still forms. A display named
        // "panel" at 1240x1080 gives "panel|1080x1240", and a null name gives "null|...".
        Point size = new Point();
        try {
            display.getRealSize(size);
        } catch (RuntimeException ignored) {
        }
        return display.getName() + "|"
                + Math.min(size.x, size.y) + "x" + Math.max(size.x, size.y);
    }

    private static String describe(Display display, int type) {
        Point size = new Point();
        try {
            display.getRealSize(size);
        } catch (RuntimeException ignored) {
            // Name and ids are still valuable if a platform throws here.
        }
        // Indexed by the TYPE_* codes 0..5; any other code prints as "type" plus the number.
        String[] names = { "unknown", "internal", "external", "wifi", "overlay", "virtual" };
        int flags = display.getFlags();
        return display.getDisplayId() + " \"" + display.getName() + "\" "
                + size.x + "x" + size.y
                + " " + (type >= 0 && type < names.length ? names[type] : "type" + type)
                + ((flags & Display.FLAG_PRESENTATION) != 0 ? " presentation" : "")
                + ((flags & Display.FLAG_PRIVATE) != 0 ? " private" : "")
                + ((flags & Display.FLAG_SECURE) != 0 ? " secure" : "")
                + (display.isValid() ? "" : " invalid");
    }

    /**
     * Appends one timestamped line to the display log plus the system log.
     * Consecutive duplicate lines are suppressed so per-poll calls are cheap.
     */
    static void log(Context context, String message) {
        // Only consecutive repeats are dropped. The tag is part of the message, so a new tag logs
        // again. message must be non-null.
        if (message.equals(sLastLog)) {
            return;
        }
        sLastLog = message;
        Log.i(TAG, message);
        if (context == null) {
            return;
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        File file = new File(dir, LOG_FILE);
        // Start fresh if it has grown large; it is a rolling diagnostic.
        boolean append = file.length() < 32768;
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write((stamp.format(new Date()) + " " + message + "\n").getBytes("UTF-8"));
        } catch (IOException ignored) {
            // Diagnostics must never affect display handling.
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
