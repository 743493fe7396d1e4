/*
 * Assembles a plain-text report from build details, stored rendering settings, the display list
 * and BottomScreen's pick, attached game controllers, and the tails of files in the app's external
 * files directory. show() puts the report without logs in a selectable, scrolling dialog and
 * rebuilds it every two seconds while the dialog is open; share() builds the version with the
 * engine and display logs and hands it to a send chooser.
 */
package com.fensaza.negatron;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.InputDevice;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Builds the diagnostic report shown in the viewer dialog and shared as text.
 */
final class Diagnostics {
    static final String FILE = "diagnostics.txt";

    private Diagnostics() {
    }

    static String tail(File file, int maxBytes) {
        if (file == null) {
            return "Unavailable\n";
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            // Reads only the last maxBytes: for a 40000-byte file and 16384, it seeks to 23616 and
            // reads 16384 bytes; a shorter file is read whole.
            long start = Math.max(0, length - maxBytes);
            in.seek(start);
            byte[] bytes = new byte[(int) Math.min(length, maxBytes)];
            in.readFully(bytes);
            return new String(bytes, "UTF-8") + "\n";
        } catch (IOException | SecurityException e) {
            // A missing file surfaces here as FileNotFoundException, an IOException, so any absent
            // file gets this message.
            return "No sample yet. Run the game first.\n";
        }
    }

    static String report(Activity activity, boolean includeLogs) {
        StringBuilder out = new StringBuilder();
        out.append("Neutron diagnostics\n");
        try {
            String version = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
            out.append("App: ").append(version).append('\n');
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        out.append("Device: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append("\n")
                .append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");

        SharedPreferences prefs = activity.getSharedPreferences(
                "negatron", Context.MODE_PRIVATE);
        // With nothing stored, this reports HD as ON and passes quality 1 to HdQuality.name.
        out.append("HD rendering: ").append(prefs.getBoolean("hd_enabled", true) ? "ON" : "OFF")
                .append(" / ").append(HdQuality.name(prefs.getInt("hd_quality", 1)))
                .append(" (next game launch)\n");

        Display activityDisplay = activity.getWindowManager().getDefaultDisplay();
        out.append("Activity display: ")
                .append(activityDisplay != null ? activityDisplay.getDisplayId() : -1).append('\n');
        DisplayManager displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (displays != null) {
            // Every display the manager reports is listed, including the default one and any
            // BottomScreen would reject.
            for (Display display : displays.getDisplays()) {
                Point size = new Point();
                display.getRealSize(size);
                out.append("Display ").append(display.getDisplayId()).append(": ")
                        .append(display.getName()).append(' ')
                        .append(size.x).append('x').append(size.y)
                        .append(" state ").append(display.getState()).append('\n');
            }
        }
        // Untagged, so nothing is logged, but BottomScreen.find may still store the chosen
        // display's key.
        Display bottom = BottomScreen.find(activity, displays);
        out.append("Selected bottom display: ")
                .append(bottom != null ? bottom.getDisplayId() : "none").append('\n');

        int controllers = 0;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null) {
                continue;
            }
            int sources = device.getSources();
            // Each mask is compared with the whole source constant, so a device must carry every
            // bit of SOURCE_GAMEPAD or SOURCE_JOYSTICK, not just a shared class bit.
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                controllers++;
                out.append("Android controller: ").append(device.getName()).append('\n');
            }
        }
        if (controllers == 0) {
            out.append("Android controllers: none detected\n");
        }

        File dir = activity.getExternalFilesDir(null);
        // With no external files directory, the sample and log sections are left out entirely.
        if (dir != null) {
            File sample = new File(dir, FILE);
            out.append("\nLAST RENDER SAMPLE");
            // The timestamp is added only when the sample file exists.
            if (sample.isFile()) {
                out.append(" \u2014 ").append(new Date(sample.lastModified()));
            }
            out.append("\n(Refreshes during rendering; FPS includes menus/cut scenes.)\n")
                    .append(tail(sample, 16 * 1024));
            // The log tails are added only for share(); the live dialog omits them.
            if (includeLogs) {
                File omt = new File(dir, "omt-log.txt");
                out.append("\nENGINE LOG\n").append(tail(omt, 120 * 1024));
                File displayLog = new File(dir, BottomScreen.LOG_FILE);
                out.append("\nDISPLAY LOG\n").append(tail(displayLog, 8 * 1024));
            }
        }
        return out.toString();
    }

    static void share(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "Neutron diagnostics");
        send.putExtra(Intent.EXTRA_TEXT, report(activity, true));
        activity.startActivity(Intent.createChooser(send, "Share diagnostics"));
    }

    static void show(Activity activity) {
        TextView text = new TextView(activity);
        text.setTextSize(14);
        text.setTextIsSelectable(true);
        int padding = 24;
        text.setPadding(padding, 16, padding, 16);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Diagnostics")
                .setView(scroll)
                .setPositiveButton("Close", null)
                .setNeutralButton("Share report",
                        (ignored, button) -> share(activity))
                .create();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // Stops the loop once the dialog is gone or the activity is finishing; the dismiss
                // listener also removes any queued run.
                if (!dialog.isShowing() || activity.isFinishing()) {
                    return;
                }
                text.setText(report(activity, false));
                handler.postDelayed(this, 2_000);
            }
        };
        dialog.setOnDismissListener(ignored -> handler.removeCallbacks(refresh));
        dialog.show();
        // Runs after show() so isShowing() is already true; run before it, the first pass would
        // return and no refresh would ever be scheduled.
        refresh.run();
    }
}
