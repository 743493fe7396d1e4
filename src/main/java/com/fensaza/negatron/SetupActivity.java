/*
 * Runs the launcher's menu. page(id) rebuilds a LauncherModel page from the save folder and shared
 * preferences, show() makes it current, and render() draws its rows, help, detail and picture.
 * Keys and taps reach step(), which changes a stored setting and rebuilds the same page, or
 * activate(), which opens another page, starts NegatronActivity on the top screen or asks the
 * document picker for a file. Picker answers come back through onActivityResult by request code
 * and use what was staged earlier in mExport, mIncoming or mSingle. Back follows parent(), and a
 * return from the game reopens the page that holds the return_to row.
 */
package com.fensaza.negatron;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fensaza.negatron.LauncherModel.Item;
import com.fensaza.negatron.LauncherModel.Page;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The launcher and the program's start: shows the current LauncherPages page
 * and carries out its rows. Up/down move, left/right step a value, A
 * activates, B goes back.
 */
public final class SetupActivity extends Activity {
    private static final int INK = Color.rgb(24, 28, 32);
    private static final int STEEL_HI = Color.rgb(222, 226, 230);
    private static final int STEEL_MID = Color.rgb(176, 182, 189);
    private static final int STEEL_LO = Color.rgb(128, 134, 142);
    private static final int WARN = Color.rgb(150, 20, 10);

    /** The pages a return_to row is looked for in. */
    private static final String[] PAGES = {"main", "new", "load", "assets", "explore", "test",
            "levels"};

    /**
     * Request codes for startActivityForResult. onActivityResult routes each picker's answer by
     * these codes, so they must stay distinct.
     */
    private static final int ASK_EXPORT_SLOT = 1;
    private static final int ASK_EXPORT_ALL = 2;
    private static final int ASK_IMPORT = 3;
    private static final int ASK_BOXART = 4;
    private static final int ASK_BACKGROUND = 5;
    private static final int ASK_HD = 6;

    /** The player's own pictures, copied into the launcher art folder. */
    private static final String BOXART = "chosen_boxart";
    private static final String BACKGROUND = "chosen_background";

    /**
     * The page on screen. It is set by onCreate's first show(), and every key, tap and render
     * reads it.
     */
    private Page mPage;
    /**
     * Save slots from the last build of the main, load or import_to page. picture() and the to:
     * rows index it by slot number, so it must come from the page those rows belong to.
     */
    private LauncherPages.Slot[] mSlots;
    /** The slot file an export asks a place for. */
    private File mExport;
    /** The files an import brings, shown on the import page. */
    private List<LauncherPages.Incoming> mIncoming;
    /** One .tsk being imported, until its slot is chosen. */
    private byte[] mSingle;
    private TextView mTitle, mHelp, mDetail, mWarning, mFooter;
    private LinearLayout mRows;
    private ScrollView mScroll;
    private ImageView mPicture;
    private LinearLayout mRoot;
    /**
     * True between onResume and onPause. boxArt() shows the bottom-screen picture only while it is
     * set.
     */
    private boolean mResumed;
    /** The box art on the bottom screen while the main menu is up. */
    private Presentation mBoxArt;

    /** Launch options that put an activity on the top screen. */
    static Bundle onTopScreen() {
        // Used by play(), so the game opens on the default display.
        return ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = new LinearLayout(this);
        mRoot.setPadding(32, 24, 32, 24);
        // Needs mRoot, so it runs right after the root is made.
        background();
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        mTitle = text(26);
        left.addView(mTitle);
        mRows = new LinearLayout(this);
        mRows.setOrientation(LinearLayout.VERTICAL);
        mScroll = new ScrollView(this);
        mScroll.setFocusable(false);
        mScroll.addView(mRows);
        // Height 0 with weight 1 lets the row list take all the height the title and footer leave.
        // A value of -1 means MATCH_PARENT.
        left.addView(mScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        mFooter = text(14);
        left.addView(mFooter);
        // Width 0 with weight 3 here, and 2 for the right column below, splits the screen 3:2
        // between the rows and the picture panel.
        mRoot.addView(left, new LinearLayout.LayoutParams(0, -1, 3));
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(32, 0, 0, 0);
        mPicture = new ImageView(this);
        mPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The picture takes the height that the help, detail and warning texts leave below it.
        right.addView(mPicture, new LinearLayout.LayoutParams(-1, 0, 1));
        mHelp = text(15);
        mDetail = text(15);
        mDetail.setTypeface(Typeface.MONOSPACE);
        mWarning = text(15);
        mWarning.setTextColor(WARN);
        right.addView(mHelp);
        right.addView(mDetail);
        right.addView(mWarning);
        mRoot.addView(right, new LinearLayout.LayoutParams(0, -1, 2));
        setContentView(mRoot);

        // return_to counts only when from_game is set, so a plain start always opens the main
        // menu.
        String row = getIntent().getBooleanExtra("from_game", false)
                ? getIntent().getStringExtra("return_to") : null;
        // Each page in PAGES is built in order, and the first one holding a row with that id is
        // shown with that row selected. For example, "explore:level1.GAM" is found on the explore
        // page. Building a page can reload mSlots.
        for (String id : row != null ? PAGES : new String[0]) {
            Page p = page(id);
            if (index(p, row) >= 0) {
                show(p, row);
                return;
            }
        }
        // Reached on a plain start, or when no page has the row. The main menu keeps its own
        // selection.
        show(page("main"), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause both call boxArt, so the bottom-screen presentation exists only
        // while the launcher is in front.
        mResumed = true;
        boxArt();
    }

    @Override
    protected void onPause() {
        // Cleared before boxArt, so the presentation is dismissed before the activity pauses.
        mResumed = false;
        boxArt();
        super.onPause();
    }

    /** The chosen picture behind the pages, else brushed steel. */
    private void background() {
        // bitmap() gives null for a missing or undecodable file, and null falls back to the
        // gradient.
        Bitmap chosen = bitmap(new File(art(), BACKGROUND));
        mRoot.setBackground(chosen != null ? new BitmapDrawable(getResources(), chosen)
                : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {STEEL_HI, STEEL_MID, STEEL_LO}));
    }

    /**
     * While the main menu is up, the bottom screen shows the chosen box art,
     * else the game's boxart.bmp, else a plain shape.
     */
    private void boxArt() {
        // There is no display when the activity is paused, off the main menu, or has no bottom
        // screen. Any of these removes the presentation.
        Display bottom = mResumed && mPage.id.equals("main") ? bottomScreen() : null;
        // A presentation on a display other than the current bottom screen is dropped too, so it
        // can be rebuilt on the right one.
        if (mBoxArt != null && (bottom == null
                || mBoxArt.getDisplay().getDisplayId() != bottom.getDisplayId())) {
            mBoxArt.dismiss();
            mBoxArt = null;
        }
        // An existing presentation on the right display is kept, so repeated show() calls on the
        // main menu don't recreate it.
        if (bottom == null || mBoxArt != null) return;
        mBoxArt = new Presentation(this, bottom);
        // The view uses the presentation's context, so it is laid out for the bottom display.
        ImageView view = new ImageView(mBoxArt.getContext());
        Bitmap art = bitmap(new File(art(), BOXART));
        // The player's chosen picture wins over the engine's boxart.bmp in the same folder.
        if (art == null) art = bitmap(new File(art(), "boxart.bmp"));
        view.setImageDrawable(art != null ? new BitmapDrawable(getResources(), art) : placeholder());
        mBoxArt.setContentView(view);
        mBoxArt.show();
    }

    private Display bottomScreen() {
        return BottomScreen.find(this, (DisplayManager) getSystemService(DISPLAY_SERVICE));
    }

    private static Bitmap bitmap(File file) {
        // decodeFile returns null for a file it can't decode, so callers get null for missing and
        // bad files alike.
        return file != null && file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private static Drawable placeholder() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(STEEL_LO);
        shape.setCornerRadius(24);
        return shape;
    }

    private SharedPreferences prefs() {
        // All launcher settings live in the preferences file named by CompanionPanel.PREFS.
        return getSharedPreferences(CompanionPanel.PREFS, MODE_PRIVATE);
    }

    /** The stored controls, read as NegatronActivity reads them. */
    private ControlProfile controls() {
        SharedPreferences prefs = prefs();
        return new ControlProfile(prefs.getString("control_map", null),
                prefs.getInt("move_dead", 0), prefs.getInt("camera_dead", 20),
                prefs.getInt("camera_speed", 100), prefs.getBoolean("invert_y", false));
    }

    private TextView text(int sp) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setTextColor(INK);
        return t;
    }

    private File saveDir() {
        return new File(getExternalFilesDir(null), "save");
    }

    /** The launcher art folder that NegatronActivity hands the engine as NEG_LAUNCHER_ART. */
    private File art() {
        return new File(getExternalFilesDir(null), "launcher");
    }

    private boolean debuggable() {
        // Passed to LauncherPages.main. It is true only when the app is built debuggable.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Builds the page with that id from the current saves and settings; null for none. */
    private Page page(String id) {
        // Pages are rebuilt on every visit, so values, slots and presence flags come fresh from
        // disk and preferences, and the old Page object is dropped.
        switch (id) {
            case "main":
                // The main, load and import_to pages each reread the slots into mSlots, which
                // picture() and the to: rows then use.
                mSlots = LauncherPages.slots(saveDir());
                return LauncherPages.main(mSlots[0], debuggable());
            case "new":
                return LauncherPages.newGame();
            case "load":
                mSlots = LauncherPages.slots(saveDir());
                return LauncherPages.load(mSlots);
            case "saves":
                return LauncherPages.saves();
            case "import":
                // Reads mIncoming, so importFrom or a to: row must fill it first.
                return LauncherPages.importPage(mIncoming);
            case "import_to":
                mSlots = LauncherPages.slots(saveDir());
                return LauncherPages.importTarget(mSlots);
            case "settings":
                SharedPreferences prefs = prefs();
                // Whether a bottom screen exists now. It decides the panel's effective setting
                // through CompanionPanel.wanted.
                boolean second = bottomScreen() != null;
                return LauncherPages.settings(prefs.getBoolean("widescreen", true),
                        prefs.getBoolean("bills_ui", true), prefs.getString("energy_meter", "a"),
                        prefs.getString("gadget_hologram", "a"),
                        CompanionPanel.wanted(prefs, second), second,
                        new File(art(), BOXART).isFile(), new File(art(), BACKGROUND).isFile());
            case "controls":
                return LauncherPages.controls(controls());
            case "assets":
                return LauncherPages.assets();
            case "explore":
                return LauncherPages.explore(saveDir(), levels(), null);
            case "test":
                return LauncherPages.test();
            case "levels":
                return LauncherPages.levels(levels());
            default:
                // null tells activate() that the row id names no page, so the row does nothing.
                return null;
        }
    }

    /** The game's levels: the .gam files in its folder, by name with case ignored. */
    private List<String> levels() {
        List<String> gams = new ArrayList<>();
        // list() gives null when the folder can't be read, which yields an empty list.
        String[] names = getExternalFilesDir(null).list();
        for (String name : names != null ? names : new String[0]) {
            // The suffix test ignores case, so level1.GAM counts and notes.txt doesn't.
            if (name.toLowerCase(Locale.ROOT).endsWith(".gam")) gams.add(name);
        }
        // Sorted ignoring case, for example Boss.gam, level1.GAM, Level5.gam.
        gams.sort(String.CASE_INSENSITIVE_ORDER);
        return gams;
    }

    /** The page a page's Back leads to; null on the main menu. */
    private static String parent(String id) {
        // back() reopens the parent with the child page's id as the selected row, so a page is
        // reached from a parent row whose id equals its own. For example, levels goes back to test
        // with the levels row selected.
        switch (id) {
            case "main":
                return null;
            case "import":
            case "import_to":
                return "saves";
            case "controls":
                return "settings";
            case "explore":
                return "assets";
            case "levels":
                return "test";
            default:
                return "main";
        }
    }

    private static int index(Page p, String row) {
        // The first row with that id wins. A null page or a row id that no item has gives -1.
        for (int n = 0; p != null && n < p.items.size(); n++) {
            if (p.items.get(n).id.equals(row)) return n;
        }
        return -1;
    }

    /** Shows a page with the row of that id selected, when it has one. */
    private void show(Page p, String row) {
        mPage = p;
        int at = index(p, row);
        // Without a match, the page keeps the sel it was built with.
        if (at >= 0) p.sel = at;
        render();
        // boxArt follows every page change, since the bottom-screen picture belongs to the main
        // menu only.
        boxArt();
    }

    private Item selected() {
        // Returns null on an empty page. Otherwise sel is taken to be in range.
        return mPage.items.isEmpty() ? null : mPage.items.get(mPage.sel);
    }

    private void render() {
        mTitle.setText(mPage.title);
        // Every row view is rebuilt on each render, and nothing is updated in place.
        mRows.removeAllViews();
        for (int n = 0; n < mPage.items.size(); n++) {
            Item i = mPage.items.get(n);
            LinearLayout row = new LinearLayout(this);
            row.setPadding(16, 8, 16, 8);
            TextView label = text(20);
            label.setText(i.label);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            TextView value = text(20);
            value.setGravity(Gravity.END);
            value.setText(i.value != null ? i.value : "");
            row.addView(value);
            // Disabled rows stay listed and clickable but faded. activate, step and export ignore
            // them.
            row.setAlpha(i.enabled ? 1f : 0.4f);
            if (n == mPage.sel) row.setBackgroundColor(getColor(R.color.colorAccent));
            row.setFocusable(false);
            // Copied to a final local because the lambdas capture it.
            final int at = n;
            // A tap selects the row, redraws, then acts as A would.
            row.setOnClickListener(v -> {
                mPage.sel = at;
                render();
                activate(i);
            });
            // A long press selects the row and, on a slot row, offers its export as Y does.
            row.setOnLongClickListener(v -> {
                mPage.sel = at;
                render();
                export(i);
                return true;
            });
            mRows.addView(row);
        }
        Item i = selected();
        mHelp.setText(i != null && i.help != null ? i.help : "");
        mDetail.setText(i != null && i.detail != null ? String.join("\n", i.detail) : "");
        mWarning.setText(mPage.warning != null ? mPage.warning : "");
        mFooter.setText(mPage.footer != null ? mPage.footer : "");
        // An item's picture replaces the page's picture. When neither has one, the rounded
        // placeholder is shown.
        Bitmap picture = bitmap(picture(i != null && i.pic != null ? i.pic : mPage.pic));
        if (picture != null) mPicture.setImageBitmap(picture);
        else mPicture.setImageDrawable(placeholder());
        // The scroll waits for a layout pass through post, because row tops are known only after
        // layout. It aims to centre the row: for example, a row whose top is 600 in a 400-high
        // view scrolls to 400.
        View row = mRows.getChildAt(mPage.sel);
        if (row != null) mScroll.post(() -> mScroll.scrollTo(0, row.getTop() - mScroll.getHeight() / 2));
    }

    /** The picture file for a pic key: a slot's preview, else the engine's launcher art. */
    private File picture(String pic) {
        if (pic == null) return null;
        // "slot:3" gives mSlots[3].preview, so this relies on mSlots coming from the page that
        // made the key.
        if (pic.startsWith("slot:")) return mSlots[Integer.parseInt(pic.substring(5))].preview;
        // Any other key k names launcher/k.bmp in the art folder.
        return new File(art(), pic + ".bmp");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Movement stops at the first and last rows, with no wrap, but the page is redrawn
                // either way.
                int to = mPage.sel + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                if (to >= 0 && to < mPage.items.size()) mPage.sel = to;
                render();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left steps back and right steps forward. The key is consumed even when the row
                // has no value.
                step(selected(), keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                activate(selected());
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
            // Y exports the selected slot. Other rows ignore it.
            case KeyEvent.KEYCODE_BUTTON_Y:
                export(selected());
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void back() {
        String up = parent(mPage.id);
        // On the main menu, Back closes the launcher. Elsewhere the parent page is rebuilt with
        // this page's row selected.
        if (up == null) finish();
        else show(page(up), mPage.id);
    }

    /** Steps a value row of Settings or Controls and stores it; false for any other row. */
    private boolean step(Item i, int dir) {
        // Disabled rows never change.
        if (i == null || !i.enabled) return false;
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor edit = prefs.edit();
        switch (i.id) {
            // Boolean rows flip whatever the direction, so left and right both toggle.
            case "wide":
                edit.putBoolean("widescreen", !prefs.getBoolean("widescreen", true));
                break;
            case "ui":
                edit.putBoolean("bills_ui", !prefs.getBoolean("bills_ui", true));
                break;
            case "energy":
                // energy and holo move through their choices in LauncherPages by dir, starting
                // from "a" when nothing is stored.
                edit.putString("energy_meter",
                        LauncherPages.energyStep(prefs.getString("energy_meter", "a"), dir));
                break;
            case "holo":
                edit.putString("gadget_hologram",
                        LauncherPages.holoStep(prefs.getString("gadget_hologram", "a"), dir));
                break;
            case "panel":
                // Stores the opposite of what CompanionPanel.wanted gives now, so the toggle
                // starts from the effective setting, not only the stored one.
                edit.putBoolean(CompanionPanel.KEY_ON,
                        !CompanionPanel.wanted(prefs, bottomScreen() != null));
                break;
            default:
                // The Controls rows that show a value are ControlProfile's.
                if (!mPage.id.equals("controls") || i.value == null) return false;
                ControlProfile controls = controls();
                controls.step(i.id, dir);
                // The whole profile is written back, not only the field that was stepped.
                store(edit, controls);
        }
        edit.apply();
        // Rebuilding the same page shows the new value and keeps the cursor on the row just
        // changed.
        show(page(mPage.id), i.id);
        return true;
    }

    private static void store(SharedPreferences.Editor edit, ControlProfile p) {
        // Writes the same five keys that controls() reads, so a stored profile reads back as it
        // was.
        edit.putString("control_map", p.csv()).putInt("move_dead", p.movement)
                .putInt("camera_dead", p.camera).putInt("camera_speed", p.speed)
                .putBoolean("invert_y", p.invert);
    }

    private void activate(Item i) {
        // step(i, 1) runs first, so A or a tap on a value row steps it forward and does nothing
        // else.
        if (i == null || !i.enabled || step(i, 1)) return;
        String id = i.id;
        if (id.equals("back")) {
            back();
        } else if (id.equals("continue")) {
            play(i, "negatron", NegatronActivity.EXTRA_START, "continue");
        } else if (id.equals("new_yes")) {
            // Starting a new game removes the autosave and both its picture files, so no earlier
            // autosave remains.
            for (String name : new String[] {"autosave.tsk", "autosave.tsk.preview", "autosave.tsk.bmp"}) {
                new File(saveDir(), name).delete();
            }
            play(i, "negatron", NegatronActivity.EXTRA_START, "new");
        } else if (id.startsWith("slot:")) {
            // "slot:2" passes "2" as the start value.
            play(i, "negatron", NegatronActivity.EXTRA_START, id.substring(5));
        } else if (id.startsWith("explore:")) {
            // "explore:Level5.gam" passes "Level5.gam".
            play(i, "negatron", NegatronActivity.EXTRA_ASSET_VIEW, id.substring(8));
        } else if (id.equals("models")) {
            play(i, "negatron", NegatronActivity.EXTRA_ASSET_VIEW, "models");
        } else if (id.startsWith("level:")) {
            play(i, "negatron", NegatronActivity.EXTRA_TEST_PLAY, id.substring(6));
        } else if (id.equals("viewer")) {
            // The viewer starts NegatronActivity with neither a library nor any start extra.
            play(i, null, null, null);
        } else if (id.equals("log")) {
            // The log text is sent inline, with the file's name as subject and Diagnostics.tail
            // given a limit of 120 * 1024 = 122880 bytes.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "omt-log.txt")
                    .putExtra(Intent.EXTRA_TEXT, Diagnostics.tail(
                            new File(getExternalFilesDir(null), "omt-log.txt"), 120 * 1024));
            startActivity(Intent.createChooser(send, "Share log"));
        } else if (id.equals("export_all")) {
            // The save zip is written later, when the picker answers in onActivityResult.
            ask(Intent.ACTION_CREATE_DOCUMENT, "application/zip", "negatron-saves.zip",
                    ASK_EXPORT_ALL);
        } else if (id.equals("import")) {
            ask(Intent.ACTION_OPEN_DOCUMENT, "*/*", null, ASK_IMPORT);
        } else if (id.startsWith("to:")) {
            // to:n comes from the import_to page. n picks the slot file name for the staged
            // mSingle data.
            int n = Integer.parseInt(id.substring(3));
            LauncherPages.Incoming f = incoming(LauncherPages.fileName(n), mSingle);
            // The slot list decides whether this replaces a save, overriding incoming()'s own file
            // check.
            f.replaces = mSlots[n].present;
            // The import page then lists just this one file.
            mIncoming = Collections.singletonList(f);
            show(page("import"), null);
        } else if (id.equals("import_yes")) {
            importSaves();
        } else if (id.equals("controls_reset")) {
            SharedPreferences.Editor edit = prefs().edit();
            // A new ControlProfile carries the defaults, and they are all stored at once.
            store(edit, new ControlProfile());
            edit.apply();
            show(page("controls"), id);
        } else if (id.equals("boxart") || id.equals("bg")) {
            ask(Intent.ACTION_OPEN_DOCUMENT, "image/*", null,
                    id.equals("boxart") ? ASK_BOXART : ASK_BACKGROUND);
        } else if (id.equals("boxart_clear") || id.equals("bg_clear")) {
            // Deleting the copy brings back the fallback: boxart.bmp or the placeholder for box
            // art, and the steel gradient for the background.
            new File(art(), id.equals("boxart_clear") ? BOXART : BACKGROUND).delete();
            background();
            // The settings page is rebuilt so its rows see that the picture is gone.
            show(page("settings"), id);
        } else if (id.equals("hd")) {
            ask(Intent.ACTION_OPEN_DOCUMENT, "application/zip", null, ASK_HD);
        } else if (id.equals("hd_remove")) {
            File data = getExternalFilesDir(null);
            // Counted before removing, so the message can report how many pictures went.
            int pictures = HdPack.count(data);
            say(pictures == 0 ? "No HD texture pack is installed."
                    : HdPack.remove(data) ? "HD texture pack removed: " + pictures + " pictures."
                    : "Can't remove the HD texture pack now: an install is running.");
        } else if (id.equals("diagnostics")) {
            Diagnostics.show(this);
        } else if (id.equals("quit")) {
            finish();
        } else {
            // Any remaining row id is tried as a page id, and an unknown id does nothing.
            Page next = page(id);
            if (next != null) show(next, null);
        }
    }

    /**
     * Starts the game on the top screen and leaves. A row of any page but the
     * main menu, or "Start a new game", is handed on as return_to, so the
     * launcher can reopen it.
     */
    private void play(Item row, String lib, String extra, String value) {
        Intent game = new Intent(this, NegatronActivity.class);
        if (lib != null) game.putExtra(NegatronActivity.EXTRA_LIB, lib);
        if (extra != null) game.putExtra(extra, value);
        // For example, "explore:Level5.gam" from the explore page is handed on, while main-menu
        // rows such as continue aren't, so the launcher reopens on the main menu.
        if (!mPage.id.equals("main") && !row.id.equals("new_yes")) game.putExtra("return_to", row.id);
        startActivity(game, onTopScreen());
        finish();
    }

    /** Y or a long press on a present slot of Load game: asks where to write its file. */
    private void export(Item i) {
        // Only enabled slot: rows export. A long press elsewhere does nothing.
        if (i == null || !i.enabled || !i.id.startsWith("slot:")) return;
        // Kept in a field because the destination arrives later, in onActivityResult.
        mExport = new File(saveDir(), LauncherPages.fileName(Integer.parseInt(i.id.substring(5))));
        // The slot's file name is offered as the new document's title.
        ask(Intent.ACTION_CREATE_DOCUMENT, "application/octet-stream", mExport.getName(),
                ASK_EXPORT_SLOT);
    }

    /** Asks the system's document picker for a file to read or write. */
    private void ask(String action, String type, String name, int request) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
        Intent pick = new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        if (name != null) pick.putExtra(Intent.EXTRA_TITLE, name);
        // The request code tells onActivityResult which flow the answer belongs to.
        startActivityForResult(pick, request);
    }

    private void say(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or one that returns no data, ends here with nothing done.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) return;
        if (request == ASK_IMPORT) {
            importFrom(uri);
            return;
        }
        if (request == ASK_HD) {
            installHd(uri);
            return;
        }
        // The picked image is copied into the art folder rather than referenced, replacing any
        // earlier choice.
        if (request == ASK_BOXART || request == ASK_BACKGROUND) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("can't open the file");
                art().mkdirs();
                Files.copy(in, new File(art(), request == ASK_BOXART ? BOXART : BACKGROUND).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | SecurityException e) {
                say("Couldn't copy the picture: " + e.getMessage());
            }
            // The background and the settings page refresh even after a failed copy, so they show
            // what is on disk.
            background();
            show(page("settings"), request == ASK_BOXART ? "boxart" : "bg");
            return;
        }
        // Only the two export requests reach this point.
        int written = 0;
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException("can't open the file");
            if (request == ASK_EXPORT_SLOT) {
                // mExport was set by export() before the picker opened.
                Files.copy(mExport.toPath(), out);
                written = 1;
            } else if (request == ASK_EXPORT_ALL) {
                // The zip wraps out without closing it. finish() writes the zip's end records, and
                // the try then closes out.
                ZipOutputStream zip = new ZipOutputStream(out);
                File[] files = saveDir().listFiles();
                for (File f : files != null ? files : new File[0]) {
                    // Only plain files that LauncherPages.exported accepts go into the zip.
                    if (!f.isFile() || !LauncherPages.exported(f.getName())) continue;
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    Files.copy(f.toPath(), zip);
                    zip.closeEntry();
                    written++;
                }
                zip.finish();
            }
        } catch (IOException | SecurityException e) {
            say("Couldn't write the file: " + e.getMessage());
            return;
        }
        // Reports the count: "Exported 0 files." when nothing qualified, or "Exported 1 file." for
        // one.
        say("Exported " + written + " file" + (written == 1 ? "." : "s."));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream, and the whole content is held in memory.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A zip's saves go to the import page; one .tsk first asks for its slot. */
    private void importFrom(Uri uri) {
        byte[] data;
        List<LauncherPages.Incoming> files = new ArrayList<>();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("can't open the file");
            // The whole file is read first, so the same bytes can be tried as a zip and then as a
            // single save.
            data = readAll(in);
            // A zip file starts with the local file header signature P, K, 3, 4.
            if (data.length > 3 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    // Backslashes are turned into slashes and folders are dropped, so dir\sub/name
                    // becomes name.
                    String name = e.getName().replace('\\', '/');
                    name = name.substring(name.lastIndexOf('/') + 1);
                    // Folders, empty names and files that LauncherPages.exported refuses are
                    // skipped.
                    if (e.isDirectory() || name.isEmpty() || !LauncherPages.exported(name)) continue;
                    files.add(incoming(name, readAll(zip)));
                }
                // A zip with no accepted files fails here rather than going on to the single-save
                // check.
                if (files.isEmpty()) throw new IOException("no saves in it");
            }
        } catch (IOException | SecurityException e) {
            say("Couldn't read that file: " + e.getMessage());
            return;
        }
        // Not a zip: the bytes are parsed as one save and kept in mSingle until a to: row picks
        // its slot.
        if (files.isEmpty()) {
            LauncherPages.Slot save = new LauncherPages.Slot();
            LauncherPages.readTsk(new ByteArrayInputStream(data), save);
            if (!save.present) {
                say("Couldn't read that file: it is neither a zip nor a save.");
                return;
            }
            mSingle = data;
            show(page("import_to"), null);
        } else {
            mIncoming = files;
            show(page("import"), null);
        }
    }

    private LauncherPages.Incoming incoming(String name, byte[] data) {
        LauncherPages.Incoming f = new LauncherPages.Incoming();
        f.name = name;
        f.data = data;
        // slotOf gives a negative number for a name that isn't a slot file. Only slot files are
        // parsed for their details.
        f.info.number = LauncherPages.slotOf(name);
        if (f.info.number >= 0) LauncherPages.readTsk(new ByteArrayInputStream(data), f.info);
        // Marks whether the import would overwrite a file already in the save folder.
        f.replaces = new File(saveDir(), name).exists();
        return f;
    }

    /** Writes the import's files into the save folder; slots.txt no longer describes them. */
    private void importSaves() {
        File dir = saveDir();
        dir.mkdirs();
        try {
            for (LauncherPages.Incoming f : mIncoming) {
                // Each file goes to a .tmp name and is then renamed, so a failed write never
                // leaves a partial file under the real name.
                File tmp = new File(dir, f.name + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(f.data);
                }
                // The first failure stops the import, and files already written stay.
                if (!tmp.renameTo(new File(dir, f.name))) throw new IOException("can't write " + f.name);
            }
        } catch (IOException e) {
            say("Couldn't import: " + e.getMessage());
            return;
        }
        new File(dir, "slots.txt").delete();
        // Returns to the saves page with the import row selected.
        show(page("saves"), "import");
        say("Imported " + mIncoming.size() + " file" + (mIncoming.size() == 1 ? "." : "s."));
    }

    /** Installs an HD texture pack off the main thread, showing its progress. */
    private void installHd(Uri uri) {
        // Stays -1 when the length can't be found.
        long total = -1;
        try (AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (fd != null) total = fd.getLength();
        } catch (IOException | SecurityException ignored) {
            // HdPack.install reports what is wrong with the file.
        }
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // 1000 steps match the per-mille values HdPack reports.
        bar.setMax(1000);
        AlertDialog progress = new AlertDialog.Builder(this)
                .setTitle("Installing the HD texture pack").setView(bar).setCancelable(false).show();
        File data = getExternalFilesDir(null);
        // A final copy of total, because total is reassigned and so can't be captured by the
        // lambda.
        long size = total;
        new Thread(() -> {
            HdPack.Result result = HdPack.install(this, uri, data, size,
                    permille -> runOnUiThread(() -> bar.setProgress(permille)));
            runOnUiThread(() -> {
                progress.dismiss();
                say(result.message());
            });
        }, "hd-install").start();
    }
}
