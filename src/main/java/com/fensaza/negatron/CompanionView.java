/*
 * Draws a scaled companion dashboard and radar-style map from JSON snapshot strings, plus a Source
 * that supplies raw ARGB pixel arrays for icons and the map. setSnapshot hands new text to parse,
 * which fills the status fields, the parallel marker and inventory arrays and the world-picker
 * cards, and asks fetchIcon and fetchMap to turn Source pixels into cached bitmaps. onDraw then
 * reads that shared state. Everything is laid out in a fixed 1240x1080 design space that onDraw
 * scales and centres, and onTouchEvent maps touch points back into the same space. Static steel
 * plates are prerendered into bitmaps that are rebuilt only when the view size or the map panel
 * width changes. Explore mode slides the map panel over the dashboard and turns on pan, pinch zoom
 * and marker filters.
 */
package com.fensaza.negatron;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Input arrives only through setSource, setSnapshot, setZoomFar and tick. The state they set is
 * plain fields that onDraw and onTouchEvent read without locking.
 */
final class CompanionView extends View {

    /**
     * Supplier of pixel data. icon(id) returns {width, height, then width*height ARGB pixels} and
     * map() returns {generation, width, height, then the pixels}. Either may return null, which
     * leaves the view without that bitmap until a later request succeeds.
     */
    interface Source {
        int[] icon(int id);
        int[] map();
    }

    // Design space: everything is drawn at 1240x1080 and scaled to fit. Rects are (left,top,right,bottom).
    private static final float LW = 1240, LH = 1080;
    /**
     * Inset in design units from the map plate's edge to its CRT screen. drawMap, drawPicker,
     * drawMapChrome and the tap row in onTouchEvent all derive their screen rectangle or button
     * position from it.
     */
    private static final float BEZEL = 22;
    private static final RectF R_HEAD   = new RectF(20,  20,  424, 104);
    private static final RectF R_GAUGE  = new RectF(20,  116, 424, 326);
    private static final RectF R_LEVEL  = new RectF(20,  338, 424, 570);
    private static final RectF R_SHEET  = new RectF(20,  582, 424, 1060);
    /**
     * Unlike the other card rectangles this one is a mutable instance field. onDraw resets its
     * left edge to 440 for the dashboard pass and then moves it towards 20 as the panel expands,
     * and the tap hit tests read the moved value.
     */
    private final        RectF R_MAP = new RectF(440, 20, 1220, 1060);
    // Energy dial centre and radius inside the gauge card.
    private static final float DIAL_X = 132, DIAL_Y = 214, DIAL_R = 80;

    // Palette.
    private static final int STEEL_HI  = Color.rgb(222, 226, 230);
    private static final int STEEL_MID = Color.rgb(176, 182, 189);
    private static final int STEEL_LO  = Color.rgb(128, 134, 142);
    private static final int ENGRAVE   = Color.rgb(70, 74, 80);
    private static final int LCD_BG    = Color.rgb(8, 22, 12);
    private static final int LED_ON    = Color.rgb(96, 255, 110);
    private static final int LED_DIM   = Color.rgb(28, 88, 36);
    private static final int LED_GHOST = Color.rgb(18, 44, 22);
    private static final int CRT_BG    = Color.rgb(4, 16, 8);
    private static final int PHOSPHOR  = Color.rgb(110, 255, 140);
    private static final int WARN_RED  = Color.rgb(255, 70, 60);
    private static final int WARN_YEL  = Color.rgb(255, 214, 60);

    /**
     * These paints are shared by every helper, and each helper sets the shader, colour and width
     * it needs before drawing. Helpers that change text alignment put it back to LEFT afterwards.
     */
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path mPath = new Path();
    /**
     * Scratch rectangles. lcd, drawIcon, seg, plate and others overwrite mRect, so drawMap and
     * drawPicker keep their screen rectangle in mRect2, where it survives those calls.
     */
    private final RectF mRect = new RectF(), mRect2 = new RectF();
    private final Typeface mBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    private final Typeface mMono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    /**
     * Keyed by Source icon id. fetchIcon adds entries and nothing removes them, so after an id has
     * loaded once it is never requested from the Source again.
     */
    private final HashMap<Integer, Bitmap> mIcons = new HashMap<>();

    private Source mSource;
    /**
     * mCase holds the brushed-metal background at full view size. mChrome is the case plus the
     * static plates and dial face. Both are rebuilt together when mChromeW and mChromeH no longer
     * match the view.
     */
    private Bitmap mCase, mChrome; private int mChromeW, mChromeH;

    // Explore mode: the map panel expands left over the dashboard and takes pan, pinch and
    // filter taps.
    private boolean mExplore, mMoved;
    /**
     * Runs from 0 (dashboard visible) to 1 (map panel fully expanded). mSlide animates it, and
     * onDraw reads it to slide the dashboard away and widen R_MAP.
     */
    private float mExpansion;
    /**
     * mExploreZoom multiplies the base map scale. mPanX and mPanY are design-unit offsets added to
     * the player-centred map origin. mDown* is where the current gesture started and mTouch* is
     * the previous pointer position, both in design units.
     */
    private float mExploreZoom = 1f, mPanX, mPanY, mDownX, mDownY, mTouchX, mTouchY;
    private final ScaleGestureDetector mPinch;
    private ValueAnimator mSlide;
    /**
     * The index order must match mFilterNames, the 270-unit filter buttons in mapControls and
     * onTouchEvent, and the kind groups in showMarker.
     */
    private final boolean[] mFilters = {true, true, true, true}; // items, enemies, checks, exits
    private final String[] mFilterNames = {"ITEMS", "ENEMIES", "CHECKPOINTS", "EXITS"};
    /**
     * mHave turns true on the first parsed snapshot, which switches onDraw from the waiting text
     * to the dashboard widgets.
     */
    private boolean mHave, mCut, mPlaying, mBoss, mGoddard, mJimmy;
    private boolean mFar; // far map range
    /**
     * Each incoming snapshot is compared against this so identical text is not parsed again. It is
     * set only after parse returns normally.
     */
    private String mLastJson; // last applied snapshot
    private String mLevelFile = "";
    private String mLevel = "", mMode = "", mScore = "0", mEnergyText = "0", mTime = "";
    /**
     * Energy as a fraction of its maximum. A negative value hides the dial needle.
     */
    private float mEnergy = -1f;
    private int mGadget, mEnergyIcon = -1;
    private int mShOwnedCount;
    private float mBossHp; private String mBossName = "";
    /**
     * Rows of the level card, one index per row across all four arrays: the icon id (-2 draws a
     * flag), the collected count, the total count and the "got/total" text.
     */
    private int[] mColIcon = new int[0], mColGot = new int[0], mColAll = new int[0];
    private String[] mColText = new String[0];
    private int mNeutronIcon = -1;
    private int mGadgetIcon = -1;
    private float mGadgetCharge = -1f;
    /**
     * Inventory sheet, indexed by sheet entry: icon id, stack count, grid column and row after
     * sorting, ownership, and the badge text, which is null unless the count is above 1.
     */
    private int[] mShIcon = new int[0], mShCount = new int[0], mShCol = new int[0], mShRow = new int[0];
    private boolean[] mShOwned = new boolean[0];
    private String[] mShText = new String[0];
    private int mShCols = 1, mShRows = 1;
    private String mShSummary = "";
    /**
     * Filled by fetchIcon alongside mIcons under the same id, so each icon that has loaded has a
     * dimmed copy.
     */
    private final HashMap<Integer, Bitmap> mIconsDim = new HashMap<>(); // dimmed copies for the sheet
    private String[] mCaption = new String[0];

    /**
     * mMapGen is the generation of the bitmap now in mMap, and mWantedMapGen is the one the latest
     * snapshot announced; they differ while a load is pending. mMapS is the snapshot's map scale,
     * which is divided by 5 at near range or 12 at far range to size the map. mMapChrome caches
     * the map plate at width mMapChromeWidth.
     */
    private Bitmap mMap, mMapChrome; private int mMapW, mMapH, mMapGen, mWantedMapGen, mMapChromeWidth; private float mMapS = 1f;
    // Map markers, parallel arrays filled by the parser.
    private char[] mPtKind = new char[0];
    /**
     * Marker positions are in map pixels, the same space as mJx and mJy.
     */
    private float[] mPtX = new float[0], mPtY = new float[0];
    private int[] mPtIcon = new int[0];
    private String[] mPtLabel = new String[0];
    /**
     * mJx and mJy give the player position in map pixels. mHx and mHy give the heading that
     * orients the player arrow; mHy defaults to -1, so a missing heading points up.
     */
    private float mJx, mJy, mHx, mHy;

    // World picker: while cards are present the map panel shows them instead of the map.
    private String[] mPickName = new String[0];
    private int[] mPickWire = new int[0], mPickColour = new int[0];
    /**
     * Index of the highlighted card, or -1 when no card is selected.
     */
    private int mPickSel = -1;

    /**
     * onTouchEvent feeds every touch event to the pinch detector built here. Its listener acts
     * only in explore mode while no picker cards are shown.
     */
    CompanionView(Context c) {
        super(c);
        setBackgroundColor(STEEL_MID);
        setContentDescription("Companion map. Expand map for touch pan, zoom and marker filters.");
        mPinch = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                if (!mExplore || mPickName.length > 0) return false;
                mMoved = true;
                float old = mExploreZoom;
                // Zoom is clamped above by 4 and below by the smaller of 0.35 and the fit zoom, so
                // a large map can still be zoomed out until it fits. Example: with a fit zoom of
                // 0.2, a zoom of 0.3 pinched by 0.5 gives 0.15, which is raised to 0.2.
                mExploreZoom = Math.max(Math.min(.35f, fitZoom()),
                        Math.min(4f, mExploreZoom * d.getScaleFactor()));
                // The map point under the panel centre is mJx - mPanX / scale in map pixels.
                // Multiplying the pan by the same ratio as the zoom therefore keeps that point
                // fixed while zooming.
                float k = mExploreZoom / old; mPanX *= k; mPanY *= k; invalidate(); return true;
            }
        });
    }

    /**
     * Pan and zoom are reset first, and entering the mode then fits the whole map. A running slide
     * is cancelled and the new 250 ms animation starts from the current mExpansion, so reversing
     * mid-slide carries on from where it was instead of jumping.
     */
    private void explore(boolean on) {
        mExplore = on; mPanX = mPanY = 0f; mExploreZoom = 1f;
        if (on) fitMap();
        if (mSlide != null) mSlide.cancel();
        mSlide = ValueAnimator.ofFloat(mExpansion, on ? 1f : 0f);
        mSlide.setDuration(250);
        // Every animation frame stores the new expansion and redraws.
        mSlide.addUpdateListener(a -> { mExpansion = (Float) a.getAnimatedValue(); invalidate(); });
        mSlide.start();
    }

    /** Zoom at which the whole map fits the expanded panel. */
    private float fitZoom() {
        // Returns 1 while the map size or scale is unknown. Otherwise it returns the zoom at which
        // mMapW x mMapH map pixels fit within 1108 x 746 design units. Example: a 200x100 map with
        // mMapS 16 at near range gives min(5.54, 7.46) = 5.54, times 5/16 = 1.73. drawMap's scale
        // is then 16/5 * 1.73 = 5.54, so the map spans 1108 units.
        if (mMapW <= 0 || mMapH <= 0 || mMapS <= 0) return 1f;
        float pixelsPerTile = Math.min(1108f / mMapW, 746f / mMapH);
        return Math.max(0.0001f, Math.min(4f, pixelsPerTile * (mFar ? 12f : 5f) / mMapS));
    }

    /** Zooms to fit the whole map and centres it in the panel. */
    private void fitMap() {
        mExploreZoom = fitZoom();
        // k is the units-per-map-pixel factor that drawMap uses. A pan of (player minus map
        // centre) * k moves the map centre onto the panel centre. The extra 75 units push the map
        // down, below the button and filter rows.
        float k = mMapS / (mFar ? 12f : 5f) * mExploreZoom;
        mPanX = (mJx - mMapW / 2f) * k; mPanY = (mJy - mMapH / 2f) * k + 75f; invalidate();
    }

    /**
     * A single uniform scale fits the 1240x1080 design into the view. layoutX and layoutY remove
     * the centring margin and divide by the scale. Example: an 1860x1080 view has scale 1 and a
     * margin of 310, so screen x 750 becomes design x 440.
     */
    private float layoutScale() { return Math.min(getWidth() / LW, getHeight() / LH); }
    private float layoutX(float x) {
        float k = layoutScale();
        return (x - (getWidth() - LW * k) / 2f) / k;
    }
    private float layoutY(float y) {
        float k = layoutScale();
        return (y - (getHeight() - LH * k) / 2f) / k;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // A zero-size view has a zero scale, and layoutX would divide by it, so touches are
        // refused until layout.
        if (layoutScale() <= 0f) return false;
        // The pinch detector sees every event, including the ones handled below, so it can track
        // both fingers.
        mPinch.onTouchEvent(e);
        float x = layoutX(e.getX()), y = layoutY(e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts as a possible tap. mMoved records anything that must stop
                // ACTION_UP from acting as one.
                mDownX = mTouchX = x; mDownY = mTouchY = y; mMoved = false; return true;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 12 design units from the press point makes the gesture a drag
                // rather than a tap.
                if (Math.hypot(x - mDownX, y - mDownY) > 12) mMoved = true;
                // One-finger drags pan only in explore mode, with no picker cards, outside a
                // pinch, and when the press began below design y 180. A press that starts on the
                // button row therefore does not move the map.
                if (mExplore && mPickName.length == 0 && e.getPointerCount() == 1
                        && !mPinch.isInProgress() && mDownY > 180) {
                    // The pan moves by the step since the previous event, not since the press, and
                    // then this position becomes the previous one.
                    mPanX += x - mTouchX; mPanY += y - mTouchY; invalidate();
                }
                mTouchX = x; mTouchY = y; return true;
            // A cancelled gesture must not end in a tap.
            case MotionEvent.ACTION_CANCEL: mMoved = true; return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Two fingers control camera scale/pan; neither finger is interpreted as a tap.
                mMoved = true; return true;
            case MotionEvent.ACTION_POINTER_UP: {
                // Continue panning with the surviving finger.
                mMoved = true; int keep = e.getActionIndex() == 0 ? 1 : 0;
                mTouchX = layoutX(e.getX(keep)); mTouchY = layoutY(e.getY(keep));
                return true; }
            case MotionEvent.ACTION_UP:
                // Taps are ignored while picker cards are shown. The hit regions match mapControls
                // and use the same bx, which follows R_MAP.left as the panel moves.
                if (!mMoved && mPickName.length == 0) {
                float bx = R_MAP.left + BEZEL + 12, by = 80; // header button row
                // The expand/collapse button is tested first and works in both modes. The
                // remaining buttons exist only in explore mode.
                if (y >= by && y <= by + 60 && x >= bx && x <= bx + 190) {
                    explore(!mExplore);
                } else if (mExplore && y >= by && y <= by + 60 && x >= bx + 210 && x <= bx + 400) {
                    // RECENTER clears the pan and zoom, which puts the player back in the centre
                    // at zoom 1.
                    mPanX = mPanY = 0f; mExploreZoom = 1f; invalidate();
                } else if (mExplore && y >= by && y <= by + 60 && x >= bx + 420 && x <= bx + 610) {
                    fitMap();
                } else if (mExplore && y >= 148 && y <= 202) {
                    // Filter buttons sit in 270-unit columns starting at bx. Example: expanded,
                    // R_MAP.left is 20 and bx is 54, so x 600 gives (600 - 54) / 270 = 2, the
                    // CHECKPOINTS filter.
                    int i = (int) ((x - bx) / 270);
                    if (x >= bx && i >= 0 && i < mFilters.length) { mFilters[i] = !mFilters[i]; invalidate(); }
                }
                // Report the tap for accessibility.
                performClick();
                }
                return true;
            default: return true;
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelling the slide stops its listener from invalidating the view after detach.
        if (mSlide != null) mSlide.cancel();
        super.onDetachedFromWindow();
    }
    /**
     * Returns true, so the click is reported as handled whatever the superclass returns.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    private boolean showMarker(char kind) {
        // Filters apply only in explore mode, so the collapsed map shows every kind. Kinds outside
        // the four groups, such as 'f', 'g' and 'o', are never filtered.
        if (!mExplore) return true;
        if (kind == 'p' || kind == 'n' || kind == 'r') return mFilters[0];
        if (kind == 'e') return mFilters[1];
        if (kind == 'c') return mFilters[2];
        if (kind == 'd' || kind == 'x' || kind == 'X') return mFilters[3];
        return true;
    }

    private void mapControls(Canvas c) {
        if (mPickName.length > 0) return;
        // The button geometry here and the hit tests in onTouchEvent must change together.
        float x = R_MAP.left + BEZEL + 12, y = 80;
        // Outside explore mode only the expand button is drawn.
        lcd(c, x, y, 190, 60); lcdText(c, mExplore ? "< DASHBOARD" : "EXPAND MAP >", x + 10, y + 39, 20, LED_ON);
        if (!mExplore) return;
        lcd(c, x + 210, y, 190, 60); lcdText(c, "RECENTER", x + 225, y + 39, 22, LED_ON);
        lcd(c, x + 420, y, 190, 60); lcdText(c, "FIT LEVEL", x + 435, y + 39, 22, LED_ON);
        lcdText(c, "DRAG / PINCH", x + 630, y + 39, 19, PHOSPHOR);
        for (int i = 0; i < mFilters.length; i++) {
            lcd(c, x + i * 270, y + 68, 254, 54);
            lcdText(c, (mFilters[i] ? "[+] " : "[-] ") + mFilterNames[i], x + i * 270 + 10, y + 102, 20, mFilters[i] ? LED_ON : LED_DIM);
        }
    }

    /**
     * Without a source, fetchIcon and fetchMap return at once, so icons and the map stay missing
     * until a source is set and a later snapshot requests them again.
     */
    void setSource(Source s) { mSource = s; }
    /**
     * Far range divides mMapS by 12 instead of 5, so the map and marker spacing shrink on screen.
     * The explore pan is not rescaled.
     */
    void setZoomFar(boolean far) { mFar = far; invalidate(); }

    /** Requests a redraw. */
    void tick() { invalidate(); }

    /**
     * Applies a snapshot JSON. Identical text is skipped, apart from retrying a pending map
     * load; otherwise the snapshot is parsed and the view invalidated.
     */
    void setSnapshot(String json) {
        // Null or empty text is ignored.
        if (json == null || json.isEmpty()) return;
        // Identical text is not parsed again; it only triggers a retry when the wanted map has not
        // loaded yet.
        if (json.equals(mLastJson)) {
            if (mWantedMapGen != mMapGen) fetchMap(mWantedMapGen); // retry a pending map load
            return;
        }
        // mLastJson changes only after parse returns, so a snapshot that threw is parsed again if
        // it arrives again.
        try { parse(new JSONObject(json)); mLastJson = json; }
        catch (Exception e) { return; }
        invalidate();
    }

    private void parse(JSONObject d) {
        mHave = true;
        String level = d.optString("level", "");
        int dot = level.lastIndexOf('.');
        String name = d.optString("name", "");
        // A new level file resets pan and zoom, so the explore view does not keep an offset from
        // the previous level.
        if (!level.equals(mLevelFile)) { mPanX = mPanY = 0f; mExploreZoom = 1f; mLevelFile = level; }
        // A non-empty name wins. Otherwise the file name without its last extension is
        // upper-cased; "city2.lev" gives "CITY2". Because dot must be above 0, ".lev" stays whole.
        mLevel = !name.isEmpty() ? name : (dot > 0 ? level.substring(0, dot) : level).toUpperCase();

        int mode = d.optInt("mode", -1);
        mMode = modeName(mode);
        mCut = d.optInt("cut", 0) == 1;
        // Mode 5 is the code modeName shows as PLAYING.
        mPlaying = mode == 5;

        // A missing energy field gives -1/100 = -0.01, which dial treats as absent. Example:
        // energy 45 with energy_max 60 gives 0.75.
        mEnergy = (float) (d.optDouble("energy", -1) / d.optDouble("energy_max", 100));
        mEnergyText = String.valueOf(Math.round(d.optDouble("energy", 0)));
        mEnergyIcon = d.optInt("energy_icon", -1);
        mScore = String.valueOf(d.optInt("score", 0));
        int sec = (int) d.optDouble("time", 0);
        // Seconds become zero-padded mm:ss, so 125 gives "02:05". Minutes are not capped, so 6000
        // seconds gives "100:00".
        mTime = (sec / 60 < 10 ? "0" : "") + sec / 60 + ":" + (sec % 60 < 10 ? "0" : "") + sec % 60;

        JSONObject boss = d.optJSONObject("boss");
        // The boss bar shows when the snapshot asks for it or health is below full. A boss object
        // without an hp field counts as full health.
        mBoss = boss != null && (boss.optInt("bar", 0) == 1 || boss.optDouble("hp", 1) < 1);
        if (boss != null) {
            mBossHp = (float) boss.optDouble("hp", 0);
            mBossName = boss.optString("name", "Boss").toUpperCase();
        }

        JSONArray neutrons = d.optJSONArray("neutrons"), check = d.optJSONArray("checkpoints");
        JSONArray collect = d.optJSONArray("collect");
        mNeutronIcon = neutrons != null ? neutrons.optInt(2, -1) : -1;
        int collectRows = 0;
        // Neutrons and checkpoints each get a row only when their total at index 1 is positive.
        // Counting first sizes the arrays for the fill below.
        if (neutrons != null && neutrons.optInt(1, 0) > 0) collectRows++;
        if (check != null && check.optInt(1, 0) > 0) collectRows++;
        if (collect != null) collectRows += collect.length();
        mColIcon = new int[collectRows];
        mColGot = new int[collectRows];
        mColAll = new int[collectRows];
        mColText = new String[collectRows];
        int k = 0;
        if (neutrons != null && neutrons.optInt(1, 0) > 0) {
            // The neutron row shows the energy icon when the snapshot gives one.
            mColIcon[k] = mEnergyIcon >= 0 ? mEnergyIcon : mNeutronIcon;
            mColGot[k] = neutrons.optInt(0, 0); mColAll[k++] = neutrons.optInt(1, 0);
        }
        if (check != null && check.optInt(1, 0) > 0) {
            // A checkpoint row without an icon gets -2, which drawLevel draws as a flag.
            mColIcon[k] = check.optInt(2, -1) >= 0 ? check.optInt(2, -1) : -2;
            mColGot[k] = check.optInt(0, 0); mColAll[k++] = check.optInt(1, 0);
        }
        for (int i = 0; collect != null && i < collect.length(); i++) {
            JSONArray e = collect.optJSONArray(i); if (e == null) continue;
            // In collect entries, fields 1, 2 and 3 are got, total and icon id; field 0 is not
            // read here.
            mColIcon[k] = e.optInt(3, -1); mColGot[k] = e.optInt(1, 0); mColAll[k++] = e.optInt(2, 0);
        }
        // The text and icon requests run once every row has been filled.
        for (int i = 0; i < collectRows; i++) {
            mColText[i] = mColGot[i] + "/" + mColAll[i];
            if (mColIcon[i] >= 0) fetchIcon(mColIcon[i]);
        }
        mGadget = d.optInt("gadget", 0);
        mGadgetIcon = d.optInt("gadget_icon", -1);
        mGadgetCharge = (float) d.optDouble("gadget_charge", -1);
        if (mGadgetIcon >= 0) fetchIcon(mGadgetIcon);

        JSONArray sheet = d.optJSONArray("sheet");
        int n = sheet != null ? sheet.length() : 0;
        // Slots are ordered by field 5 in bands of 40, then by field 4; the slot index sits in
        // the low byte of the sort key.
        if (mShIcon.length != n) {
            // The arrays are reallocated only when the sheet size changes. Otherwise entries are
            // overwritten in place.
            mShIcon = new int[n]; mShCount = new int[n]; mShCol = new int[n]; mShRow = new int[n];
            mShOwned = new boolean[n]; mShText = new String[n];
        }
        // With one long sort key per entry, Arrays.sort orders the sheet without a comparator.
        long[] ordered = new long[n]; mShOwnedCount = 0;
        for (int i = 0; i < n; i++) {
            JSONArray e = sheet.optJSONArray(i); if (e == null) continue;
            mShIcon[i] = e.optInt(2, -1);
            mShCount[i] = e.optInt(1, 0);
            mShOwned[i] = e.optInt(3, 0) != 0;
            if (mShOwned[i]) mShOwnedCount++;
            mShText[i] = mShCount[i] > 1 ? String.valueOf(mShCount[i]) : null;
            // The key puts the band of field 5 in the high 32 bits, field 4 from bit 8 up, and the
            // entry index in the low byte. Example: index 3 with field 5 = 85 and field 4 = 7 is
            // in band 2, so its key is (2<<32)|(7<<8)|3 and it sorts after every band 0 and band 1
            // entry.
            ordered[i] = ((long) (e.optInt(5, 0) / 40) << 32) | ((long) e.optInt(4, 0) << 8) | i;
            if (mShIcon[i] >= 0) fetchIcon(mShIcon[i]);
        }
        Arrays.sort(ordered);
        // Fixed six-column grid.
        mShCols = 6; mShRows = Math.max(1, (n + mShCols - 1) / mShCols);
        // Sorted position i fills the six-column grid row by row, and masking the low byte
        // recovers which entry sits there. Example: the eighth key (i = 7) lands in column 1, row
        // 1. Thirteen entries need ceil(13/6) = 3 rows.
        for (int i = 0; i < n; i++) {
            int j = (int) (ordered[i] & 255); mShCol[j] = i % mShCols; mShRow[j] = i / mShCols;
        }
        // drawSheet prints this "owned/total" text at the top right of the inventory card.
        mShSummary = mShOwnedCount + "/" + n;

        String cap = d.optString("caption", "");
        // drawMap shows only the last three of these lines.
        mCaption = cap.isEmpty() ? new String[0] : cap.split("\n");

        // Map bitmap: fetched when its generation changes, retried until it loads.
        JSONObject map = d.optJSONObject("map");
        // The previous wanted generation tells the player-position code below whether the map
        // changed.
        int previousGen = mWantedMapGen;
        int pendingGen = map != null ? map.optInt("gen", 0) : 0;
        mMapW = map != null ? map.optInt("w", 0) : 0;
        mMapH = map != null ? map.optInt("h", 0) : 0;
        mMapS = map != null ? (float) map.optDouble("s", 1) : 1f;
        // A generation different from the loaded one starts a load. If the Source is not ready,
        // fetchMap leaves mMapGen unchanged and setSnapshot retries on the next identical
        // snapshot.
        mWantedMapGen = pendingGen;
        if (pendingGen != mMapGen) fetchMap(pendingGen);
        float oldX = mJx, oldY = mJy;
        boolean hadJimmy = mJimmy;

        JSONArray jimmy = d.optJSONArray("jimmy");
        // All four values are needed; otherwise mJimmy is false and drawMap shows NO SIGNAL.
        mJimmy = jimmy != null && jimmy.length() >= 4;
        if (mJimmy) {
            mJx = (float) jimmy.optDouble(0, 0); mJy = (float) jimmy.optDouble(1, 0);
            mHx = (float) jimmy.optDouble(2, 0); mHy = (float) jimmy.optDouble(3, -1);
            // drawMap places the map so that the player sits at the panel centre. While exploring
            // the same map, adding the player's movement to the pan holds the map still on screen
            // and lets the player marker move. A new map generation clears the pan instead.
            if (mExplore && hadJimmy && previousGen == pendingGen) {
                // unit is drawMap's design units per map pixel. With mMapS 16, near range and zoom
                // 1 it is 3.2, so a 10-pixel move shifts the pan by 32.
                float unit = mMapS / (mFar ? 12f : 5f) * mExploreZoom;
                mPanX += (mJx - oldX) * unit;
                mPanY += (mJy - oldY) * unit;
            } else if (previousGen != pendingGen) { mPanX = 0f; mPanY = 0f; }
        }

        JSONArray pts = d.optJSONArray("pts");
        int pn = pts != null ? pts.length() : 0;
        // The marker arrays are rebuilt on every snapshot. An entry that is not an array keeps
        // kind '\0', which drawPoint draws as nothing.
        mPtKind = new char[pn]; mPtX = new float[pn]; mPtY = new float[pn];
        mPtIcon = new int[pn]; mPtLabel = new String[pn];
        for (int i = 0; i < pn; i++) {
            JSONArray e = pts.optJSONArray(i); if (e == null) continue;
            String kind = e.optString(0, "?");
            // The kind is the first character of field 0. An empty string becomes '?', which
            // matches no drawing case.
            mPtKind[i] = kind.isEmpty() ? '?' : kind.charAt(0);
            mPtX[i] = (float) e.optDouble(1, 0); mPtY[i] = (float) e.optDouble(2, 0);
            Object extra = e.opt(3);
            // Field 3 is an icon id when it is a number. When it is a string it is a label, cut at
            // its last dot and upper-cased, so "dock.lev" gives "DOCK". Any other value sets
            // neither.
            mPtIcon[i] = extra instanceof Number ? ((Number) extra).intValue() : -1;
            if (extra instanceof String) {
                String label = (String) extra;
                int dt = label.lastIndexOf('.');
                mPtLabel[i] = dt > 0 ? label.substring(0, dt).toUpperCase() : label;
            }
            if (mPtIcon[i] >= 0) fetchIcon(mPtIcon[i]);
        }
        mGoddard = false;
        // The Goddard light on the gauge card is lit whenever any marker has kind 'g'.
        for (int i = 0; i < pn; i++) if (mPtKind[i] == 'g') { mGoddard = true; break; }

        // World picker cards: name, wire icon, colour icon.
        JSONObject pk = d.optJSONObject("picker");
        // Cards exist only while the snapshot has a picker object with cards. Otherwise the arrays
        // shrink to empty and the map panel returns to the map.
        JSONArray cards = pk != null ? pk.optJSONArray("cards") : null;
        int cn = cards != null ? cards.length() : 0;
        if (mPickName.length != cn) {
            mPickName = new String[cn]; mPickWire = new int[cn]; mPickColour = new int[cn];
        }
        mPickSel = pk != null ? pk.optInt("sel", -1) : -1;
        for (int i = 0; i < cn; i++) {
            JSONArray e = cards.optJSONArray(i);
            // A card entry that is not an array becomes an empty name with no icons.
            mPickName[i] = e != null ? e.optString(0, "") : "";
            mPickWire[i] = e != null ? e.optInt(1, -1) : -1;
            mPickColour[i] = e != null ? e.optInt(2, -1) : -1;
            if (mPickWire[i] >= 0) fetchIcon(mPickWire[i]);
            if (mPickColour[i] >= 0) fetchIcon(mPickColour[i]);
        }

        // Make sure the neutron and energy icons are loaded.
        if (mNeutronIcon >= 0) fetchIcon(mNeutronIcon);
        if (mEnergyIcon >= 0) fetchIcon(mEnergyIcon);
    }

    private void fetchMap(int gen) {
        if (mSource == null) return;
        // Generation 0 means no map, so the Source is not asked.
        int[] d = gen > 0 ? mSource.map() : null;
        // A missing array, or one for another generation, counts as not ready and keeps the old
        // bitmap. Only generation 0 clears it.
        if (d == null || d.length < 3 || d[0] != gen) {
            if (gen == 0) { mMap = null; mMapGen = 0; } // cleared
            return;
        }
        int w = d[1], h = d[2];
        // A declared size that the array cannot hold also keeps the previous bitmap.
        if (w <= 0 || h <= 0 || d.length < 3 + w * h) return;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int t = d[3 + i];
            // Fully transparent pixels stay transparent, and any other alpha is kept unchanged.
            int alpha = t >>> 24;
            if (alpha == 0) { px[i] = 0; continue; }
            // Recode into phosphor green, keeping a little of the original colour.
            int r = (t >> 16) & 0xff, g = (t >> 8) & 0xff, b = t & 0xff;
            // Luminance uses 30/59/11 weights, and the new colour is mostly that luminance with a
            // green bias. Example: (200, 100, 50) has luminance 124 and becomes (63, 113, 44).
            int lum = (r * 30 + g * 59 + b * 11) / 100;
            int nr = (lum * 22 + r * 18) / 100, ng = Math.min(255, (lum * 80 + g * 14) / 100), nb = (lum * 30 + b * 14) / 100;
            px[i] = alpha << 24 | nr << 16 | ng << 8 | nb;
        }
        // The previous bitmap is recycled before the new one replaces it.
        if (mMap != null) mMap.recycle();
        mMap = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        mMapGen = gen;
    }

    private void fetchIcon(int id) {
        // An id that is already loaded returns at once. A failed load is not cached, so the next
        // request tries again.
        if (mSource == null || mIcons.containsKey(id)) return;
        int[] d = mSource.icon(id);
        // Data arrays too short for their declared width times height are skipped.
        if (d == null || d.length < 2 || d.length < 2 + d[0] * d[1]) return;
        int[] px = new int[d[0] * d[1]];
        System.arraycopy(d, 2, px, 0, px.length);
        mIcons.put(id, Bitmap.createBitmap(px, d[0], d[1], Bitmap.Config.ARGB_8888));
        // Dimmed green copy for unowned slots.
        for (int i = 0; i < px.length; i++) {
            // px is rewritten in place only after the full-colour bitmap was made from it, which
            // works because Bitmap.createBitmap copies the colour array.
            int t = px[i], a = t >>> 24;
            int lum = (((t >> 16) & 255) * 30 + ((t >> 8) & 255) * 59 + (t & 255) * 11) / 100;
            // Alpha drops to three quarters and the colour becomes a dark green from the
            // luminance. Example: opaque white has luminance 255 and becomes alpha 191 with colour
            // (42, 77, 42).
            px[i] = (a * 3 / 4) << 24 | (lum / 6) << 16 | (lum / 4 + 14) << 8 | (lum / 6);
        }
        mIconsDim.put(id, Bitmap.createBitmap(px, d[0], d[1], Bitmap.Config.ARGB_8888));
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // ox and oy centre the scaled design in the view.
        float k = layoutScale(), ox = (w - LW * k) / 2, oy = (h - LH * k) / 2;
        // The chrome build and the dashboard pass need the collapsed map position. R_MAP.left
        // moves again below for the map panel.
        R_MAP.left = 440;

        // The chrome is rebuilt only on a size change. The case bitmap drawn next is the full-view
        // background.
        if (mChrome == null || mChromeW != w || mChromeH != h) buildChrome(w, h, k, ox, oy);
        c.drawBitmap(mCase, 0, 0, null);

        // The dashboard slides left as the map panel expands.
        c.save();
        // The prerendered dashboard is clipped to the part of its 440 design units not yet covered
        // by the panel, and shifted left by the covered amount, in screen pixels. Example: at
        // expansion 0.5 it is clipped to 220 units and moved 220 units left.
        c.clipRect(ox, oy, ox + (R_MAP.left - mExpansion * R_MAP.left) * k, oy + LH * k);
        c.drawBitmap(mChrome, -mExpansion * R_MAP.left * k, 0, null);
        c.restore();
        c.save(); c.translate(ox, oy); c.scale(k, k);
        // The live widgets get the same clip and shift in design units, so they stay aligned with
        // the chrome beneath.
        c.save(); c.clipRect(0, 0, R_MAP.left - mExpansion * R_MAP.left, LH); c.translate(-mExpansion * R_MAP.left, 0);
        if (!mHave) {
            lcdText(c, "WAITING FOR THE GAME", R_HEAD.left + 30, R_HEAD.top + 58, 28, LED_ON);
        } else {
            drawHeader(c);
            drawGauges(c);
            drawLevel(c);
            drawSheet(c);
        }
        c.restore();

        // Fully expanded, the left edge moves from 440 to 20, widening the panel from 780 to 1200
        // units.
        R_MAP.left = 440 - mExpansion * 420;
        int mw = Math.round(R_MAP.width());
        // A new plate is rendered for each new rounded width, so widths passed during the slide
        // each render once. Its height of 1040 matches R_MAP.
        if (mMapChrome == null || mMapChromeWidth != mw) {
            if (mMapChrome != null) mMapChrome.recycle();
            mMapChromeWidth = mw;
            mMapChrome = Bitmap.createBitmap(mw, 1040, Bitmap.Config.ARGB_8888);
            Canvas mc = new Canvas(mMapChrome);
            // Translating by the panel's origin lets plate and drawMapChrome use R_MAP's own
            // coordinates while drawing into a bitmap that starts at 0,0.
            mc.translate(-R_MAP.left, -R_MAP.top);
            plate(mc, R_MAP);
            drawMapChrome(mc);
        }
        c.drawBitmap(mMapChrome, null, R_MAP, mBmp);
        // Picker cards replace the map completely, and mapControls hides its buttons in that case.
        if (mPickName.length > 0) drawPicker(c); else drawMap(c);
        mapControls(c);
        c.restore();
    }

    // --- Widgets -----------------------------------------------------------------------

    private void drawHeader(Canvas c) {
        // Level name, shrunk to fit long names
        float s = Math.min(30, 160f / (Math.max(1, mLevel.length()) * 0.62f));
        // The font shrinks for long names: 12 characters give 160 / (12 * 0.62) = 21.5 instead of
        // 30. Moving the baseline by 0.35 of the size keeps the text vertically centred.
        lcdText(c, mLevel, R_HEAD.left + 30, R_HEAD.top + 44 + 0.35f * s, s, LED_ON);
        float bx = R_HEAD.right - 190, by = R_HEAD.top + 32;
        // During cut scenes the light is lit yellow; otherwise it is dim green.
        led(c, bx, by, 8, mCut ? 2 : 1, mCut ? WARN_YEL : LED_ON);
        lcdText(c, mMode, bx + 16, R_HEAD.top + 39, 18, mCut ? WARN_YEL : LED_ON);
        if (mPlaying || !mTime.isEmpty())
            segText(c, mTime, bx + 14, R_HEAD.top + 46, 20, 0, PHOSPHOR);
    }

    private void drawGauges(Canvas c) {
        // Energy dial and readout; colour follows the level
        dial(c, DIAL_X, DIAL_Y, DIAL_R, mEnergy);
        // The readout colour uses the same 30% and 70% thresholds as the dial's colour zones.
        segText(c, mEnergyText, DIAL_X - 32, DIAL_Y + 24, 26, 3, energyColour(mEnergy * 100));
        engraved(c, "ENERGY", DIAL_X, R_GAUGE.bottom - 12, 18, true);
        // Energy icon above the needle hub.
        Bitmap car = mEnergyIcon >= 0 ? mIcons.get(mEnergyIcon) : null;
        // The icon is drawn only once fetchIcon has produced its bitmap.
        if (car != null) drawIcon(c, car, DIAL_X, DIAL_Y - 36, 40);

        // Score readout.
        float rx = R_GAUGE.left + 222, ry = R_GAUGE.top + 22;
        engraved(c, "SCORE", rx + 2, ry + 2, 16, false);
        lcd(c, rx, ry + 8, 168, 50);
        // The score is padded on the left with ghost digits up to six characters.
        segText(c, mScore, rx + 10, ry + 16, 34, 6, LED_ON);

        // Gadget panel -- or the boss bar, which takes the same slot.
        float gy = R_GAUGE.top + 96;
        if (mBoss) {
            engraved(c, mBossName, rx + 2, gy + 2, 16, false);
            lcd(c, rx, gy + 8, 168, 40);
            // Health is clamped to 0..1 and fills up to 152 units. Nine LCD-coloured dividers
            // every 15.2 units split the bar into ten segments.
            float f = Math.max(0, Math.min(1, mBossHp));
            mFill.setShader(null); mFill.setColor(WARN_RED);
            mRect.set(rx + 8, gy + 16, rx + 8 + 152 * f, gy + 40);
            c.drawRoundRect(mRect, 6, 6, mFill);
            for (int i = 1; i < 10; i++) { // segment dividers
                mFill.setColor(LCD_BG);
                c.drawRect(rx + 8 + i * 15.2f - 1.5f, gy + 16, rx + 8 + i * 15.2f + 1.5f, gy + 40, mFill);
            }
            // The boss bar takes the gadget slot, so nothing below is drawn.
            return;
        }
        engraved(c, "GADGET", rx + 2, gy + 2, 16, false);
        float bx = rx + 34, by = gy + 50;
        Bitmap g = mGadgetIcon >= 0 ? mIcons.get(mGadgetIcon) : null;
        // The button is lit only when a gadget icon has loaded.
        button(c, bx, by, 30, g != null ? 2 : 0);
        if (g != null) drawIcon(c, g, bx, by, 50);
        else lcdText(c, "-", bx - 6, by + 8, 22, LED_DIM);
        // charge bar only when the gadget reports a charge; red when empty
        if (mGadgetCharge >= 0) {
            // Charge is a percentage. The bar keeps at least a 4% sliver, so an empty charge still
            // shows as a red stub.
            float cf = Math.max(0, Math.min(1, mGadgetCharge / 100f));
            lcd(c, rx + 80, gy + 30, 88, 40);
            mFill.setShader(null); mFill.setColor(cf > 0 ? LED_ON : WARN_RED);
            mRect.set(rx + 86, gy + 36, rx + 86 + 76 * Math.max(cf, 0.04f), gy + 64);
            c.drawRoundRect(mRect, 5, 5, mFill);
        }
        led(c, rx + 88, gy + 92, 6, mGoddard ? 2 : 0, LED_ON);
        engraved(c, "GODDARD", rx + 100, gy + 98, 15, false);
    }

    private void drawLevel(Canvas c) {
        engraved(c, "THIS LEVEL", R_LEVEL.left + 26, R_LEVEL.top + 30, 18, false);
        float gx = R_LEVEL.left + 22, gy = R_LEVEL.top + 42;
        // Rows fill a 3x3 grid that spans the card width; rows after the ninth are not drawn.
        float w = (R_LEVEL.width() - 44) / 3, h = 58;
        int max = 9;
        if (mColIcon.length == 0)
            lcdText(c, "NOTHING TO COLLECT", gx + 6, gy + 36, 20, LED_DIM);
        for (int i = 0; i < mColIcon.length && i < max; i++) {
            float cx = gx + (i % 3) * w, cy = gy + (i / 3) * (h + 6);
            // A row with a total of 0 never counts as complete.
            boolean complete = mColAll[i] > 0 && mColGot[i] >= mColAll[i];
            lcd(c, cx, cy, w - 8, h);
            float ix = cx + 28, iy = cy + h / 2f;
            Bitmap b = mColIcon[i] >= 0 ? mIcons.get(mColIcon[i]) : null;
            if (b != null) drawIcon(c, b, ix - 2, iy, 46);
            else if (mColIcon[i] == -2) flag(c, ix, iy, 14, LED_ON);
            else star(c, ix, iy, 16, WARN_YEL);
            segText(c, mColText[i], cx + 52, cy + 19, 20, 0, complete ? WARN_YEL : LED_ON);
            if (complete) led(c, cx + w - 18, cy + 10, 4, 2, LED_ON);
        }
    }

    private void drawSheet(Canvas c) {
        engraved(c, "INVENTORY", R_SHEET.left + 26, R_SHEET.top + 30, 18, false);
        engraved(c, mShSummary, R_SHEET.right - 30, R_SHEET.top + 30, 18, false, true);
        float padL = 20, padT = 44, padBottom = 20;
        float gx = R_SHEET.left + padL, gy = R_SHEET.top + padT;
        // The card height is split among the rows parse computed. Icons get the cell's smaller
        // side minus 6, so they fit as squares.
        float cellW = (R_SHEET.width() - 2 * padL) / mShCols;
        float cellH = (R_SHEET.bottom - padBottom - gy) / mShRows;
        float s = Math.min(cellW, cellH) - 6;
        for (int i = 0; i < mShIcon.length; i++) {
            float cx = gx + (mShCol[i] + 0.5f) * cellW, cy = gy + (mShRow[i] + 0.5f) * cellH;
            mRect.set(cx - cellW / 2 + 2, cy - cellH / 2 + 2, cx + cellW / 2 - 2, cy + cellH / 2 - 2);
            mFill.setShader(null);
            // Owned slots get a lighter field, a green outline and the full-colour icon; unowned
            // slots get the dimmed copy.
            mFill.setColor(mShOwned[i] ? Color.rgb(16, 44, 22) : LCD_BG); // unowned slots recede
            c.drawRoundRect(mRect, 8, 8, mFill);
            if (mShOwned[i]) { mStroke.setShader(null); mStroke.setStrokeWidth(2.5f); mStroke.setColor(LED_ON); c.drawRoundRect(mRect, 8, 8, mStroke); }
            Bitmap b = mShIcon[i] >= 0 ? (mShOwned[i] ? mIcons : mIconsDim).get(mShIcon[i]) : null;
            if (b != null) drawIcon(c, b, cx, cy, s);
            // Only owned stacks of more than one get a count badge.
            if (mShOwned[i] && mShText[i] != null) {
                mFill.setColor(Color.argb(200, 0, 0, 0));
                c.drawCircle(cx + cellW / 2 - 13, cy + cellH / 2 - 13, 11, mFill);
                mText.setTypeface(mMono); mText.setTextAlign(Paint.Align.CENTER);
                mText.setTextSize(16); mText.setColor(LED_ON);
                c.drawText(mShText[i], cx + cellW / 2 - 13, cy + cellH / 2 - 7, mText);
                mText.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    private void drawMap(Canvas c) {
        RectF scr = mRect2;
        // The screen rectangle inside the bezel goes in mRect2, because the helpers below
        // overwrite mRect.
        scr.set(R_MAP.left + BEZEL, R_MAP.top + BEZEL, R_MAP.right - BEZEL, R_MAP.bottom - BEZEL);
        float cx = scr.centerX(), cy = scr.centerY();

        c.save(); c.clipRect(scr);
        if (mMap != null && mJimmy) {
            // k is design units per map pixel: mMapS divided by 5 (near) or 12 (far), times the
            // explore zoom. Example: mMapS 16 at near range and zoom 1 gives 3.2, so a 200-pixel
            // map spans 640 units.
            float k = mMapS / (mFar ? 12f : 5f) * (mExplore ? mExploreZoom : 1f);
            // The origin puts the player at the panel centre, shifted by the pan while exploring.
            float ox = cx - mJx * k + (mExplore ? mPanX : 0);
            float oy = cy - mJy * k + (mExplore ? mPanY : 0);
            // Skip the bitmap while it does not match the announced map size.
            if (mMapW == mMap.getWidth() && mMapH == mMap.getHeight()) {
                mRect.set(ox, oy, ox + mMapW * k, oy + mMapH * k);
                c.drawBitmap(mMap, null, mRect, mBmp);
            }

            // Only kinds 'c', 'p', 'r', 'n' and 'f' scale with this; the other glyphs keep a fixed
            // size.
            float markerScale = mFar ? 0.7f : 1f;
            for (int i = 0; i < mPtKind.length; i++) {
                float x = ox + mPtX[i] * k, y = oy + mPtY[i] * k;
                char kind = mPtKind[i];
                if (!showMarker(kind)) continue;
                // Objective and exit markers get a negative margin, so they turn into edge arrows
                // once they come within 12 units of the screen edge. Other markers are kept until
                // 40 units beyond the edge, so partly visible icons are still drawn.
                float margin = (kind == 'o' || kind == 'x' || kind == 'X') ? -12 : 40;
                boolean inView = x > scr.left - margin && x < scr.right + margin
                        && y > scr.top - margin && y < scr.bottom + margin;
                // Off-screen markers of other kinds are skipped.
                if (!inView) {
                    if (kind == 'o' || kind == 'x' || kind == 'X')
                        edgeMarker(c, scr, cx, cy, x, y, kind, mPtLabel[i]);
                    continue;
                }
                drawPoint(c, kind, x, y, mPtIcon[i], mPtLabel[i], markerScale);
            }
            // The player marker sits at the panel centre plus the pan, matching the map origin
            // above.
            jimmy(c, cx + (mExplore ? mPanX : 0), cy + (mExplore ? mPanY : 0));
        } else {
            lcdText(c, mHave ? "NO SIGNAL" : "", cx - 70, cy, 30, LED_DIM);
        }

        // Phosphor persistence: scanlines plus a slow trailing-fade sweep
        mStroke.setShader(null); mStroke.setStrokeWidth(1.2f);
        mStroke.setColor(Color.argb(28, 0, 0, 0));
        for (float y = scr.top; y < scr.bottom; y += 4) c.drawLine(scr.left, y, scr.right, y, mStroke);
        // The beam makes one turn every 6 seconds. Angle 0 points straight up, because the drawing
        // subtracts 90 degrees.
        float ang = (SystemClock.uptimeMillis() % 6000) / 6000f * 360;
        float rad = (float) Math.hypot(scr.width(), scr.height()) / 2;
        mRect.set(cx - rad, cy - rad, cx + rad, cy + rad);
        mFill.setShader(null);
        // Ten 4-degree wedges trail the beam, fading from alpha 22 down to 4.
        for (int i = 0; i < 10; i++) {
            mFill.setColor(Color.argb(22 - i * 2, 110, 255, 140));
            c.drawArc(mRect, ang - 90 - (i + 1) * 4, 4, true, mFill);
        }
        mStroke.setColor(Color.argb(150, 140, 255, 160)); mStroke.setStrokeWidth(2.5f);
        double r = Math.toRadians(ang - 90);
        c.drawLine(cx, cy, cx + (float) Math.cos(r) * rad, cy + (float) Math.sin(r) * rad, mStroke);
        c.restore();

        // North marker (the map is never rotated) and range label.
        float nx = scr.top + 34;
        lcdText(c, "N", cx - 9, nx, 26, PHOSPHOR);
        mFill.setColor(PHOSPHOR); mPath.reset();
        mPath.moveTo(cx, scr.top + 6); mPath.lineTo(cx - 8, scr.top + 14); mPath.lineTo(cx + 8, scr.top + 14);
        mPath.close(); c.drawPath(mPath, mFill);
        lcdText(c, mFar ? "ZOOM FAR" : "ZOOM NEAR", scr.left + 18, scr.bottom - 18, 20, PHOSPHOR);
        // Scale bar labelled 1000; its length follows the range and the zoom.
        float rw = 1000f * (mExplore ? mExploreZoom : 1f) / (mFar ? 12f : 5f);
        // The bar length rw is 1000 times the zoom over the range divisor, which is k without
        // mMapS. It is 200 units at near range and zoom 1, and 83.3 at far range.
        mStroke.setColor(PHOSPHOR); mStroke.setStrokeWidth(3);
        float ry = scr.bottom - 26, rx = scr.right - 24 - rw;
        c.drawLine(rx, ry, rx + rw, ry, mStroke);
        c.drawLine(rx, ry - 8, rx, ry + 8, mStroke); c.drawLine(rx + rw, ry - 8, rx + rw, ry + 8, mStroke);
        lcdText(c, "1000", rx + rw / 2 - 24, ry - 12, 18, PHOSPHOR);

        int exit = -1; float dd = Float.MAX_VALUE;
        // Only kind 'x' exits are candidates. Squared distances in map pixels are compared, so the
        // square root is taken only for the winner.
        for (int i = 0; mJimmy && i < mPtKind.length; i++) if (mPtKind[i] == 'x') {
            float ex = mPtX[i] - mJx, ey = mPtY[i] - mJy, f = ex * ex + ey * ey;
            if (f < dd) { dd = f; exit = i; }
        }
        if (exit >= 0) {
            float px = scr.left + 16, py = scr.top + (mExplore ? 190 : 140);
            lcd(c, px, py, 250, 52);
            float cx2 = px + 28, cy2 = py + 26;
            float ex = mPtX[exit] - mJx, ey = mPtY[exit] - mJy;
            // The arrow follows the unit vector towards the exit. If the exit is at the player's
            // position, the arrow points up.
            float el = (float) Math.sqrt(dd), ax = el > 0.001f ? ex / el : 0, ay = el > 0.001f ? ey / el : -1;
            mFill.setShader(null); mFill.setColor(LED_ON); // arrow towards the nearest open exit
            mPath.reset();
            mPath.moveTo(cx2 + ax * 18, cy2 + ay * 18);
            // The tip is 18 units along the direction and the back corners 12 behind it and 12 to
            // each side, with a notch 5 back from the centre.
            mPath.lineTo(cx2 - ax * 12 - ay * 12, cy2 - ay * 12 + ax * 12);
            mPath.lineTo(cx2 - ax * 5, cy2 - ay * 5);
            mPath.lineTo(cx2 - ax * 12 + ay * 12, cy2 - ay * 12 - ax * 12);
            mPath.close(); c.drawPath(mPath, mFill);
            lcdText(c, "EXIT", px + 56, py + 22, 15, LED_DIM);
            lcdText(c, mPtLabel[exit] != null ? mPtLabel[exit] : "", px + 56, py + 42, 20, LED_ON);
        }

        // Captions: the last three lines
        if (mCaption.length > 0) {
            int n = Math.min(3, mCaption.length);
            // The box grows by 26 units per line plus 16 of padding. Its bottom stays 52 units
            // above the screen bottom, clear of the range label.
            float ch = n * 26 + 16, cxx = scr.left + 16, cyy = scr.bottom - 52 - ch;
            lcd(c, cxx, cyy, scr.width() - 32, ch);
            for (int i = 0; i < n; i++)
                lcdText(c, mCaption[mCaption.length - n + i], cxx + 12, cyy + 30 + i * 26, 20, PHOSPHOR);
        }
    }

    /**
     * World picker: one tall card per entry in a row, the selected one lifted and lit, with
     * its colour icon where available.
     */
    private void drawPicker(Canvas c) {
        RectF scr = mRect2;
        scr.set(R_MAP.left + BEZEL, R_MAP.top + BEZEL, R_MAP.right - BEZEL, R_MAP.bottom - BEZEL);
        mFill.setShader(null); mFill.setColor(CRT_BG);
        c.drawRect(scr.left, scr.top, scr.right, scr.bottom, mFill);

        lcdText(c, "VOX", scr.left + 30, scr.top + 70, 44, LED_ON);
        lcdText(c, "CHOOSE A WORLD", scr.left + 150, scr.top + 70, 34, LED_DIM);

        int n = mPickName.length;
        // The cards share the width left after a 20-unit margin on each side and 18-unit gaps.
        // Example: the collapsed screen is 736 wide, so three cards are (736 - 40 - 36) / 3 = 220
        // wide and min(560, 528) = 528 tall.
        float gap = 18, cw = (scr.width() - 40 - gap * (n - 1)) / n;
        float ch = Math.min(560, cw * 2.4f), cy = scr.centerY() - ch / 2 + 10;
        for (int i = 0; i < n; i++) {
            boolean sel = i == mPickSel;
            // The selected card is raised 10 units above the others.
            float x = scr.left + 20 + i * (cw + gap), y = cy - (sel ? 10 : 0);
            if (sel) {
                mFill.setColor(Color.argb(60, 96, 255, 110)); // the card's lit halo
                mRect.set(x - 12, y - 12, x + cw + 12, y + ch + 12);
                c.drawRoundRect(mRect, 26, 26, mFill);
            }
            mFill.setColor(Color.argb(110, 0, 0, 0)); // drop shadow
            mRect.set(x + 4, y + 7, x + cw + 4, y + ch + 7);
            c.drawRoundRect(mRect, 18, 18, mFill);
            mFill.setColor(sel ? STEEL_HI : STEEL_MID);
            mRect.set(x, y, x + cw, y + ch);
            c.drawRoundRect(mRect, 18, 18, mFill);
            mStroke.setShader(null); mStroke.setStrokeWidth(sel ? 5 : 2);
            mStroke.setColor(sel ? LED_ON : STEEL_LO); mStroke.setStyle(Paint.Style.STROKE);
            c.drawRoundRect(mRect, 18, 18, mStroke); mStroke.setStyle(Paint.Style.FILL);

            float ps = cw - 36, px = x + 18, py = y + 22; // portrait well
            mFill.setColor(Color.rgb(50, 54, 60));
            mRect.set(px - 4, py - 4, px + ps + 4, py + ps + 4);
            c.drawRoundRect(mRect, 8, 8, mFill);
            mFill.setColor(CRT_BG);
            c.drawRect(px, py, px + ps, py + ps, mFill);
            // The selected card shows its colour icon; the others show the wire icon under a dark
            // veil.
            Bitmap b = mIcons.get(sel ? mPickColour[i] : mPickWire[i]);
            if (b == null) b = mIcons.get(mPickWire[i]); // fall back to the wire icon
            if (b != null) drawIcon(c, b, px + ps / 2, py + ps / 2, ps);
            if (!sel) { mFill.setColor(Color.argb(90, 4, 16, 8)); c.drawRect(px, py, px + ps, py + ps, mFill); }

            String nm = mPickName[i];
            // The name's size shrinks with its length, counting at least 4 characters, and is
            // capped at 34.
            float fs = Math.min(34, (cw - 24) / (Math.max(4, nm.length()) * 0.66f));
            engraved(c, nm, x + cw / 2, py + ps + 26 + fs, fs, true);
            float ly = y + ch - 46;
            led(c, x + cw / 2, ly, 14, sel ? 2 : 1, LED_ON);
            if (sel) engraved(c, "A  GO", x + cw / 2, ly + 40, 20, true);
        }
        lcdText(c, "< >  CHOOSE    A  GO    B  BACK", scr.left + 30, scr.bottom - 34, 26, LED_DIM);
    }

    /**
     * Kinds with no case here draw nothing. The icon kinds draw a vector glyph until their bitmap
     * has loaded.
     */
    private void drawPoint(Canvas c, char kind, float x, float y, int icon, String label, float markerScale) {
        Bitmap b = icon >= 0 ? mIcons.get(icon) : null;
        switch (kind) {
            case 'c':
                if (b != null) {
                    mFill.setShader(null);
                    mFill.setColor(Color.argb(150, 0, 0, 0));
                    c.drawCircle(x, y, 20 * markerScale, mFill);
                    drawIcon(c, b, x, y, 40 * markerScale);
                } else {
                    flag(c, x, y, 12 * markerScale, LED_ON);
                }
                break;
            case 'p':
                if (b != null) {
                    mFill.setShader(null);
                    mFill.setColor(Color.argb(170, 0, 0, 0));
                    c.drawCircle(x, y, 26 * markerScale, mFill);
                    drawIcon(c, b, x, y, 46 * markerScale);
                } else {
                    star(c, x, y, 12 * markerScale, WARN_YEL);
                }
                break;
            case 'r':
                if (b != null) {
                    mFill.setShader(null);
                    mFill.setColor(Color.argb(150, 0, 0, 0));
                    c.drawCircle(x, y, 18 * markerScale, mFill);
                    drawIcon(c, b, x, y, 38 * markerScale);
                } else {
                    atom(c, x, y, 11 * markerScale, WARN_RED);
                }
                break;
            case 'n':
                if (b != null) {
                    mFill.setShader(null);
                    mFill.setColor(Color.argb(150, 0, 0, 0));
                    c.drawCircle(x, y, 15 * markerScale, mFill);
                    drawIcon(c, b, x, y, 38 * markerScale);
                } else {
                    atom(c, x, y, 10 * markerScale, PHOSPHOR);
                }
                break;
            case 'f':
                atom(c, x, y, 11 * markerScale, Color.rgb(120, 230, 255));
                break;
            case 'e':
                mFill.setShader(null); mFill.setColor(WARN_RED);
                mPath.reset(); mPath.moveTo(x, y - 10); mPath.lineTo(x + 9, y); mPath.lineTo(x, y + 10);
                mPath.lineTo(x - 9, y); mPath.close(); c.drawPath(mPath, mFill);
                break;
            case 'o':
                // Over each 1.2-second cycle the ring grows from 14 to 40 units while fading out.
                float pulse = (SystemClock.uptimeMillis() % 1200) / 1200f;
                mStroke.setShader(null); mStroke.setStrokeWidth(4);
                mStroke.setColor(Color.argb((int) (255 * (1 - pulse)), 255, 214, 60));
                c.drawCircle(x, y, 14 + 26 * pulse, mStroke);
                star(c, x, y, 14, WARN_YEL);
                break;
            case 'x':
            case 'X': {
                // Lower-case 'x' exits are green and 'X' exits red. Only 'x' feeds the
                // nearest-exit arrow in drawMap.
                int col = kind == 'x' ? LED_ON : WARN_RED;
                mStroke.setShader(null); mStroke.setStrokeWidth(4); mStroke.setColor(col);
                mRect.set(x - 12, y - 18, x + 12, y + 18); c.drawRoundRect(mRect, 10, 10, mStroke);
                mFill.setShader(null); mFill.setColor(col); c.drawCircle(x + 5, y + 2, 3, mFill);
                if (label != null) lcdText(c, label, x + 20, y + 8, 20, col);
                break; }
            case 'g':
                mStroke.setShader(null);
                mStroke.setStrokeWidth(3);
                mStroke.setColor(Color.rgb(230, 236, 240));
                c.drawCircle(x, y, 11, mStroke);
                mFill.setShader(null);
                mFill.setColor(Color.rgb(230, 236, 240));
                c.drawCircle(x, y, 4, mFill);
                break;
            case 'd':
                mStroke.setShader(null);
                mStroke.setStrokeWidth(6);
                mStroke.setColor(Color.rgb(190, 196, 204));
                c.drawLine(x - 10, y, x + 10, y, mStroke);
                break;
        }
    }

    private void edgeMarker(Canvas c, RectF scr, float cx, float cy, float x, float y, char kind, String label) {
        // t scales the offset from the centre so the arrow lands on a rectangle 30 units inside
        // the screen edge, limited by whichever axis reaches its edge first. Example: on the
        // collapsed screen the half sizes are 338 and 468, so an offset of (600, 100) gives t =
        // 0.563 and places the arrow at (338, 56) from the centre.
        float dx = x - cx, dy = y - cy, hw = scr.width() / 2 - 30, hh = scr.height() / 2 - 30;
        float t = Math.min(Math.abs(dx) > 0 ? hw / Math.abs(dx) : 1e9f, Math.abs(dy) > 0 ? hh / Math.abs(dy) : 1e9f);
        float ex = cx + dx * t, ey = cy + dy * t, len = (float) Math.hypot(dx, dy), ux = dx / len, uy = dy / len;
        int col = kind == 'o' ? WARN_YEL : (kind == 'x' ? LED_ON : WARN_RED);
        mFill.setShader(null); mFill.setColor(col); mPath.reset();
        mPath.moveTo(ex + ux * 16, ey + uy * 16);
        mPath.lineTo(ex - ux * 10 - uy * 12, ey - uy * 10 + ux * 12);
        mPath.lineTo(ex - ux * 10 + uy * 12, ey - uy * 10 - ux * 12);
        mPath.close(); c.drawPath(mPath, mFill);
        if (label != null) {
            // Labels on arrows pointing right are right-aligned, and each label is set back 24
            // units towards the centre, so the text stays on screen.
            mText.setTextAlign(ux > 0.3f ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float tx = ex - ux * 24, ty = ey - uy * 24 + 7;
            mText.setTypeface(mMono); mText.setTextSize(18); mText.setColor(col);
            c.drawText(label, tx, ty, mText); mText.setTextAlign(Paint.Align.LEFT);
        }
    }

    /** Player marker: glow, three orbit ellipses and a heading arrow. */
    private void jimmy(Canvas c, float x, float y) {
        mFill.setShader(null); mFill.setColor(Color.argb(80, 110, 255, 140));
        c.drawCircle(x, y, 36, mFill);
        mStroke.setShader(null); mStroke.setStrokeWidth(2); mStroke.setColor(Color.argb(200, 200, 255, 210));
        mRect.set(x - 36, y - 12, x + 36, y + 12);
        c.save(); // three ellipses, 60 degrees apart
        for (int i = 0; i < 3; i++) { c.drawOval(mRect, mStroke); c.rotate(60, x, y); }
        c.restore();
        float s = 30;
        mPath.reset();
        // The tip lies 30 units along (mHx, mHy), the back corners behind it are offset sideways
        // along the perpendicular, and the notch is 0.35 back. The heading is not normalised, so
        // its length scales the arrow.
        mPath.moveTo(x + mHx * s, y + mHy * s);
        mPath.lineTo(x - mHx * s * .7f - mHy * s * .6f, y - mHy * s * .7f + mHx * s * .6f);
        mPath.lineTo(x - mHx * s * .35f, y - mHy * s * .35f);
        mPath.lineTo(x - mHx * s * .7f + mHy * s * .6f, y - mHy * s * .7f - mHx * s * .6f);
        mPath.close();
        mStroke.setColor(Color.rgb(10, 40, 18)); mStroke.setStrokeWidth(6);
        c.drawPath(mPath, mStroke); // keep the shape legible over the map
        mFill.setColor(Color.WHITE); c.drawPath(mPath, mFill);
    }

    // --- Chrome (prerendered) -------------------------------------------------------------

    private void buildChrome(int w, int h, float k, float ox, float oy) {
        // Both bitmaps are recycled and recreated at the view's size. The chrome copies the case
        // and adds the plates under the same translate and scale onDraw uses, so they line up with
        // the live widgets.
        if (mChrome != null) mChrome.recycle();
        mChrome = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mChromeW = w; mChromeH = h;
        if (mCase != null) mCase.recycle();
        mCase = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas bg = new Canvas(mCase);
        brushed(bg, 0, 0, w, h, Color.rgb(150, 156, 163), Color.rgb(112, 118, 126), 1); // brushed metal case

        Canvas c = new Canvas(mChrome);
        c.drawBitmap(mCase, 0, 0, null);
        c.save();
        c.translate(ox, oy); c.scale(k, k);
        // onDraw resets R_MAP.left to 440 before calling this, so the prerendered map plate is the
        // collapsed one. onDraw shows the chrome only left of 440 and draws the map plate
        // separately.
        for (RectF r : new RectF[] { R_HEAD, R_GAUGE, R_LEVEL, R_SHEET, R_MAP }) plate(c, r);
        lcd(c, R_HEAD.left + 18, R_HEAD.top + 18, R_HEAD.width() - 36, R_HEAD.height() - 36);
        dialFace(c, DIAL_X, DIAL_Y, DIAL_R);
        drawMapChrome(c);
        c.restore();
    }

    private void drawMapChrome(Canvas c) {
        // Its paint and rectangles are created on each call, which happens only when a chrome
        // bitmap is rebuilt. Three rings at 16% steps of the screen width and a crosshair through
        // the centre form the radar graticule.
        RectF o = new RectF(R_MAP.left + BEZEL, R_MAP.top + BEZEL, R_MAP.right - BEZEL, R_MAP.bottom - BEZEL);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(40, 44, 48)); // the CRT bezel recess
        RectF b = new RectF(o.left - 6, o.top - 6, o.right + 6, o.bottom + 6);
        c.drawRoundRect(b, 26, 26, p);
        p.setShader(new RadialGradient(o.centerX(), o.centerY(), o.height() * 0.7f,
                new int[] { Color.rgb(10, 34, 16), CRT_BG }, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(o, 20, 20, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setColor(Color.argb(120, 255, 255, 255));
        c.drawLine(b.left + 20, b.bottom + 1, b.right - 20, b.bottom + 1, p); // reflection glint
        p.setStrokeWidth(1.5f); p.setColor(Color.argb(40, 110, 255, 140));
        for (int i = 1; i <= 3; i++) c.drawCircle(o.centerX(), o.centerY(), o.width() * 0.16f * i, p);
        c.drawLine(o.left, o.centerY(), o.right, o.centerY(), p);
        c.drawLine(o.centerX(), o.top, o.centerX(), o.bottom, p);
    }

    /** Brushed metal: a linear gradient plus faint grain lines. */
    private void brushed(Canvas c, float l, float t, float r, float b, int c0, int c1, float k) {
        Paint p = new Paint();
        p.setShader(new LinearGradient(l, t, l + (r - l) * 0.3f, b, c0, c1, Shader.TileMode.CLAMP));
        c.drawRect(l, t, r, b, p);
        p.setShader(null); p.setStrokeWidth(1);
        // A fixed seed gives the same grain on every rebuild, so resizing does not reshuffle the
        // texture.
        Random rng = new Random(1234);
        for (float y = t; y < b; y += 1.5f) {
            int a = rng.nextInt(26);
            int v = rng.nextBoolean() ? 255 : 0;
            p.setColor(Color.argb(a, v, v, v));
            float w0 = rng.nextFloat() * (r - l) * 0.3f;
            c.drawLine(l + w0, y, l + w0 + (r - l) * (0.4f + rng.nextFloat() * 0.6f), y, p);
        }
    }

    /** A steel plate: diagonal gradient, grain, highlight/shadow rims, four screws. */
    private void plate(Canvas c, RectF r) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Drop shadow under the plate
        p.setColor(Color.argb(90, 0, 0, 0));
        mRect.set(r.left + 3, r.top + 5, r.right + 3, r.bottom + 5);
        c.drawRoundRect(mRect, 22, 22, p);
        p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, STEEL_HI, STEEL_LO, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, 22, 22, p); p.setShader(null);
        // Grain: subtle horizontal strokes
        p.setStrokeWidth(1);
        // Seeding from the plate's position gives each plate its own grain, which stays the same
        // across rebuilds.
        Random rng = new Random((long) (r.left * 31 + r.top));
        for (float y = r.top + 8; y < r.bottom - 8; y += 1.5f) {
            int a = rng.nextInt(30);
            p.setColor(rng.nextBoolean() ? Color.argb(a, 255, 255, 255) : Color.argb(a, 60, 60, 60));
            float x = r.left + 10 + rng.nextFloat() * r.width() * 0.25f, w = r.width() * (0.3f + rng.nextFloat() * 0.7f);
            c.drawLine(x, y, Math.min(r.right - 10, x + w), y, p);
        }
        // Rims: bright lit edge, then a dark shadow edge offset down and right
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setColor(Color.argb(170, 255, 255, 255));
        mRect.set(r.left + 1.5f, r.top + 1.5f, r.right - 1.5f, r.bottom - 1.5f);
        c.drawRoundRect(mRect, 21, 21, p);
        p.setColor(Color.argb(140, 40, 44, 50)); p.setStrokeWidth(2);
        mRect.set(r.left + 3, r.top + 4, r.right - 0.5f, r.bottom - 0.5f);
        c.drawRoundRect(mRect, 21, 21, p);
        p.setStyle(Paint.Style.FILL);
        float s = 13;
        screw(c, r.left + s, r.top + s, p); screw(c, r.right - s, r.top + s, p);
        screw(c, r.left + s, r.bottom - s, p); screw(c, r.right - s, r.bottom - s, p);
    }

    private void screw(Canvas c, float x, float y, Paint p) {
        // The highlight centre sits 2 units up and left of the head, so the screw looks domed.
        p.setShader(new RadialGradient(x - 2, y - 2, 7, new int[] { Color.rgb(245, 247, 250), Color.rgb(120, 126, 134) }, null, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, 6, p); p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.6f); p.setColor(Color.rgb(70, 74, 80));
        c.drawLine(x - 4, y + 2.5f, x + 4, y - 2.5f, p); // the slot
        p.setStrokeWidth(1); p.setColor(Color.argb(120, 0, 0, 0));
        c.drawCircle(x, y, 6, p); p.setStyle(Paint.Style.FILL);
    }

    /** The gauge's housing: a dark green face with a steel rim, colour zones and tick marks. */
    private void dialFace(Canvas c, float cx, float cy, float r) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new RadialGradient(cx, cy - r * 0.3f, r * 1.2f, new int[] { Color.rgb(18, 40, 24), Color.rgb(4, 12, 6) }, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(6); // the steel lip of the bezel
        p.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r, STEEL_HI, STEEL_LO, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r + 3, p); p.setShader(null);
        // Colour zones behind the ticks: red low, amber mid, green from 70
        RectF arc = new RectF(cx - r + 12, cy - r + 12, cx + r - 12, cy + r - 12);
        p.setStrokeWidth(8);
        // The arcs start at 150 degrees and cover 240 in total: 72 red (0-30%), 96 amber (30-70%)
        // and 72 green (70-100%). This matches energyColour and the needle sweep in dial.
        p.setColor(Color.argb(200, 255, 70, 60)); c.drawArc(arc, 150, 72, false, p);
        p.setColor(Color.argb(200, 255, 214, 60)); c.drawArc(arc, 222, 96, false, p);
        p.setColor(Color.argb(200, 96, 255, 110)); c.drawArc(arc, 318, 72, false, p);
        // Ticks: 11 marks, major every fifth
        p.setStrokeWidth(2); p.setColor(Color.argb(160, 110, 255, 140));
        // A tick every 24 degrees marks each 10%, with longer ticks at 0, 50 and 100%.
        for (int i = 0; i <= 10; i++) {
            double a = Math.toRadians(150 + i * 24);
            float r0 = r - 24, r1 = r - (i % 5 == 0 ? 36 : 30);
            c.drawLine(cx + (float) Math.cos(a) * r0, cy + (float) Math.sin(a) * r0,
                    cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1, p);
        }
    }

    /** The needle, coloured by the level, with a steel hub; nothing is drawn for a negative value. */
    private void dial(Canvas c, float cx, float cy, float r, float f) {
        // Values above 1 are clamped to a full reading.
        if (f < 0) return;
        f = Math.max(0, Math.min(1, f));
        // Canvas angles grow clockwise with y pointing down, so f = 0.5 gives 270 degrees,
        // straight up.
        double a = Math.toRadians(150 + f * 240); // sweep 240deg from bottom-left to bottom-right
        float nx = (float) Math.cos(a), ny = (float) Math.sin(a);
        mStroke.setShader(null); mStroke.setStrokeCap(Paint.Cap.ROUND); mStroke.setStrokeWidth(6);
        mStroke.setColor(energyColour(f * 100));
        // The needle starts 10 units behind the hub and stops 20 units short of the rim.
        c.drawLine(cx - nx * 10, cy - ny * 10, cx + nx * (r - 20), cy + ny * (r - 20), mStroke);
        mStroke.setStrokeCap(Paint.Cap.BUTT);
        mFill.setShader(null); mFill.setColor(STEEL_MID); c.drawCircle(cx, cy, 11, mFill);
        mFill.setColor(STEEL_HI); c.drawCircle(cx - 2, cy - 2, 6, mFill);
    }

    private static int energyColour(float pct) {
        return pct >= 70 ? LED_ON : (pct >= 30 ? WARN_YEL : WARN_RED);
    }

    /** Raised display well: shadow groove, LCD field, inset shading. */
    private void lcd(Canvas c, float x, float y, float w, float h) {
        // Three rounded rectangles are stacked: a white rim offset right and down, a dark bezel
        // offset left and up, then the field itself at exactly x, y, w, h. Callers can therefore
        // place content in the field's own coordinates.
        mFill.setShader(null);
        mFill.setColor(Color.argb(150, 255, 255, 255)); // lit groove rim
        mRect.set(x - 1, y - 1, x + w + 2, y + h + 2);
        c.drawRoundRect(mRect, 10, 10, mFill);
        mFill.setColor(Color.rgb(50, 54, 60)); // bezel
        mRect.set(x - 2, y - 2, x + w, y + h);
        c.drawRoundRect(mRect, 10, 10, mFill);
        mFill.setColor(LCD_BG); // the field itself
        mRect.set(x, y, x + w, y + h);
        c.drawRoundRect(mRect, 9, 9, mFill);
    }

    /** State light: 2 = lit + glow, 1 = dim, 0 = dark. */
    private void led(Canvas c, float x, float y, float r, int state, int colour) {
        mFill.setShader(null);
        if (state == 2) { // halo around a lit light
            mFill.setColor(Color.argb(70, Color.red(colour), Color.green(colour), Color.blue(colour)));
            c.drawCircle(x, y, r * 2.1f, mFill);
        }
        mFill.setColor(Color.rgb(60, 64, 70)); c.drawCircle(x, y, r + 2.5f, mFill); // rim
        // The dim state keeps 30% of each channel, so LED_ON (96, 255, 110) becomes (28, 76, 33).
        int fill = state == 2 ? colour : (state == 1 ? dim(colour) : STEEL_LO);
        mFill.setColor(fill); c.drawCircle(x, y, r, mFill);
        mFill.setColor(Color.argb(state == 2 ? 200 : 90, 255, 255, 255)); // specular
        c.drawCircle(x - r * 0.35f, y - r * 0.35f, r * 0.32f, mFill);
    }

    private static int dim(int colour) {
        return Color.rgb(Color.red(colour) * 3 / 10, Color.green(colour) * 3 / 10, Color.blue(colour) * 3 / 10);
    }

    /** Chunky chrome button with a lit glow when active. */
    private void button(Canvas c, float x, float y, float r, int state) {
        // The states match led's: 2 adds the glow and a green bevel, 1 gives a dim green bevel, 0
        // a steel one.
        mFill.setShader(null);
        if (state == 2) { // lit: the backlit-button glow
            mFill.setColor(Color.argb(90, 96, 255, 110));
            c.drawCircle(x, y, r + 14, mFill);
        }
        mFill.setColor(Color.rgb(60, 64, 70)); c.drawCircle(x, y, r + 6, mFill); // rim
        mFill.setColor(state == 2 ? LED_ON : (state == 1 ? LED_DIM : STEEL_LO));
        c.drawCircle(x, y, r + 4, mFill);                                        // bevel
        mFill.setColor(Color.rgb(196, 200, 206)); c.drawCircle(x, y, r, mFill);  // cap
        mFill.setColor(Color.rgb(226, 230, 234));                                 // dome
        c.drawCircle(x - 2, y - 2, r - 4, mFill);
    }

    /** Pill switch: dark groove, lighter cap, green outline when active. */
    private void pill(Canvas c, float x, float y, float w, float h, boolean active) {
        // A corner radius of h/2 gives fully round ends. The darker groove is drawn 2 units lower
        // as a shadow.
        mFill.setShader(null);
        mFill.setColor(Color.rgb(70, 74, 80));  // track groove
        mRect.set(x, y + 2, x + w, y + h + 2);
        c.drawRoundRect(mRect, h / 2, h / 2, mFill);
        mFill.setColor(active ? Color.rgb(214, 220, 216) : Color.rgb(170, 175, 181)); // lever
        mRect.set(x, y, x + w, y + h);
        c.drawRoundRect(mRect, h / 2, h / 2, mFill);
        if (active) { // backlight halo
            mStroke.setShader(null); mStroke.setStrokeWidth(2);
            mStroke.setColor(Color.argb(160, 96, 255, 110));
            c.drawRoundRect(mRect, h / 2, h / 2, mStroke);
        }
    }

    // --- Glyphs & text ----------------------------------------------------------------------

    private void drawIcon(Canvas c, Bitmap b, float cx, float cy, float size) {
        // The longer side is fitted to size and the aspect ratio is kept. Example: a 32x16 icon at
        // size 40 is drawn 40x20, centred on cx, cy.
        float s = size / Math.max(b.getWidth(), b.getHeight());
        float bw = b.getWidth() * s, bh = b.getHeight() * s;
        mRect.set(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2);
        c.drawBitmap(b, null, mRect, mBmp);
    }

    private void lcdText(Canvas c, String s, float x, float y, float size, int col) {
        mText.setTypeface(mMono); mText.setTextAlign(Paint.Align.LEFT);
        mText.setTextSize(size); mText.setColor(col); c.drawText(s, x, y, mText);
    }

    /** Machined-in text: bright highlight below, dark stamp above. */
    private void engraved(Canvas c, String s, float x, float y, float size, boolean center) {
        // This form aligns left or centre; the seven-argument form adds right alignment, which
        // takes precedence over centre.
        engraved(c, s, x, y, size, center, false);
    }

    /**
     * Alignment goes back to LEFT afterwards, so later text calls that do not set it start from
     * LEFT.
     */
    private void engraved(Canvas c, String s, float x, float y, float size, boolean center, boolean right) {
        mText.setTypeface(mBold);
        mText.setTextAlign(right ? Paint.Align.RIGHT : (center ? Paint.Align.CENTER : Paint.Align.LEFT));
        mText.setTextSize(size);
        mText.setColor(Color.argb(160, 255, 255, 255)); c.drawText(s, x, y + 1.5f, mText); // highlight edge
        mText.setColor(ENGRAVE); c.drawText(s, x, y, mText);                                // the stamp
        mText.setTextAlign(Paint.Align.LEFT);
    }

    // --- 7-segment rendering -----------------------------------------------------------------

    // Segment bitmask per digit: bit0=a (top) ... bit6=g (middle).
    private static final int[] SEGS = { 63, 6, 91, 79, 102, 109, 125, 7, 127, 111 };

    /**
     * Draws text in a seven-segment style with ghost (off) segments, padded on the left with
     * blank digits up to pad characters; ':' and '/' render as a colon/slash, '-' as a dash.
     */
    private void segText(Canvas c, String s, float x, float y, float h, int pad, int col) {
        // A digit is 0.55 of the height wide, with a gap of 0.18 of the height. pad counts
        // characters, not digits. Example: score "250" with pad 6 draws three ghost digits, then
        // 2, 5 and 0. Characters other than digits, '-', ':' and '/' advance one blank cell. SEGS
        // gives each digit's segment bits, and 0x40 is segment g alone, the dash.
        float w = h * 0.55f, gap = h * 0.18f;
        int lead = Math.max(0, pad - s.length());
        float cx = x;
        for (int i = 0; i < lead; i++) { seg(c, cx, y, w, h, 0, col); cx += w + gap; }
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') { seg(c, cx, y, w, h, SEGS[ch - '0'], col); cx += w + gap; }
            else if (ch == '-') { seg(c, cx, y, w, h, 0x40, col); cx += w + gap; }
            else if (ch == ':') {
                mFill.setShader(null); mFill.setColor(col);
                c.drawCircle(cx + w * 0.2f, y + h * 0.3f, h * 0.07f, mFill);
                c.drawCircle(cx + w * 0.2f, y + h * 0.7f, h * 0.07f, mFill);
                cx += w * 0.4f + gap;
            } else if (ch == '/') {
                mStroke.setShader(null); mStroke.setStrokeWidth(h * 0.1f); mStroke.setColor(col);
                c.drawLine(cx + w * 0.7f, y + h * 0.1f, cx + w * 0.1f, y + h * 0.9f, mStroke);
                cx += w * 0.8f + gap;
            } else cx += w + gap;
        }
    }

    private void seg(Canvas c, float x, float y, float w, float h, int mask, int col) {
        // t is the bar thickness, 12% of the height. Vertical bars are trimmed so they do not
        // overlap the horizontal ones. All seven segments are drawn, and unlit ones use LED_GHOST.
        float t = h * 0.12f, hh = h / 2;
        for (int s = 0; s < 7; s++) {
            boolean on = (mask & (1 << s)) != 0;
            mFill.setShader(null); mFill.setColor(on ? col : LED_GHOST);
            float l, t0, r, b;
            switch (s) { // a b c d e f g
                case 0: l = x + t;         t0 = y;            r = x + w - t;     b = y + t;         break;
                case 1: l = x + w - t;     t0 = y + t * 0.7f; r = x + w;         b = y + hh - t*0.3f; break;
                case 2: l = x + w - t;     t0 = y + hh + t*0.3f; r = x + w;      b = y + h - t*0.7f; break;
                case 3: l = x + t;         t0 = y + h - t;    r = x + w - t;     b = y + h;         break;
                case 4: l = x;             t0 = y + hh + t*0.3f; r = x + t;      b = y + h - t*0.7f; break;
                case 5: l = x;             t0 = y + t * 0.7f; r = x + t;         b = y + hh - t*0.3f; break;
                default:l = x + t;         t0 = y + hh - t*0.5f; r = x + w - t;  b = y + hh + t*0.5f; break;
            }
            mRect.set(l, t0, r, b);
            c.drawRoundRect(mRect, t / 2, t / 2, mFill);
        }
    }

    // --- Marker glyphs, scaled to the marker size ----------------------------------------------

    private void atom(Canvas c, float x, float y, float r, int col) {
        // Three ellipses 0.38 as tall as wide are rotated 60 degrees apart around a nucleus of
        // 0.22 r. The stroke width scales with r but stays at least 1.5.
        mStroke.setShader(null); mStroke.setStrokeWidth(Math.max(1.5f, r * 0.14f)); mStroke.setColor(col);
        mRect.set(x - r, y - r * 0.38f, x + r, y + r * 0.38f);
        c.save();
        for (int i = 0; i < 3; i++) { c.drawOval(mRect, mStroke); c.rotate(60, x, y); }
        c.restore();
        mFill.setShader(null); mFill.setColor(col); c.drawCircle(x, y, r * 0.22f, mFill);
    }

    private void star(Canvas c, float x, float y, float r, int col) {
        mFill.setShader(null); mFill.setColor(col); mPath.reset();
        // Eight points alternate between radius r and 0.32 r, starting at the top, to form a
        // four-pointed star.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8 - Math.PI / 2;
            float rr = i % 2 == 0 ? r : r * 0.32f;
            float px = x + (float) Math.cos(a) * rr, py = y + (float) Math.sin(a) * rr;
            if (i == 0) mPath.moveTo(px, py); else mPath.lineTo(px, py);
        }
        mPath.close(); c.drawPath(mPath, mFill);
    }

    private void flag(Canvas c, float x, float y, float r, int col) {
        // The pole stands half of r left of x, from y - r to y + r, and the pennant fills its
        // upper half.
        mStroke.setShader(null); mStroke.setStrokeWidth(Math.max(2, r * 0.18f)); mStroke.setColor(col);
        c.drawLine(x - r * 0.5f, y + r, x - r * 0.5f, y - r, mStroke); // pole
        mFill.setShader(null); mFill.setColor(col); mPath.reset();
        mPath.moveTo(x - r * 0.5f, y - r); mPath.lineTo(x + r, y - r * 0.5f); mPath.lineTo(x - r * 0.5f, y);
        mPath.close(); c.drawPath(mPath, mFill);
    }

    /**
     * Unknown codes give an empty string, so drawHeader prints no mode text.
     */
    private static String modeName(int m) {
        switch (m) {
            case 0: return "START";
            case 1: return "LOADING";
            case 2: return "SAVING";
            case 3: return "CUT SCENE";
            case 4: return "MENU";
            case 5: return "PLAYING";
            case 6: return "PAUSED";
            default: return "";
        }
    }
}
