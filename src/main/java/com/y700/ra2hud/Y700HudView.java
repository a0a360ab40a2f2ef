/*
 * A full-screen touch overlay that turns finger gestures into mouse, pan, zoom and command calls
 * on a VeraBridgeClient and draws HUD widgets over the playfield. A Choreographer frame loop polls
 * HudState about every 32 ms, applies pan inertia, opens the long-press radial wheel, arms squad
 * overwrites, eases animations and requests redraws. onTouchEvent screens each event and hands it
 * to a Mode state machine, which either captures a widget (cancel, squad fan, zoom bar, deploy,
 * aim confirm, filter strip) or drives box selection, aim hover, two-finger pan and the radial
 * wheel. computeLayout rebuilds the widget rects from view size, cutout insets and the editable
 * layout fields, so it runs before hit tests and drawing. An edit mode moves and resizes the
 * cancel and squad buttons and saves them to SharedPreferences.
 */
package com.y700.ra2hud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements FrameCallback so that doFrame is the per-frame tick; the callback is one-shot, so
 * doFrame reposts itself through syncChoreographer while the view is attached and in the
 * foreground.
 */
final class Y700HudView extends View implements Choreographer.FrameCallback {

    // =========================================================================
    // Logging / persistence
    // =========================================================================
    private static final String TAG = "Y700Hud";
    /**
     * Private preferences file that holds the nine editable layout values plus a version number.
     */
    private static final String PREFS_NAME = "y700_hud_prefs";
    /**
     * Stored data whose "prefs_ver" is below this number is wiped and replaced by defaults in
     * loadLayoutPrefs. A fresh install reads 0 and takes the same path, which also writes the
     * defaults.
     */
    private static final int PREFS_VER = 3;

    // =========================================================================
    // Gesture tuning
    // =========================================================================
    private static final float SNAP_CENTERLINE_DP = 14f;

    // =========================================================================
    // Layout defaults / clamps
    // =========================================================================
    private static final float DEF_CANCEL_X_DP = 152f;
    /**
     * The vertical position is kept as a fraction of view height, while X is kept in dp. On a 1600
     * px tall view, 0.726 puts the cancel centre at 1161.6 px before computeLayout clamps it.
     */
    private static final float DEF_CANCEL_Y_FRAC = 0.726f;
    /**
     * Diameter in dp; computeLayout halves the pixel value to get cancelR.
     */
    private static final float DEF_CANCEL_D_DP = 88f;
    /**
     * Idle border alpha. drawLeftCircularButtons also divides it by 0.36 to scale the fill, inner
     * ring, ticks and icon, so this default gives a scale of exactly 1.
     */
    private static final float DEF_CANCEL_IDLE_OP = 0.36f;

    private static final float DEF_GROUP_X_DP = 152f;
    private static final float DEF_GROUP_Y_FRAC = 0.58f;
    private static final float DEF_GROUP_D_DP = 64f;
    /**
     * Radial thickness of the squad fan ring beyond its inner radius, which is groupR + 9 dp.
     */
    private static final float DEF_GROUP_RING_THICK_DP = 36f;
    private static final float DEF_GROUP_IDLE_OP = 0.36f;

    /**
     * Diameter bounds for both buttons, used by loadLayoutPrefs clamping and as the range of edit
     * slider 0.
     */
    private static final float MIN_D_DP = 48f;
    private static final float MAX_D_DP = 116f;
    /**
     * Idle opacity bounds, used both when loading and as the range of edit slider 2.
     */
    private static final float MIN_IDLE_OP = 0.15f;
    private static final float MAX_IDLE_OP = 0.85f;
    /**
     * Ring thickness bounds for the squad fan, the range of edit slider 1.
     */
    private static final float MIN_RING_THICK_DP = 26f;
    private static final float MAX_RING_THICK_DP = 58f;

    /**
     * Three zoom detents. Index 1 is the 1.0 level, which applyZoomDetent reaches with a
     * middle-button reset rather than a wheel step. The knob position for index i is i * 0.5 along
     * the track.
     */
    private static final float[] ZOOM_LEVELS = {0.75f, 1.00f, 1.25f};
    /**
     * Indexed by zoomIndex for the collapsed pill; ZOOM_SHORT below labels the three tick marks on
     * the expanded track.
     */
    private static final String[] ZOOM_LABELS = {"0.75×", "1.0×", "1.25×"};
    private static final String[] ZOOM_SHORT = {"0.75", "1.0", "1.25"};

    /**
     * An expanded zoom bar collapses after 4.5 s with no interaction, unless its knob is being
     * dragged or edit mode is on.
     */
    private static final long ZOOM_AUTO_COLLAPSE_MS = 4500L;
    /**
     * Minimum gap between state polls, so the bridge is read at most about 31 times per second.
     */
    private static final long STATE_POLL_INTERVAL_MS = 32L;
    /**
     * A single finger held still for 260 ms opens the radial wheel. From 110 ms (the next
     * constant) a charge ring is drawn whose progress runs from 0 at 110 ms to full at 260 ms.
     */
    private static final long HOLD_RADIAL_MS = 260L;
    private static final long HOLD_FEEDBACK_DELAY_MS = 110L;
    /**
     * A second finger that lands within 100 ms of the first, while the box drag has travelled
     * under 26 dp, turns the box drag into a two-finger gesture.
     */
    private static final long INFANT_BOX_GRACE_MS = 100L;

    /**
     * A two-finger touch that lifts within 260 ms without 10 dp of midpoint travel counts as a
     * tap: it cancels aim or deselects.
     */
    private static final long TWO_FINGER_TAP_MS = 260L;
    /**
     * A second single tap within 320 ms and 28 dp of the previous one is a double tap.
     */
    private static final long DOUBLE_TAP_MS = 320L;

    // =========================================================================
    // Group fan constants
    // =========================================================================
    private static final long GROUP_OVERWRITE_HOLD_MS = 420L;

    // =========================================================================
    // Core state
    // =========================================================================
    private final VeraBridgeClient client;
    /**
     * Parsed game state, refreshed from the client's raw string in doFrame; hit tests and drawing
     * read it.
     */
    private final HudState state = new HudState();
    /**
     * Drawing helper built with the display density; its dp() converts dp to pixels and its draw
     * methods render every widget.
     */
    private final GlassStyle ui;
    private final SharedPreferences prefs;

    // =========================================================================
    // Editable layout
    // =========================================================================
    private float cancelXDp = DEF_CANCEL_X_DP;
    /**
     * Fraction of view height, clamped to 0.12–0.90 both on load and while dragging in edit mode.
     */
    private float cancelYFrac = DEF_CANCEL_Y_FRAC;
    private float cancelDDp = DEF_CANCEL_D_DP;
    private float cancelIdleOp = DEF_CANCEL_IDLE_OP;

    private float groupXDp = DEF_GROUP_X_DP;
    private float groupYFrac = DEF_GROUP_Y_FRAC;
    private float groupDDp = DEF_GROUP_D_DP;
    private float groupIdleOp = DEF_GROUP_IDLE_OP;
    /**
     * The ring thickness has no cancel-button counterpart; it sizes only the squad fan.
     */
    private float groupRingThickDp = DEF_GROUP_RING_THICK_DP;

    /**
     * While true, handleEditTouch takes every touch and onDraw shows only the buttons and the edit
     * panel.
     */
    private boolean editMode = false;
    private int editTarget = 0; // 0=cancel, 1=group
    /**
     * The values 10, 11 and 12 are 10 plus the slider row index, so editDragKind - 10 indexes
     * editSliderTrackRects.
     */
    private int editDragKind = 0; // 0=none, 1=cancel, 2=group, 10/11/12=slider
    /**
     * Only this pointer moves the dragged button or slider; other fingers are ignored until it
     * lifts.
     */
    private int editPointerId = -1;
    /**
     * Offset from the touch point to the button centre at touch-down, so the button keeps its grip
     * point instead of jumping its centre under the finger.
     */
    private float editDragOffX = 0f, editDragOffY = 0f;
    /**
     * True while the dragged button's centre x is snapped to the other button's centre; snapGuideX
     * is that x in pixels, used to draw the dashed guide.
     */
    private boolean snapGuideActive = false;
    private float snapGuideX = 0f;

    // =========================================================================
    // Safe area insets
    // =========================================================================
    private int insetL = 0, insetT = 0, insetR = 0, insetB = 0;

    // =========================================================================
    // Animation / timing
    // =========================================================================
    private boolean foreground = true;
    /**
     * attached and foreground must both be true for the frame loop to run.
     */
    private boolean attached = false;
    /**
     * Guards against posting the frame callback twice; doFrame clears it on entry and
     * syncChoreographer sets it again.
     */
    private boolean frameScheduled = false;
    /**
     * Previous frame time in System.nanoTime units, the same time base Choreographer passes to
     * doFrame, so the first dt after a restart is measured from the time of posting.
     */
    private long lastFrameNs = 0L;
    private long lastStatePollMs = 0L;

    /**
     * Four animation values in 0..1, each moved toward a 0 or 1 target by stepAnim in doFrame and
     * read as alpha or scale when drawing.
     */
    private float deployAlpha = 0f;
    private float zoomExpandAnim = 0f;
    private float groupFanAnim = 0f;
    private float radialAnim = 0f;

    // =========================================================================
    // Zoom
    // =========================================================================
    private int zoomIndex = 1;
    /**
     * zoomExpanded is the logical state; zoomExpandAnim follows it over about 90 ms.
     */
    private boolean zoomExpanded = false;
    private boolean zoomDragging = false;
    /**
     * Knob position along the track in 0..1. The detents sit at 0, 0.5 and 1; between them the
     * knob can rest off-detent during a drag.
     */
    private float zoomKnobNorm = 0.5f;
    /**
     * Refreshed by zoom interactions; doFrame compares it with ZOOM_AUTO_COLLAPSE_MS.
     */
    private long zoomLastInteractMs = 0L;

    // =========================================================================
    // Group fan
    // =========================================================================
    private static final class FanItem {
        /**
         * Squad number 1–9 this sector stands for; for an add sector it is the empty slot that
         * will receive the current selection.
         */
        final int slot;
        final boolean isAdd;
        final String label;
        /**
         * Sector centre in degrees as returned by atan2 on screen coordinates, where y grows
         * downward, so -90 points up and 90 points down.
         */
        final float centerDeg;
        /**
         * Angular width of the sector; updateGroupFan counts a touch within plus or minus half
         * this width of centerDeg as a hit.
         */
        final float stepDeg;
        FanItem(int s, boolean a, String l, float c, float st) {
            slot = s; isAdd = a; label = l; centerDeg = c; stepDeg = st;
        }
    }
    /**
     * Rebuilt from the group counts at each fan touch-down, and lazily when empty during an update
     * or draw.
     */
    private final List<FanItem> fanItems = new ArrayList<>();
    /**
     * True from the fan touch-down until commitGroupFan or resetAllGestures; while true the cancel
     * button cannot be captured and the deploy badge fades out.
     */
    private boolean groupFanOpen = false;
    /**
     * The pointer that opened the fan; only its moves and lift update or commit the fan.
     */
    private int groupFanPointerId = -1;
    private float groupFanCurX = 0f, groupFanCurY = 0f;
    /**
     * Index into fanItems under the finger, or -1 when none; groupFanHoverSlot of 0 means no slot
     * is targeted.
     */
    private int groupFanHoverIdx = -1;
    private int groupFanHoverSlot = 0;
    private boolean groupFanHoverIsAdd = false;
    /**
     * Armed by dragging past the outer ring of a populated sector; release then clears that squad.
     */
    private boolean groupFanDisbandArmed = false;
    /**
     * Armed by doFrame after GROUP_OVERWRITE_HOLD_MS of hovering a populated sector while own
     * units are selected; release then reassigns the squad.
     */
    private boolean groupFanOverwriteArmed = false;
    /**
     * When the current hover sector was entered, the start of the overwrite hold timer.
     */
    private long groupFanHoverSinceMs = 0L;

    /**
     * A repeated select of the same squad within 1200 ms passes center=true to groupSelect.
     */
    private int lastSelectedGroup = 0;
    private long lastSelectedGroupMs = 0L;

    // =========================================================================
    // Gesture state machine
    // =========================================================================
    private enum Mode {
        /**
         * PENDING_1 is a single finger whose intent is undecided (tap, box drag or hold).
         * WAIT_ALL_UP swallows the rest of a gesture after it has committed. The WIDGET_ modes
         * mean a HUD widget captured the touch.
         */
        IDLE, PENDING_1, BOX_DRAG, AIM_DRAG, RADIAL_HOLD, TWO_FINGER, WAIT_ALL_UP,
        WIDGET_TAP, WIDGET_ZOOM, WIDGET_GROUP_FAN
    }
    /**
     * Set back to IDLE on ACTION_UP, ACTION_CANCEL and resetAllGestures; onTouchEvent declines
     * non-down events while it is IDLE.
     */
    private Mode mode = Mode.IDLE;

    /**
     * p0 is the first finger of the gesture and p1 the second one in a two-finger gesture; -1
     * means no pointer.
     */
    private int p0Id = -1, p1Id = -1;
    private float p0StartX, p0StartY, p0CurX, p0CurY;
    private float p1CurX, p1CurY;
    /**
     * Uptime of the first finger's down; reused as the down time of synthetic mouse events so the
     * whole drag shares one down time.
     */
    private long p0DownMs = 0L;
    /**
     * Greatest distance from the start point during a box drag, used to decide whether a second
     * finger may still turn it into a pan.
     */
    private float boxMaxDist = 0f;

    /**
     * Midpoint of the two fingers at the previous move; each move pans by the change in midpoint.
     */
    private float twoMidX, twoMidY;
    /**
     * Total midpoint travel in pixels; above 10 dp the gesture becomes a pan and can no longer be
     * a two-finger tap.
     */
    private float twoTravel = 0f;
    private long twoStartMs = 0L;
    private boolean twoMoved = false;
    /**
     * Set when two fingers start and cleared by movement or by the tap firing.
     */
    private boolean twoTapPending = false;

    /**
     * Inertial pan velocity in dp per second, smoothed by recordPanVelocity and decayed by doFrame
     * after the fingers lift.
     */
    private float panVelDpX = 0f, panVelDpY = 0f;
    private long lastPanSampleMs = 0L;
    private boolean hasPanVel = false;

    /**
     * Time and place of the previous single tap, for double-tap detection; lastTapMs is zeroed
     * after a double tap so a third tap cannot chain into another.
     */
    private long lastTapMs = 0L;
    private float lastTapX = 0f, lastTapY = 0f;

    // Radial context
    private enum RadialContext { NONE, UNITS, BUILDING, GLOBAL }
    /**
     * Chosen when the wheel opens and decides both the labels drawn and the action committed.
     */
    private RadialContext radialCtx = RadialContext.NONE;
    /**
     * 0 up, 1 right, 2 down, 3 left, or -1 when the finger is within the hub, in which case
     * release does nothing.
     */
    private int radialSector = -1;
    /**
     * radialCx/Cy is the wheel centre clamped to fit on screen; radialHoldWorld is the unclamped
     * press point that the click orders target.
     */
    private float radialCx, radialCy, radialHoldWorldX, radialHoldWorldY;

    // Widget state
    private int capturedWidget = 0;
    /**
     * Whether the finger is still within the captured widget plus slop; a release outside cancels
     * the tap and the widget draws unpressed.
     */
    private boolean widgetTapInside = false;

    // =========================================================================
    // Visual effects
    // =========================================================================
    private static final class Ripple {
        /**
         * age and dur are in seconds; doFrame advances age and removes the ripple once it reaches
         * dur.
         */
        float x, y, age, dur;
        int rgb;
    }
    /**
     * Capped at six entries by spawnRipple, which drops the oldest.
     */
    private final List<Ripple> ripples = new ArrayList<>();

    // =========================================================================
    // Layout rects (computed by computeLayout)
    // =========================================================================
    private final RectF zoomCollapsedRect = new RectF();
    /**
     * The expanded bar is split left to right into the track, three 36 dp buttons and a collapse
     * column.
     */
    private final RectF zoomBarRect = new RectF();
    private final RectF zoomTrackRect = new RectF();
    private final RectF zoomBaseRect = new RectF();
    private final RectF zoomAlertRect = new RectF();
    private final RectF zoomEditRect = new RectF();
    private final RectF zoomCollapseRect = new RectF();

    /**
     * Placed next to the cancel button; visible and tappable only while deployAlpha exceeds 0.2.
     */
    private final RectF deployBadgeRect = new RectF();
    /**
     * Emptied on each layout pass unless aiming, so hit tests against it fail when there is no
     * aim.
     */
    private final RectF aimOkRect = new RectF();
    /**
     * Parallel lists: filterRects[i] shows filterItems[i]. The rect list can be shorter when the
     * strip overflows the playfield, so rect indexes are always valid item indexes.
     */
    private final List<RectF> filterRects = new ArrayList<>();
    private final List<HudState.SelItem> filterItems = new ArrayList<>();

    /**
     * Pixel centres and radii from computeLayout, shared by hit tests, gesture exclusion, edit
     * dragging and drawing.
     */
    private float cancelCx, cancelCy, cancelR;
    private float groupCx, groupCy, groupR;
    /**
     * Scratch rect reused by several draw methods; each sets it just before use.
     */
    private final RectF tmpRect = new RectF();

    private final RectF editPanelRect = new RectF();
    private final RectF editTabCancelRect = new RectF();
    private final RectF editTabGroupRect = new RectF();
    /**
     * Row rects take the touch for each slider; the narrower track rects map x to a value and are
     * drawn as the slider line.
     */
    private final RectF[] editSliderRowRects = new RectF[]{
            new RectF(), new RectF(), new RectF()
    };
    private final RectF[] editSliderTrackRects = new RectF[]{
            new RectF(), new RectF(), new RectF()
    };
    private final RectF editBtnSaveRect = new RectF();
    private final RectF editBtnResetRect = new RectF();
    private final RectF editBtnCancelRect = new RectF();

    // =========================================================================
    // Paints
    // =========================================================================
    private final Paint boxFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering smooths unit portraits scaled into the filter strip cells.
     */
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // =========================================================================
    // Constructor
    // =========================================================================
    Y700HudView(Context ctx, VeraBridgeClient client) {
        super(ctx);
        this.client = client;
        // The style helper needs display density before any paint width below is set in dp.
        this.ui = new GlassStyle(ctx.getResources().getDisplayMetrics().density);
        this.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Loads saved layout before the first computeLayout, so the first frame already uses the
        // user's positions.
        loadLayoutPrefs();

        // Ensures onDraw is called for this view.
        setWillNotDraw(false);
        // Not clickable or focusable, so touches this view declines in onTouchEvent fall through
        // to the views beneath it.
        setClickable(false);
        setFocusable(false);

        boxFillPaint.setStyle(Paint.Style.FILL);
        boxFillPaint.setColor(0x18FFFFFF);
        boxStrokePaint.setStyle(Paint.Style.STROKE);
        boxStrokePaint.setStrokeWidth(ui.dp(1.2f));
        boxStrokePaint.setColor(0xD8FFFFFF);

        dashGuidePaint.setStyle(Paint.Style.STROKE);
        dashGuidePaint.setStrokeWidth(ui.dp(1.2f));
        dashGuidePaint.setColor(0xE0C8F6FF);
        // Dash pattern of 6 dp drawn and 4 dp gap for the snap guide; the selection ring below
        // uses 5 dp and 4 dp.
        dashGuidePaint.setPathEffect(new DashPathEffect(new float[]{ui.dp(6), ui.dp(4)}, 0));

        dashSelectPaint.setStyle(Paint.Style.STROKE);
        dashSelectPaint.setStrokeWidth(ui.dp(1.4f));
        dashSelectPaint.setColor(0xE8FFFFFF);
        dashSelectPaint.setPathEffect(new DashPathEffect(new float[]{ui.dp(5), ui.dp(4)}, 0));

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.SQUARE);

        // Insets are returned unchanged, so they are only observed here, not consumed.
        setOnApplyWindowInsetsListener((v, insets) -> {
            updateInsets(insets);
            return insets;
        });
    }

    // =========================================================================
    // Preferences
    // =========================================================================
    private void loadLayoutPrefs() {
        // Any failure while reading falls back to defaults instead of propagating out of the
        // constructor.
        try {
            int ver = prefs.getInt("prefs_ver", 0);
            // Older or missing data is cleared and replaced with defaults, which are written back
            // at once so the next launch reads the current version.
            if (ver < PREFS_VER) {
                Log.i(TAG, "Migrating " + PREFS_NAME + " from ver=" + ver + " to v" + PREFS_VER + " defaults");
                prefs.edit().clear().apply();
                resetLayoutDefaults();
                saveLayoutPrefs();
                return;
            }
            // Each value is clamped on load, so hand-edited or out-of-range preferences cannot
            // place a button outside the bounds the editor allows.
            cancelXDp = clamp(prefs.getFloat("cancel_x_dp", DEF_CANCEL_X_DP), 40f, 960f);
            cancelYFrac = clamp(prefs.getFloat("cancel_y", DEF_CANCEL_Y_FRAC), 0.12f, 0.90f);
            cancelDDp = clamp(prefs.getFloat("cancel_d", DEF_CANCEL_D_DP), MIN_D_DP, MAX_D_DP);
            cancelIdleOp = clamp(prefs.getFloat("cancel_idle_op", DEF_CANCEL_IDLE_OP), MIN_IDLE_OP, MAX_IDLE_OP);

            groupXDp = clamp(prefs.getFloat("group_x_dp", DEF_GROUP_X_DP), 40f, 960f);
            groupYFrac = clamp(prefs.getFloat("group_y", DEF_GROUP_Y_FRAC), 0.12f, 0.90f);
            groupDDp = clamp(prefs.getFloat("group_d", DEF_GROUP_D_DP), MIN_D_DP, MAX_D_DP);
            groupIdleOp = clamp(prefs.getFloat("group_idle_op", DEF_GROUP_IDLE_OP), MIN_IDLE_OP, MAX_IDLE_OP);
            groupRingThickDp = clamp(prefs.getFloat("group_ring_thick", DEF_GROUP_RING_THICK_DP), MIN_RING_THICK_DP, MAX_RING_THICK_DP);
        } catch (Throwable t) {
            // On failure the fields revert to defaults but nothing is written back.
            Log.w(TAG, "Failed to load layout prefs, using v3 defaults: " + t.getMessage());
            resetLayoutDefaults();
        }
    }

    /**
     * Writes the version and all nine values in one editor with apply(), which commits in memory
     * now and to disk asynchronously.
     */
    private void saveLayoutPrefs() {
        prefs.edit()
                .putInt("prefs_ver", PREFS_VER)
                .putFloat("cancel_x_dp", cancelXDp)
                .putFloat("cancel_y", cancelYFrac)
                .putFloat("cancel_d", cancelDDp)
                .putFloat("cancel_idle_op", cancelIdleOp)
                .putFloat("group_x_dp", groupXDp)
                .putFloat("group_y", groupYFrac)
                .putFloat("group_d", groupDDp)
                .putFloat("group_idle_op", groupIdleOp)
                .putFloat("group_ring_thick", groupRingThickDp)
                .apply();
        // Opacities are logged as percentages, so 0.36 shows as 36%.
        Log.i(TAG, String.format(
                "v3 layout saved: cancel=(x=%.0fdp,y=%.3f,d=%.0fdp,op=%.0f%%) group=(x=%.0fdp,y=%.3f,d=%.0fdp,ring=%.0fdp,op=%.0f%%)",
                cancelXDp, cancelYFrac, cancelDDp, cancelIdleOp * 100f,
                groupXDp, groupYFrac, groupDDp, groupRingThickDp, groupIdleOp * 100f));
    }

    /**
     * Resets only the in-memory fields; nothing is persisted until saveLayoutPrefs, so the edit
     * panel's Reset still honours Cancel.
     */
    private void resetLayoutDefaults() {
        cancelXDp = DEF_CANCEL_X_DP;
        cancelYFrac = DEF_CANCEL_Y_FRAC;
        cancelDDp = DEF_CANCEL_D_DP;
        cancelIdleOp = DEF_CANCEL_IDLE_OP;
        groupXDp = DEF_GROUP_X_DP;
        groupYFrac = DEF_GROUP_Y_FRAC;
        groupDDp = DEF_GROUP_D_DP;
        groupIdleOp = DEF_GROUP_IDLE_OP;
        groupRingThickDp = DEF_GROUP_RING_THICK_DP;
    }

    // =========================================================================
    // Edit mode
    // =========================================================================
    private float snapCancelX, snapCancelY, snapCancelD, snapCancelOp;
    /**
     * Snapshot taken on entering edit mode and restored by exitEditMode(false).
     */
    private float snapGroupX, snapGroupY, snapGroupD, snapGroupOp, snapRingThick;

    /**
     * Snapshots the layout, selects the cancel button for editing, collapses the zoom bar and ends
     * any gesture, sending a mouse cancel if a box drag was in progress.
     */
    private void enterEditMode() {
        snapCancelX = cancelXDp; snapCancelY = cancelYFrac;
        snapCancelD = cancelDDp; snapCancelOp = cancelIdleOp;
        snapGroupX = groupXDp; snapGroupY = groupYFrac;
        snapGroupD = groupDDp; snapGroupOp = groupIdleOp;
        snapRingThick = groupRingThickDp;
        editMode = true; editTarget = 0; editDragKind = 0; editPointerId = -1; snapGuideActive = false;
        zoomExpanded = false; zoomDragging = false;
        // Passing true makes an active box drag send ACTION_CANCEL to the game rather than leave a
        // mouse button held.
        resetAllGestures(true);
        haptic(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    /**
     * commit true saves and refreshes gesture exclusion for the new positions; false restores the
     * snapshot. In both cases any edit drag ends.
     */
    private void exitEditMode(boolean commit) {
        if (commit) {
            saveLayoutPrefs();
            updateGestureExclusion();
            haptic(HapticFeedbackConstants.CONFIRM);
        } else {
            cancelXDp = snapCancelX; cancelYFrac = snapCancelY;
            cancelDDp = snapCancelD; cancelIdleOp = snapCancelOp;
            groupXDp = snapGroupX; groupYFrac = snapGroupY;
            groupDDp = snapGroupD; groupIdleOp = snapGroupOp;
            groupRingThickDp = snapRingThick;
            haptic(HapticFeedbackConstants.CLOCK_TICK);
        }
        editMode = false; editDragKind = 0; editPointerId = -1; snapGuideActive = false;
        invalidate();
    }

    // =========================================================================
    // Insets
    // =========================================================================
    private void updateInsets(WindowInsets insets) {
        // Only display cutout insets are used; other system bar insets are ignored.
        if (insets == null) return;
        // From API 30 the insets object supplies cutout insets directly; on API 28–29 they come
        // from the DisplayCutout, and below that the fields keep their previous values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets i = insets.getInsets(WindowInsets.Type.displayCutout());
            insetL = i.left; insetT = i.top; insetR = i.right; insetB = i.bottom;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            insetL = insets.getDisplayCutout().getSafeInsetLeft();
            insetT = insets.getDisplayCutout().getSafeInsetTop();
            insetR = insets.getDisplayCutout().getSafeInsetRight();
            insetB = insets.getDisplayCutout().getSafeInsetBottom();
        }
        // The safe area is reported right away when the view has a size and a live game is
        // running.
        reportSafeAreaIfReady();
    }

    /**
     * Reports the cutout-free area as fractions of the view. With w=2560, insetL=80 and insetR=0:
     * x = 0.03125 and width = 2480/2560 = 0.96875. Math.max(1, …) keeps the width and height above
     * zero when insets exceed the view.
     */
    private void reportSafeAreaIfReady() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0 || !state.inLiveGame()) return;
        float x = insetL / (float) w;
        float y = insetT / (float) h;
        float sw = Math.max(1, w - insetL - insetR) / (float) w;
        float sh = Math.max(1, h - insetT - insetB) / (float) h;
        client.reportSafeAreaNormalized(x, y, sw, sh);
    }

    // =========================================================================
    // Gesture exclusion
    // =========================================================================
    private void updateGestureExclusion() {
        // System gesture exclusion exists from API 29; earlier versions skip it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Refreshes the button centres, because this can run before any draw has computed them.
        computeLayout();

        // Only a button whose left edge comes within 44 dp of the view's left edge asks for
        // exclusion of the back gesture.
        float edge = ui.dp(44);
        float minTop = Float.MAX_VALUE, maxBot = -Float.MAX_VALUE;
        int maxStrip = 0;
        if ((cancelCx - cancelR) < edge) {
            minTop = Math.min(minTop, cancelCy - cancelR);
            maxBot = Math.max(maxBot, cancelCy + cancelR);
            maxStrip = Math.max(maxStrip, Math.round(cancelCx + cancelR));
        }
        if ((groupCx - groupR) < edge) {
            minTop = Math.min(minTop, groupCy - groupR);
            maxBot = Math.max(maxBot, groupCy + groupR);
            maxStrip = Math.max(maxStrip, Math.round(groupCx + groupR));
        }
        // The sentinels stay crossed (MAX_VALUE above -MAX_VALUE) when neither button qualified,
        // which clears any earlier exclusion.
        if (minTop >= maxBot) {
            setSystemGestureExclusionRects(Collections.emptyList());
            return;
        }
        // Strip width is the right edge of the buttons clamped between 44 and 120 dp; a maximum
        // strip of 200 px at density 2 stays 200, since it lies between 88 and 240.
        int strip = Math.min(Math.round(ui.dp(120)), Math.max(Math.round(ui.dp(44)), maxStrip));
        int maxSpan = Math.min(h, Math.round(ui.dp(200)));
        // The height covers the buttons, at least 64 dp and at most the smaller of the view height
        // and 200 dp. At density 2 with h=1600, minTop=900 and maxBot=1200: span = min(400,
        // max(128, 300)) = 300.
        int span = Math.min(maxSpan, Math.max(Math.round(ui.dp(64)), Math.round(maxBot - minTop)));
        int center = Math.round((minTop + maxBot) * 0.5f);
        // Centres the strip on the buttons and keeps it inside the view: in the example above,
        // centre 1050 gives top = max(0, min(1300, 900)) = 900.
        int top = Math.max(0, Math.min(h - span, center - span / 2));
        List<Rect> rects = new ArrayList<>();
        rects.add(new Rect(0, top, strip, top + span));
        setSystemGestureExclusionRects(rects);
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Asks for a fresh inset dispatch so the listener set in the constructor fills the cutout
        // fields.
        requestApplyInsets();
        // Starts the frame loop, provided the HUD is in the foreground.
        syncChoreographer();
    }

    /**
     * Stops the loop before clearing gestures; no mouse cancel is sent because the window is going
     * away.
     */
    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        stopChoreographer();
        resetAllGestures(false);
        super.onDetachedFromWindow();
    }

    /**
     * Losing focus ends every gesture, with a mouse cancel for an active box drag, and drops any
     * edit-mode drag.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            resetAllGestures(true);
            editDragKind = 0; editPointerId = -1; snapGuideActive = false;
            invalidate();
        }
    }

    /**
     * Layout changes can move the clamped buttons and change the view size, so exclusion rects and
     * the safe area are recomputed after each pass.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateGestureExclusion();
        reportSafeAreaIfReady();
    }

    /**
     * Called from outside the view. Moving to the background ends gestures without a mouse cancel
     * and stops the loop; returning restarts it.
     */
    void setHudForeground(boolean fg) {
        foreground = fg;
        if (!fg) {
            resetAllGestures(false);
            stopChoreographer();
        } else {
            syncChoreographer();
        }
    }

    // =========================================================================
    // Choreographer loop
    // =========================================================================
    private void syncChoreographer() {
        // Posts at most one callback, and only when attached and in the foreground.
        if (attached && foreground && !frameScheduled) {
            frameScheduled = true;
            // Resets the timing base so that the first dt after a pause does not cover the whole
            // pause.
            lastFrameNs = System.nanoTime();
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Removes a pending callback; doFrame also returns early without reposting if it runs after
     * this.
     */
    private void stopChoreographer() {
        if (frameScheduled) {
            frameScheduled = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    /**
     * Each frame polls state, applies inertia, checks the hold timers, eases the animations, ages
     * ripples, redraws if anything changed and reposts itself.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        // The callback has already fired once, so the flag is cleared before anything can return
        // early.
        frameScheduled = false;
        if (!attached || !foreground) return;

        // dt in seconds, capped at 50 ms so a stall cannot jump animations or inertia. A 33 ms
        // frame gives 0.033, a 200 ms stall gives 0.050, and 0.016 is used when no previous time
        // exists.
        float dt = lastFrameNs > 0L
                ? Math.min(0.050f, (frameTimeNanos - lastFrameNs) * 1e-9f)
                : 0.016f;
        lastFrameNs = frameTimeNanos;
        long nowMs = SystemClock.uptimeMillis();

        boolean dirty = false;

        if (nowMs - lastStatePollMs >= STATE_POLL_INTERVAL_MS) {
            lastStatePollMs = nowMs;
            String raw = client.pollStateRaw();
            // Work below runs only when updateFrom reports true for the newly polled string.
            if (state.updateFrom(raw)) {
                dirty = true;
                if (state.inLiveGame()) reportSafeAreaIfReady();
                else {
                    if (editMode) exitEditMode(false);
                    resetAllGestures(false);
                    zoomExpanded = false;
                }
            }
        }

        if (state.inLiveGame()) {
            if (!editMode) {
                // Inertia continues only above 10 dp/s; once the speed falls below that it is
                // zeroed, which stops the glide.
                float spd = (float) Math.hypot(panVelDpX, panVelDpY);
                if (spd >= 10f) {
                    // Exact exponential decay at rate 6.2 per second. The factor (1 - e^(-6.2·dt))
                    // / 6.2 is the integral of the velocity over the frame. For dt = 0.016: decay
                    // ≈ 0.9056 and factor ≈ 0.01523, so 1000 dp/s pans about 15.2 dp and slows to
                    // about 905.6 dp/s.
                    float decay = (float) Math.exp(-6.2 * dt);
                    float factor = (1f - decay) / 6.2f;
                    client.panDp(panVelDpX * factor, panVelDpY * factor);
                    panVelDpX *= decay;
                    panVelDpY *= decay;
                    dirty = true;
                } else if (spd > 0f) {
                    panVelDpX = panVelDpY = 0f;
                }
            }

            // The radial wheel opens from the frame loop rather than from a touch event, because a
            // finger held still generates no moves.
            if (!editMode && mode == Mode.PENDING_1 && (nowMs - p0DownMs) >= HOLD_RADIAL_MS) {
                openRadialWheel(p0StartX, p0StartY);
                dirty = true;
            } else if (!editMode && mode == Mode.PENDING_1 && (nowMs - p0DownMs) >= HOLD_FEEDBACK_DELAY_MS) {
                dirty = true;
            }

            // Overwrite arming needs a fan hovering a populated squad sector while own units are
            // selected and nothing is armed yet; the else branch keeps redrawing so the progress
            // arc fills.
            if (!editMode && groupFanOpen && groupFanHoverSlot >= 1 && !groupFanHoverIsAdd
                    && !groupFanDisbandArmed && !groupFanOverwriteArmed
                    && state.groupCounts[groupFanHoverSlot - 1] > 0 && state.hasOwnUnits) {
                if ((nowMs - groupFanHoverSinceMs) >= GROUP_OVERWRITE_HOLD_MS) {
                    groupFanOverwriteArmed = true;
                    haptic(HapticFeedbackConstants.LONG_PRESS);
                    dirty = true;
                } else {
                    dirty = true;
                }
            }

            if (zoomExpanded && !zoomDragging && !editMode && (nowMs - zoomLastInteractMs) >= ZOOM_AUTO_COLLAPSE_MS) {
                zoomExpanded = false;
                dirty = true;
            }

            // The deploy badge hides while aiming or while the fan is open; all four targets drop
            // to 0 in edit mode.
            float deployTarget = (!editMode && state.hasDeployable && !state.hasAim() && !groupFanOpen) ? 1f : 0f;
            float zoomTarget = (!editMode && zoomExpanded) ? 1f : 0f;
            float fanTarget = (!editMode && groupFanOpen) ? 1f : 0f;
            float radTarget = (!editMode && mode == Mode.RADIAL_HOLD) ? 1f : 0f;

            // Rates are per second: deploy fades fully in 0.1 s, the zoom bar in about 91 ms, and
            // the fan and radial wheel in about 77 ms.
            if (stepAnim(deployAlpha, deployTarget, dt * 10f) != deployAlpha) {
                deployAlpha = stepAnim(deployAlpha, deployTarget, dt * 10f); dirty = true;
            }
            if (stepAnim(zoomExpandAnim, zoomTarget, dt * 11f) != zoomExpandAnim) {
                zoomExpandAnim = stepAnim(zoomExpandAnim, zoomTarget, dt * 11f); dirty = true;
            }
            if (stepAnim(groupFanAnim, fanTarget, dt * 13f) != groupFanAnim) {
                groupFanAnim = stepAnim(groupFanAnim, fanTarget, dt * 13f); dirty = true;
            }
            if (stepAnim(radialAnim, radTarget, dt * 13f) != radialAnim) {
                radialAnim = stepAnim(radialAnim, radTarget, dt * 13f); dirty = true;
            }

            // Iterates backwards so that remove(i) does not skip the next entry. dirty is set
            // whenever any ripple existed, so the frame after the last one expires still redraws
            // and erases it.
            if (!ripples.isEmpty()) {
                for (int i = ripples.size() - 1; i >= 0; i--) {
                    Ripple rp = ripples.get(i);
                    rp.age += dt;
                    if (rp.age >= rp.dur) ripples.remove(i);
                }
                dirty = true;
            }
        }

        if (dirty) invalidate();
        // Reposts every frame while attached and in the foreground, even when nothing changed, so
        // state polling continues.
        syncChoreographer();
    }

    /**
     * Moves cur toward target by a fixed delta and snaps once within delta. For example cur 0.95,
     * target 1 and delta 0.16 gives 1.0, and cur 0.5, target 0 and delta 0.16 gives 0.34.
     */
    private static float stepAnim(float cur, float target, float delta) {
        if (Math.abs(cur - target) <= delta) return target;
        return cur + (target > cur ? delta : -delta);
    }

    // =========================================================================
    // Layout computation
    // =========================================================================
    private void computeLayout() {
        // With a zero-size view every rect keeps its value from the previous pass.
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Right edge of the playfield as HudState computes it; widgets are clamped to stay left of
        // it.
        float pfRight = state.playfieldRight(w, h);

        // Zoom widget
        float zx = insetL + ui.dp(14);
        float zyCol = insetT + ui.dp(12);
        // Collapsed pill of 56 × 22 dp at the top-left of the safe area.
        zoomCollapsedRect.set(zx, zyCol, zx + ui.dp(56), zyCol + ui.dp(22));

        float zyExp = insetT + ui.dp(10);
        // Bar width is the playfield space clamped between 200 and 254 dp.
        float barW = Math.min(ui.dp(254), Math.max(ui.dp(200), pfRight - zx - ui.dp(10)));
        float barH = ui.dp(26);
        zoomBarRect.set(zx, zyExp, zx + barW, zyExp + barH);
        float colW = ui.dp(22);
        float btnW = ui.dp(36);
        // The track takes what the three 36 dp buttons and the 22 dp column leave, but at least 76
        // dp. With barW = 254 the track is 124 dp and the column 22 dp. With barW = 200 the track
        // becomes 76, so the collapse rect ends up only 16 dp wide.
        float trackW = Math.max(ui.dp(76), barW - btnW * 3f - colW);
        zoomTrackRect.set(zx, zyExp, zx + trackW, zyExp + barH);
        zoomBaseRect.set(zoomTrackRect.right, zyExp, zoomTrackRect.right + btnW, zyExp + barH);
        zoomAlertRect.set(zoomBaseRect.right, zyExp, zoomBaseRect.right + btnW, zyExp + barH);
        zoomEditRect.set(zoomAlertRect.right, zyExp, zoomAlertRect.right + btnW, zyExp + barH);
        zoomCollapseRect.set(zoomEditRect.right, zyExp, zoomBarRect.right, zyExp + barH);

        // Left buttons
        cancelR = ui.dp(cancelDDp) * 0.5f;
        // A button centre stays 10 dp right of the left inset, 12 dp left of the playfield edge,
        // 38 dp below the top inset and 10 dp above the bottom inset. Math.max keeps each upper
        // bound at or above its lower bound when space is short.
        float cMinX = insetL + cancelR + ui.dp(10);
        float cMaxX = Math.max(cMinX, pfRight - cancelR - ui.dp(12));
        float cMinY = insetT + cancelR + ui.dp(38);
        float cMaxY = Math.max(cMinY, h - insetB - cancelR - ui.dp(10));
        // X is stored in dp and Y as a fraction of height, so the vertical position follows the
        // screen height while the horizontal one keeps its physical distance.
        cancelCx = clamp(ui.dp(cancelXDp), cMinX, cMaxX);
        cancelCy = clamp(h * cancelYFrac, cMinY, cMaxY);

        groupR = ui.dp(groupDDp) * 0.5f;
        float gMinX = insetL + groupR + ui.dp(10);
        float gMaxX = Math.max(gMinX, pfRight - groupR - ui.dp(12));
        float gMinY = insetT + groupR + ui.dp(38);
        float gMaxY = Math.max(gMinY, h - insetB - groupR - ui.dp(10));
        groupCx = clamp(ui.dp(groupXDp), gMinX, gMaxX);
        groupCy = clamp(h * groupYFrac, gMinY, gMaxY);

        // The badge sits 14 dp right of the cancel button, centred on it vertically, clamped
        // within the playfield and insets.
        float depW = ui.dp(64), depH = ui.dp(30);
        float depX = clamp(cancelCx + cancelR + ui.dp(14), insetL + ui.dp(12), Math.max(insetL + ui.dp(12), pfRight - depW - ui.dp(12)));
        float depY = clamp(cancelCy - depH * 0.5f, insetT + ui.dp(48), Math.max(insetT + ui.dp(48), h - insetB - depH - ui.dp(12)));
        deployBadgeRect.set(depX, depY, depX + depW, depY + depH);

        aimOkRect.setEmpty();
        if (state.hasAim()) {
            float ax, ay;
            if (state.hasAimAt) {
                // aimRect values up to 1.05 are taken as normalised and scaled by the view size;
                // larger values are taken as pixels. With right = 0.6, a centre of 0.5 and w =
                // 2560, ax = 1280 px. The button sits 14 dp below the aim rect.
                ax = state.aimRect.right <= 1.05f ? (state.aimRect.centerX() * w) : state.aimRect.centerX();
                ay = (state.aimRect.bottom <= 1.05f ? (state.aimRect.bottom * h) : state.aimRect.bottom) + ui.dp(14);
            } else {
                // Without an aim point the button goes to the playfield centre, 72% of the way
                // down.
                ax = pfRight * 0.5f; ay = h * 0.72f;
            }
            float bw = ui.dp(68), bh = ui.dp(26);
            float minBx = insetL + ui.dp(12), maxBx = Math.max(minBx, pfRight - bw - ui.dp(12));
            float minBy = insetT + ui.dp(48), maxBy = Math.max(minBy, h - insetB - bh - ui.dp(12));
            float bx = clamp(ax - bw * 0.5f, minBx, maxBx);
            float by = clamp(ay, minBy, maxBy);
            aimOkRect.set(bx, by, bx + bw, by + bh);
        }

        filterRects.clear(); filterItems.clear();
        // The strip appears only with at least two distinct own unit types and no aim; it lists up
        // to eight own non-building selection entries.
        if (!editMode && state.distinctOwnUnitTypes >= 2 && !state.hasAim()) {
            for (HudState.SelItem s : state.selection) {
                if (!s.mine || s.building) continue;
                filterItems.add(s);
                if (filterItems.size() >= 8) break;
            }
            int n = filterItems.size();
            float itemW = ui.dp(44), itemH = ui.dp(34), gap = ui.dp(4);
            float totalW = n * itemW + (n - 1) * gap;
            // Centres the strip in the playfield and keeps it 12 dp from either side where it
            // fits.
            float startX = clamp((pfRight - totalW) * 0.5f, insetL + ui.dp(12), Math.max(insetL + ui.dp(12), pfRight - totalW - ui.dp(12)));
            float topY = h - insetB - itemH - ui.dp(10);
            for (int i = 0; i < n; i++) {
                float x = startX + i * (itemW + gap);
                // Stops adding cells once one would cross 4 dp short of the playfield edge, which
                // is how filterRects can end up shorter than filterItems.
                if (x + itemW > pfRight - ui.dp(4)) break;
                filterRects.add(new RectF(x, topY, x + itemW, topY + itemH));
            }
        }

        // Edit panel
        if (editMode) {
            // The panel is 240–300 dp wide and 186 dp tall, centred horizontally at the top of the
            // safe area.
            float panW = Math.min(ui.dp(300), Math.max(ui.dp(240), pfRight - ui.dp(40)));
            float panH = ui.dp(186);
            float panX = clamp((pfRight - panW) * 0.5f, insetL + ui.dp(16), Math.max(insetL + ui.dp(16), pfRight - panW - ui.dp(16)));
            float panY = insetT + ui.dp(12);
            editPanelRect.set(panX, panY, panX + panW, panY + panH);

            float pad = ui.dp(12);
            // Two tabs split the padded width with an 8 dp gap between them.
            float tabW = (panW - pad * 2f - ui.dp(8)) * 0.5f;
            float tabH = ui.dp(26);
            float tabY = panY + ui.dp(10);
            editTabCancelRect.set(panX + pad, tabY, panX + pad + tabW, tabY + tabH);
            editTabGroupRect.set(editTabCancelRect.right + ui.dp(8), tabY, panX + panW - pad, tabY + tabH);

            float rowTop = tabY + tabH + ui.dp(10);
            float rowH = ui.dp(30);
            // Slider tracks run from 74 dp to 50 dp short of the panel's right side, leaving room
            // for the name on the left and the value on the right; each track rect is 20 dp tall
            // around the row centre.
            float trackLeft = panX + ui.dp(74), trackRight = panX + panW - ui.dp(50);
            for (int i = 0; i < 3; i++) {
                float ry = rowTop + i * rowH;
                editSliderRowRects[i].set(panX + pad, ry, panX + panW - pad, ry + rowH);
                editSliderTrackRects[i].set(trackLeft, ry + rowH * 0.5f - ui.dp(10), trackRight, ry + rowH * 0.5f + ui.dp(10));
            }

            float btnY = panY + panH - ui.dp(36), btnH = ui.dp(26);
            float btnGap = ui.dp(8);
            // Three equal buttons across the padded width with two 8 dp gaps.
            float eBtnW = (panW - pad * 2f - btnGap * 2f) / 3f;
            editBtnSaveRect.set(panX + pad, btnY, panX + pad + eBtnW, btnY + btnH);
            editBtnResetRect.set(editBtnSaveRect.right + btnGap, btnY, editBtnSaveRect.right + btnGap + eBtnW, btnY + btnH);
            editBtnCancelRect.set(editBtnResetRect.right + btnGap, btnY, panX + panW - pad, btnY + btnH);
        }
    }

    // =========================================================================
    // Geometry helpers
    // =========================================================================
    private static float clamp(float v, float lo, float hi) {
        // When lo exceeds hi the result is lo, because max is applied last; callers pass
        // Math.max(min, …) as hi to keep the range valid.
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Inclusive test on squared distances, so no square root is taken.
     */
    private static boolean hitCircle(float cx, float cy, float r, float x, float y) {
        float dx = x - cx, dy = y - cy;
        return dx * dx + dy * dy <= r * r;
    }

    /**
     * An empty rect never hits whatever the padding, so a cleared aimOkRect is not tappable.
     */
    private static boolean hitExpanded(RectF r, float pad, float x, float y) {
        return !r.isEmpty()
                && x >= r.left - pad && x <= r.right + pad
                && y >= r.top - pad && y <= r.bottom + pad;
    }

    /**
     * Signed angular difference in [-180, 180). Java's % keeps the sign of its dividend, so adding
     * 540 first makes it positive. For ang = 170 and mid = -90: 260 → 800 % 360 = 80 → -100. For
     * ang = -170 and mid = 90: -260 → 280 → 100.
     */
    private static float wrapDeltaDeg(float ang, float mid) {
        return (((ang - mid) % 360f) + 540f) % 360f - 180f;
    }

    // =========================================================================
    // Touch pass-through predicate
    // =========================================================================
    boolean ownsHardwarePress(MotionEvent ev) {
        // Decides whether a non-finger press such as a stylus or mouse lands on a HUD widget. In
        // edit mode the HUD takes every press. Cancel does not count while the fan is open,
        // matching tryBeginWidgetTouch. A press a widget took keeps the rest of its gesture.
        if (!state.inLiveGame() || ev == null) return false;
        // In edit mode the HUD claims every hardware press, so none reaches the game.
        if (editMode) return true;
        if (mode == Mode.WIDGET_TAP || mode == Mode.WIDGET_ZOOM || mode == Mode.WIDGET_GROUP_FAN) return true;
        // Hit tests below use exact widget bounds with no touch slop, and only the zoom form
        // currently visible.
        computeLayout();
        float x = ev.getX(), y = ev.getY();

        if (zoomExpanded) {
            if (zoomBarRect.contains(x, y)) return true;
        } else {
            if (zoomCollapsedRect.contains(x, y)) return true;
        }
        if (hitCircle(groupCx, groupCy, groupR, x, y)) return true;
        if (!groupFanOpen && hitCircle(cancelCx, cancelCy, cancelR, x, y)) return true;
        // The same 0.2 visibility threshold that tryBeginWidgetTouch applies to the badge.
        if (deployAlpha > 0.2f && deployBadgeRect.contains(x, y)) return true;
        if (state.hasAim() && aimOkRect.contains(x, y)) return true;
        for (RectF fr : filterRects) if (fr.contains(x, y)) return true;
        return false;
    }

    // =========================================================================
    // EDIT TOUCH
    // =========================================================================
    private boolean handleEditTouch(MotionEvent ev) {
        // Edit hit tests use the rects from this pass, including the live positions that drags are
        // changing.
        computeLayout();
        int action = ev.getActionMasked();

        // Touch-down hit order is cancel button, squad button (each with 8 dp slop), tabs, slider
        // rows, then the three panel buttons. Grabbing a button also makes it the edit target.
        if (action == MotionEvent.ACTION_DOWN) {
            editDragKind = 0; snapGuideActive = false;
            editPointerId = ev.getPointerId(0);
            float x = ev.getX(), y = ev.getY();

            // The grip offset keeps the button's centre at the same distance from the finger for
            // the whole drag.
            if (hitCircle(cancelCx, cancelCy, cancelR + ui.dp(8), x, y)) {
                editTarget = 0; editDragKind = 1;
                editDragOffX = x - cancelCx; editDragOffY = y - cancelCy;
                haptic(HapticFeedbackConstants.CLOCK_TICK); invalidate(); return true;
            }
            if (hitCircle(groupCx, groupCy, groupR + ui.dp(8), x, y)) {
                editTarget = 1; editDragKind = 2;
                editDragOffX = x - groupCx; editDragOffY = y - groupCy;
                haptic(HapticFeedbackConstants.CLOCK_TICK); invalidate(); return true;
            }
            if (editTabCancelRect.contains(x, y)) { editTarget = 0; haptic(HapticFeedbackConstants.CLOCK_TICK); invalidate(); return true; }
            if (editTabGroupRect.contains(x, y)) { editTarget = 1; haptic(HapticFeedbackConstants.CLOCK_TICK); invalidate(); return true; }

            // A row touch sets the value at once and starts a drag; the row rect is wider than the
            // track, and applyEditSlider clamps to it.
            for (int i = 0; i < 3; i++) {
                if (editSliderRowRects[i].contains(x, y)) {
                    editDragKind = 10 + i;
                    applyEditSlider(i, x);
                    haptic(HapticFeedbackConstants.CLOCK_TICK); invalidate(); return true;
                }
            }

            if (editBtnSaveRect.contains(x, y)) { exitEditMode(true); return true; }
            // Reset changes only the fields and stays in edit mode, so Cancel can still restore
            // the snapshot.
            if (editBtnResetRect.contains(x, y)) { resetLayoutDefaults(); haptic(HapticFeedbackConstants.CONFIRM); invalidate(); return true; }
            if (editBtnCancelRect.contains(x, y)) { exitEditMode(false); return true; }
            // Touches on empty space are consumed too, so nothing reaches the game while editing.
            return true;

        } else if (action == MotionEvent.ACTION_MOVE && editDragKind != 0) {
            // Only the pointer that started the drag moves it; when it is gone the move is
            // ignored.
            int idx = ev.findPointerIndex(editPointerId);
            if (idx < 0) return true;
            float x = ev.getX(idx), y = ev.getY(idx);
            int w = getWidth(), h = getHeight();
            float pfRight = state.playfieldRight(w, h);
            float snapPx = ui.dp(SNAP_CENTERLINE_DP);

            // The dragged button snaps to the other button's current centre x when within 14 dp of
            // it, with a haptic tick only on entering the snap. It is then clamped with the same
            // bounds computeLayout uses.
            if (editDragKind == 1 && h > 0) {
                float rawCx = x - editDragOffX, rawCy = y - editDragOffY;
                boolean snapped = Math.abs(rawCx - groupCx) <= snapPx;
                if (snapped) {
                    if (!snapGuideActive) haptic(HapticFeedbackConstants.CLOCK_TICK);
                    rawCx = groupCx; snapGuideActive = true; snapGuideX = groupCx;
                } else snapGuideActive = false;
                float clampedCx = clamp(rawCx, insetL + cancelR + ui.dp(10), Math.max(insetL + cancelR + ui.dp(10), pfRight - cancelR - ui.dp(12)));
                float clampedCy = clamp(rawCy, insetT + cancelR + ui.dp(38), Math.max(insetT + cancelR + ui.dp(38), h - insetB - cancelR - ui.dp(10)));
                // Converts back to stored units. At density 2, a clamped centre of 300 px gives
                // 150 dp, and 1160 px on a 1600 px view gives 0.725.
                cancelXDp = clampedCx / ui.density;
                // Also clamps to the 0.12–0.90 range that loadLayoutPrefs enforces, so the saved
                // value loads back unchanged.
                cancelYFrac = clamp(clampedCy / h, 0.12f, 0.90f);
                invalidate();
            } else if (editDragKind == 2 && h > 0) {
                float rawCx = x - editDragOffX, rawCy = y - editDragOffY;
                boolean snapped = Math.abs(rawCx - cancelCx) <= snapPx;
                if (snapped) {
                    if (!snapGuideActive) haptic(HapticFeedbackConstants.CLOCK_TICK);
                    rawCx = cancelCx; snapGuideActive = true; snapGuideX = cancelCx;
                } else snapGuideActive = false;
                float clampedCx = clamp(rawCx, insetL + groupR + ui.dp(10), Math.max(insetL + groupR + ui.dp(10), pfRight - groupR - ui.dp(12)));
                float clampedCy = clamp(rawCy, insetT + groupR + ui.dp(38), Math.max(insetT + groupR + ui.dp(38), h - insetB - groupR - ui.dp(10)));
                groupXDp = clampedCx / ui.density;
                groupYFrac = clamp(clampedCy / h, 0.12f, 0.90f);
                invalidate();
            } else if (editDragKind >= 10 && editDragKind <= 12) {
                applyEditSlider(editDragKind - 10, x);
                invalidate();
            }
            return true;

        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Only the lift of the dragging pointer ends the drag; other fingers lifting are
            // ignored.
            int upId = ev.getPointerId(ev.getActionIndex());
            if (upId == editPointerId) {
                editDragKind = 0; editPointerId = -1; snapGuideActive = false;
                invalidate();
            }
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            editDragKind = 0; editPointerId = -1; snapGuideActive = false;
            invalidate();
            return true;
        }
        return true;
    }

    /**
     * Maps x along the track to t in 0..1. Slider 0 sets the target's diameter in whole dp (t =
     * 0.5 gives 48 + 34 = 82). Slider 1 sets the squad ring thickness whatever the target. Slider
     * 2 sets opacity rounded to hundredths (t = 0.5 gives 0.50).
     */
    private void applyEditSlider(int sliderIdx, float x) {
        RectF tr = editSliderTrackRects[sliderIdx];
        // Math.max(1, width) avoids dividing by zero before the track has a width.
        float t = clamp((x - tr.left) / Math.max(1f, tr.width()), 0f, 1f);
        if (sliderIdx == 0) {
            float val = Math.round(MIN_D_DP + t * (MAX_D_DP - MIN_D_DP));
            if (editTarget == 0) cancelDDp = val; else groupDDp = val;
        } else if (sliderIdx == 1) {
            groupRingThickDp = Math.round(MIN_RING_THICK_DP + t * (MAX_RING_THICK_DP - MIN_RING_THICK_DP));
        } else {
            float val = Math.round((MIN_IDLE_OP + t * (MAX_IDLE_OP - MIN_IDLE_OP)) * 100f) / 100f;
            if (editTarget == 0) cancelIdleOp = val; else groupIdleOp = val;
        }
    }

    // =========================================================================
    // MAIN TOUCH CLASSIFIER
    // =========================================================================
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) return false;
        // Events the client reports as synthetic are declined, so injected input is not handled a
        // second time.
        if (client.isSyntheticEvent(ev)) return false;
        // Outside a live game the HUD ends any gesture and lets every touch through.
        if (!state.inLiveGame()) {
            resetAllGestures(false);
            return false;
        }

        if (editMode) return handleEditTouch(ev);

        int src = ev.getSource();
        int tool = ev.getToolType(0);
        // Only the tool of pointer 0 is checked. Stylus and mouse input, or a non-touchscreen
        // source, is handled only when it lands on a widget.
        boolean isTouch = (src & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN
                && tool != MotionEvent.TOOL_TYPE_STYLUS
                && tool != MotionEvent.TOOL_TYPE_MOUSE;

        if (!isTouch) {
            if (ownsHardwarePress(ev)) return handleTouchInternal(ev);
            return false;
        }

        computeLayout();

        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Touch-downs in the sidebar go straight to the game and collapse the zoom bar.
            if (state.isInSidebar(ev.getX(), ev.getY(), getWidth(), getHeight())) {
                if (zoomExpanded) {
                    zoomExpanded = false;
                    invalidate();
                }
                return false;
            }
        } else {
            // With no gesture in progress, later events are declined, which lets the rest of a
            // passed-through gesture reach the game.
            if (mode == Mode.IDLE) return false;
        }

        return handleTouchInternal(ev);
    }

    // =========================================================================
    // Core gesture state machine
    // =========================================================================
    private boolean handleTouchInternal(MotionEvent ev) {
        // Dispatches on the masked action and then on mode; the 8 dp slop separates a tap or hold
        // from a box drag.
        int action = ev.getActionMasked();
        long now = SystemClock.uptimeMillis();
        float slop = ui.dp(8);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops any inertial glide at once.
                panVelDpX = panVelDpY = 0f;
                float x = ev.getX(), y = ev.getY();
                p0Id = ev.getPointerId(0);
                p0StartX = p0CurX = x;
                p0StartY = p0CurY = y;
                p0DownMs = now;
                boxMaxDist = 0f;

                // Widgets are tested before anything is sent to the game, so a widget touch
                // produces no mouse input.
                if (tryBeginWidgetTouch(x, y, now)) { invalidate(); return true; }

                // Touching the playfield collapses an expanded zoom bar, and that same touch still
                // goes on to select or aim.
                if (zoomExpanded) { zoomExpanded = false; invalidate(); }

                // With an aim active a single finger moves a hover cursor instead of clicking; the
                // order is finished by the aim-confirm button.
                if (state.hasAim()) {
                    mode = Mode.AIM_DRAG;
                    dispatchAimHover(x, y);
                    invalidate();
                } else {
                    // Undecided: a lift becomes a tap, moving past the slop starts a box drag, and
                    // 260 ms of holding opens the radial wheel from doFrame.
                    mode = Mode.PENDING_1;
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                // The fan follows its own pointer id, not p0Id.
                if (mode == Mode.WIDGET_GROUP_FAN) {
                    int idx = ev.findPointerIndex(groupFanPointerId);
                    if (idx >= 0) {
                        updateGroupFan(ev.getX(idx), ev.getY(idx), now);
                        invalidate();
                    }
                    return true;
                }
                if (mode == Mode.WIDGET_ZOOM) {
                    int idx = ev.findPointerIndex(p0Id);
                    if (idx >= 0) {
                        updateZoomSliderDrag(ev.getX(idx), now);
                        invalidate();
                    }
                    return true;
                }
                // A captured tap only tracks whether the finger is still inside; nothing fires
                // until lift.
                if (mode == Mode.WIDGET_TAP) {
                    int idx = ev.findPointerIndex(p0Id);
                    if (idx >= 0 && capturedWidget != 0) {
                        boolean inside = isInsideCapturedWidget(capturedWidget, ev.getX(idx), ev.getY(idx));
                        if (inside != widgetTapInside) {
                            widgetTapInside = inside;
                            invalidate();
                        }
                    }
                    return true;
                }
                if (mode == Mode.WAIT_ALL_UP) return true;

                // Both fingers must still be present. Panning follows the change in their
                // midpoint, so spreading the fingers evenly does not move the map.
                if (mode == Mode.TWO_FINGER) {
                    int i0 = ev.findPointerIndex(p0Id);
                    int i1 = ev.findPointerIndex(p1Id);
                    if (i0 < 0 || i1 < 0) return true;

                    p0CurX = ev.getX(i0); p0CurY = ev.getY(i0);
                    p1CurX = ev.getX(i1); p1CurY = ev.getY(i1);

                    float mx = (p0CurX + p1CurX) * 0.5f;
                    float my = (p0CurY + p1CurY) * 0.5f;
                    float dxPx = mx - twoMidX;
                    float dyPx = my - twoMidY;
                    twoMidX = mx; twoMidY = my;

                    float step = (float) Math.hypot(dxPx, dyPx);
                    twoTravel += step;
                    // Below 10 dp of total travel no pan is sent, which keeps a two-finger tap
                    // possible.
                    if (twoTravel > ui.dp(10)) {
                        twoMoved = true;
                        twoTapPending = false;
                    }

                    // Moves under a quarter pixel are ignored. The delta is negated and converted
                    // to dp, so the map follows the fingers.
                    if (twoMoved && step > 0.25f) {
                        float dxDp = -dxPx / ui.density;
                        float dyDp = -dyPx / ui.density;
                        client.panDp(dxDp, dyDp);
                        recordPanVelocity(dxDp, dyDp, now);
                    }
                    return true;
                }

                int i0 = ev.findPointerIndex(p0Id);
                if (i0 < 0) return true;
                p0CurX = ev.getX(i0); p0CurY = ev.getY(i0);

                // While aiming, hover updates stop over the sidebar; releasing there cancels the
                // aim.
                if (mode == Mode.AIM_DRAG) {
                    if (!state.isInSidebar(p0CurX, p0CurY, getWidth(), getHeight())) {
                        dispatchAimHover(p0CurX, p0CurY);
                    }
                    invalidate();
                    return true;
                }
                if (mode == Mode.RADIAL_HOLD) {
                    updateRadialSelection(p0CurX, p0CurY);
                    invalidate();
                    return true;
                }

                float dist = (float) Math.hypot(p0CurX - p0StartX, p0CurY - p0StartY);

                if (mode == Mode.PENDING_1) {
                    // Once past the slop the gesture commits to a box drag. A mouse down is sent
                    // at the original start point with the original down time, then a move to the
                    // current point, so the box covers the whole drag.
                    if (dist >= slop) {
                        mode = Mode.BOX_DRAG;
                        boxMaxDist = dist;
                        client.dispatchMouseTouch(MotionEvent.ACTION_DOWN, p0StartX, p0StartY, p0DownMs, p0DownMs, MotionEvent.BUTTON_PRIMARY);
                        client.dispatchMouseTouch(MotionEvent.ACTION_MOVE, p0CurX, p0CurY, p0DownMs, now, MotionEvent.BUTTON_PRIMARY);
                        invalidate();
                    }
                    return true;
                }
                if (mode == Mode.BOX_DRAG) {
                    if (dist > boxMaxDist) boxMaxDist = dist;
                    client.dispatchMouseTouch(MotionEvent.ACTION_MOVE, p0CurX, p0CurY, p0DownMs, now, MotionEvent.BUTTON_PRIMARY);
                    invalidate();
                    return true;
                }
                return true;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A widget gesture ignores extra fingers.
                if (mode == Mode.WIDGET_GROUP_FAN || mode == Mode.WIDGET_TAP || mode == Mode.WIDGET_ZOOM) return true;
                int idx = ev.getActionIndex();
                int pid = ev.getPointerId(idx);
                float px = ev.getX(idx), py = ev.getY(idx);

                // A second finger during an undecided touch or an aim drag becomes a two-finger
                // pan or tap; the aim itself stays.
                if (mode == Mode.PENDING_1 || mode == Mode.AIM_DRAG) {
                    enterTwoFinger(pid, px, py, now);
                    return true;
                }
                if (mode == Mode.BOX_DRAG) {
                    // An early box drag, within 100 ms and under 26 dp, is taken back with a mouse
                    // cancel and becomes a two-finger gesture. Later ones keep the box and ignore
                    // the extra finger.
                    if ((now - p0DownMs) <= INFANT_BOX_GRACE_MS && boxMaxDist < ui.dp(26)) {
                        client.dispatchMouseTouch(MotionEvent.ACTION_CANCEL, p0CurX, p0CurY, p0DownMs, now, 0);
                        enterTwoFinger(pid, px, py, now);
                        invalidate();
                        return true;
                    }
                    return true;
                }
                // A second finger abandons the radial wheel without committing a sector.
                if (mode == Mode.RADIAL_HOLD) {
                    radialCtx = RadialContext.NONE; radialSector = -1;
                    enterTwoFinger(pid, px, py, now);
                    invalidate();
                    return true;
                }
                return true;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                int upIdx = ev.getActionIndex();
                int upId = ev.getPointerId(upIdx);

                // When the capturing pointer lifts with other fingers still down, the widget
                // commits now and WAIT_ALL_UP swallows the remaining fingers.
                if (mode == Mode.WIDGET_GROUP_FAN) {
                    if (upId == groupFanPointerId) {
                        commitGroupFan(now);
                        mode = Mode.WAIT_ALL_UP;
                        invalidate();
                    }
                    return true;
                }
                if (mode == Mode.WIDGET_TAP) {
                    if (upId == p0Id) {
                        commitWidgetTap();
                        mode = Mode.WAIT_ALL_UP;
                        invalidate();
                    }
                    return true;
                }
                if (mode == Mode.WIDGET_ZOOM) {
                    if (upId == p0Id) {
                        zoomDragging = false;
                        zoomLastInteractMs = now;
                        snapZoomKnobToDetent();
                        mode = Mode.WAIT_ALL_UP;
                        invalidate();
                    }
                    return true;
                }

                // Either finger lifting ends the two-finger gesture; a qualifying tap fires here,
                // and WAIT_ALL_UP keeps the final ACTION_UP from firing it again.
                if (mode == Mode.TWO_FINGER && (upId == p0Id || upId == p1Id)) {
                    if (!twoMoved && twoTapPending && (now - twoStartMs) <= TWO_FINGER_TAP_MS) {
                        if (state.hasAim()) client.cancelAim(); else client.deselect();
                        haptic(HapticFeedbackConstants.CLOCK_TICK);
                        twoTapPending = false;
                    }
                    mode = Mode.WAIT_ALL_UP;
                    return true;
                }

                // The primary finger lifting while another stays down finishes the single-finger
                // gesture just as ACTION_UP would.
                if (upId == p0Id) {
                    if (mode == Mode.BOX_DRAG) {
                        client.dispatchMouseTouch(MotionEvent.ACTION_UP, p0CurX, p0CurY, p0DownMs, now, 0);
                        mode = Mode.WAIT_ALL_UP;
                        invalidate();
                    } else if (mode == Mode.RADIAL_HOLD) {
                        commitRadialWheel();
                        mode = Mode.WAIT_ALL_UP;
                        invalidate();
                    } else if (mode == Mode.AIM_DRAG) {
                        if (state.isInSidebar(p0CurX, p0CurY, getWidth(), getHeight())) {
                            client.cancelAim();
                            haptic(HapticFeedbackConstants.CLOCK_TICK);
                        } else {
                            dispatchAimHover(p0CurX, p0CurY);
                        }
                        mode = Mode.WAIT_ALL_UP;
                        invalidate();
                    } else if (mode == Mode.PENDING_1) {
                        handleSingleTap(p0CurX, p0CurY, now);
                        mode = Mode.WAIT_ALL_UP;
                        invalidate();
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // The final position comes from p0 when that pointer is in the event, otherwise
                // from its last tracked position.
                int idx = ev.findPointerIndex(p0Id);
                float ux = idx >= 0 ? ev.getX(idx) : p0CurX;
                float uy = idx >= 0 ? ev.getY(idx) : p0CurY;

                if (mode == Mode.WIDGET_GROUP_FAN) {
                    commitGroupFan(now);
                } else if (mode == Mode.WIDGET_ZOOM) {
                    zoomDragging = false;
                    zoomLastInteractMs = now;
                    snapZoomKnobToDetent();
                } else if (mode == Mode.WIDGET_TAP) {
                    commitWidgetTap();
                } else if (mode == Mode.AIM_DRAG) {
                    if (state.isInSidebar(ux, uy, getWidth(), getHeight())) {
                        client.cancelAim();
                        haptic(HapticFeedbackConstants.CLOCK_TICK);
                    } else {
                        dispatchAimHover(ux, uy);
                    }
                } else if (mode == Mode.RADIAL_HOLD) {
                    commitRadialWheel();
                } else if (mode == Mode.BOX_DRAG) {
                    client.dispatchMouseTouch(MotionEvent.ACTION_UP, ux, uy, p0DownMs, now, 0);
                } else if (mode == Mode.PENDING_1) {
                    handleSingleTap(ux, uy, now);
                } else if (mode == Mode.TWO_FINGER) {
                    if (!twoMoved && twoTapPending && (now - twoStartMs) <= TWO_FINGER_TAP_MS) {
                        if (state.hasAim()) client.cancelAim(); else client.deselect();
                        haptic(HapticFeedbackConstants.CLOCK_TICK);
                    }
                }
                // Every gesture returns to IDLE on the last lift. Fan state was already cleared by
                // commitGroupFan where it applied.
                mode = Mode.IDLE;
                p0Id = p1Id = -1;
                capturedWidget = 0; widgetTapInside = false;
                invalidate();
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                // A system cancel sends a mouse cancel for a box drag and clears everything.
                resetAllGestures(true);
                invalidate();
                return true;
            }
        }
        return false;
    }

    // =========================================================================
    // Two-finger + reset + single tap
    // =========================================================================
    private void enterTwoFinger(int secondPointerId, float px, float py, long now) {
        // The midpoint starts from both fingers' current positions, so the first move pans only by
        // the change since the second finger landed.
        p1Id = secondPointerId;
        p1CurX = px; p1CurY = py;
        twoMidX = (p0CurX + p1CurX) * 0.5f;
        twoMidY = (p0CurY + p1CurY) * 0.5f;
        twoTravel = 0f; twoStartMs = now; twoMoved = false; twoTapPending = true;
        // Velocity sampling restarts, so earlier motion does not leak into the new pan.
        panVelDpX = panVelDpY = 0f; hasPanVel = false; lastPanSampleMs = now;
        mode = Mode.TWO_FINGER;
    }

    /**
     * Returns to IDLE and clears fan, radial, two-finger, inertia and edit-drag state. sendCancel
     * matters only during BOX_DRAG, where it stops the game's drag. Zoom expansion, edit mode,
     * ripples and animations are left alone.
     */
    private void resetAllGestures(boolean sendCancel) {
        if (sendCancel && mode == Mode.BOX_DRAG) {
            long now = SystemClock.uptimeMillis();
            client.dispatchMouseTouch(MotionEvent.ACTION_CANCEL, p0CurX, p0CurY, p0DownMs, now, 0);
        }
        mode = Mode.IDLE;
        p0Id = p1Id = -1;
        capturedWidget = 0;
        groupFanOpen = false;
        groupFanPointerId = -1;
        groupFanHoverIdx = -1;
        groupFanHoverSlot = 0;
        groupFanHoverIsAdd = false;
        groupFanDisbandArmed = false;
        groupFanOverwriteArmed = false;
        zoomDragging = false;
        radialCtx = RadialContext.NONE;
        radialSector = -1;
        twoMoved = false;
        twoTapPending = false;
        panVelDpX = panVelDpY = 0f;
        hasPanVel = false;
        editDragKind = 0;
        editPointerId = -1;
        snapGuideActive = false;
    }

    /**
     * A tap within 320 ms and 28 dp of the previous one selects all units of the first own type
     * instead of clicking; the first tap of the pair has already clicked. Taps at 0 and 250 ms, 10
     * dp apart, qualify. dt > 0 rejects a zero interval.
     */
    private void handleSingleTap(float x, float y, long now) {
        float dt = now - lastTapMs;
        float dd = (float) Math.hypot(x - lastTapX, y - lastTapY);
        boolean isDouble = (dt > 0 && dt <= DOUBLE_TAP_MS && dd <= ui.dp(28));

        // Without own units, or with an empty type id, the second tap falls through and clicks
        // like any single tap.
        if (isDouble && state.hasOwnUnits && !state.firstOwnUnitId.isEmpty()) {
            client.selectAllType(state.firstOwnUnitId);
            spawnRipple(x, y, 0x00FFFFFF);
            haptic(HapticFeedbackConstants.CLOCK_TICK);
            lastTapMs = 0L;
            return;
        }

        client.dispatchMousePrimaryClick(x, y);
        spawnRipple(x, y, 0x00FFFFFF);
        lastTapMs = now;
        lastTapX = x; lastTapY = y;
    }

    /**
     * Sample gaps of 2–120 ms give a velocity clamped to ±2400 dp/s, blended 55% old and 45% new;
     * 8 dp over 16 ms is 500 dp/s. Shorter gaps leave the velocity as it is, and longer pauses
     * zero it, so a stop before lifting gives no glide.
     */
    private void recordPanVelocity(float dxDp, float dyDp, long now) {
        long dtMs = now - lastPanSampleMs;
        if (dtMs >= 2 && dtMs <= 120) {
            float ivx = clamp(dxDp * 1000f / dtMs, -2400f, 2400f);
            float ivy = clamp(dyDp * 1000f / dtMs, -2400f, 2400f);
            if (!hasPanVel) {
                panVelDpX = ivx; panVelDpY = ivy;
            } else {
                panVelDpX = panVelDpX * 0.55f + ivx * 0.45f;
                panVelDpY = panVelDpY * 0.55f + ivy * 0.45f;
            }
            hasPanVel = true;
        } else if (dtMs > 120) {
            panVelDpX = panVelDpY = 0f; hasPanVel = false;
        }
        lastPanSampleMs = now;
    }

    // =========================================================================
    // Widget touch
    // =========================================================================
    private boolean tryBeginWidgetTouch(float x, float y, long now) {
        // Hit order is squad button, cancel, zoom, deploy badge, aim confirm, then filter cells.
        // The circles get 4 dp of slop.
        if (hitCircle(groupCx, groupCy, groupR + ui.dp(4), x, y)) {
            // The fan layout is fixed from the group counts at touch-down for the rest of the
            // gesture.
            rebuildGroupFanItems();
            mode = Mode.WIDGET_GROUP_FAN;
            groupFanOpen = true;
            groupFanPointerId = p0Id;
            groupFanCurX = x; groupFanCurY = y;
            groupFanHoverIdx = -1; groupFanHoverSlot = 0; groupFanHoverIsAdd = false;
            groupFanDisbandArmed = false; groupFanOverwriteArmed = false;
            haptic(HapticFeedbackConstants.CLOCK_TICK);
            return true;
        }

        // Cancel is not captured while the fan is open or its closing animation is still at or
        // above 0.15, so a touch just after the fan closes cannot hit the faded button.
        if (!groupFanOpen && groupFanAnim < 0.15f
                && hitCircle(cancelCx, cancelCy, cancelR + ui.dp(4), x, y)) {
            mode = Mode.WIDGET_TAP; capturedWidget = 1; widgetTapInside = true;
            return true;
        }

        // On the expanded bar the track starts a drag at once, while the buttons are tap captures.
        // The collapse column does not refresh the auto-collapse timer.
        if (zoomExpanded) {
            if (zoomTrackRect.contains(x, y)) {
                mode = Mode.WIDGET_ZOOM; zoomDragging = true;
                zoomLastInteractMs = now;
                updateZoomSliderDrag(x, now);
                return true;
            }
            if (zoomBaseRect.contains(x, y)) {
                mode = Mode.WIDGET_TAP; capturedWidget = 5; widgetTapInside = true;
                zoomLastInteractMs = now;
                return true;
            }
            if (zoomAlertRect.contains(x, y)) {
                mode = Mode.WIDGET_TAP; capturedWidget = 6; widgetTapInside = true;
                zoomLastInteractMs = now;
                return true;
            }
            if (zoomEditRect.contains(x, y)) {
                mode = Mode.WIDGET_TAP; capturedWidget = 7; widgetTapInside = true;
                zoomLastInteractMs = now;
                return true;
            }
            if (zoomCollapseRect.contains(x, y)) {
                mode = Mode.WIDGET_TAP; capturedWidget = 8; widgetTapInside = true;
                return true;
            }
        } else {
            // A touch on the collapsed pill, padded by 5 dp, expands the bar at touch-down.
            // capturedWidget 0 makes the lift commit nothing.
            if (hitExpanded(zoomCollapsedRect, ui.dp(5), x, y)) {
                zoomExpanded = true; zoomDragging = false;
                zoomLastInteractMs = now;
                mode = Mode.WIDGET_TAP; capturedWidget = 0;
                haptic(HapticFeedbackConstants.CLOCK_TICK);
                return true;
            }
        }

        if (deployAlpha > 0.2f && hitExpanded(deployBadgeRect, ui.dp(4), x, y)) {
            mode = Mode.WIDGET_TAP; capturedWidget = 2; widgetTapInside = true;
            return true;
        }
        if (state.hasAim() && hitExpanded(aimOkRect, ui.dp(4), x, y)) {
            mode = Mode.WIDGET_TAP; capturedWidget = 3; widgetTapInside = true;
            return true;
        }
        // Filter cells are coded 100 + index, which commitWidgetTap uses to look up filterItems.
        for (int i = 0; i < filterRects.size(); i++) {
            if (filterRects.get(i).contains(x, y)) {
                mode = Mode.WIDGET_TAP; capturedWidget = 100 + i; widgetTapInside = true;
                return true;
            }
        }
        return false;
    }

    /**
     * A 16 dp slop lets the finger wander a little before the tap is treated as cancelled; unknown
     * codes, including 0, count as outside.
     */
    private boolean isInsideCapturedWidget(int w, float x, float y) {
        float slop = ui.dp(16);
        if (w == 1) return hitCircle(cancelCx, cancelCy, cancelR + slop, x, y);
        if (w == 2) return hitExpanded(deployBadgeRect, slop, x, y);
        if (w == 3) return hitExpanded(aimOkRect, slop, x, y);
        if (w == 5) return hitExpanded(zoomBaseRect, slop, x, y);
        if (w == 6) return hitExpanded(zoomAlertRect, slop, x, y);
        if (w == 7) return hitExpanded(zoomEditRect, slop, x, y);
        if (w == 8) return hitExpanded(zoomCollapseRect, slop, x, y);
        if (w >= 100) {
            int idx = w - 100;
            return idx < filterRects.size() && hitExpanded(filterRects.get(idx), slop, x, y);
        }
        return false;
    }

    /**
     * The capture is cleared before acting, so enterEditMode or a client call cannot see a stale
     * capture. Nothing fires when the finger left the widget.
     */
    private void commitWidgetTap() {
        int w = capturedWidget;
        boolean inside = widgetTapInside;
        capturedWidget = 0; widgetTapInside = false;
        if (!inside || w == 0) return;

        // Cancel ends an active aim, otherwise it clears the selection.
        if (w == 1) {
            if (state.hasAim()) client.cancelAim(); else client.deselect();
            haptic(HapticFeedbackConstants.CLOCK_TICK);
        } else if (w == 2) { client.order("deploy", false); haptic(HapticFeedbackConstants.CLOCK_TICK); }
        else if (w == 3) { client.confirm(); haptic(HapticFeedbackConstants.CONFIRM); }
        else if (w == 5) { client.centerBase(); haptic(HapticFeedbackConstants.CLOCK_TICK); }
        else if (w == 6) { client.jumpEvent(); haptic(HapticFeedbackConstants.CLOCK_TICK); }
        else if (w == 7) { enterEditMode(); }
        else if (w == 8) { zoomExpanded = false; haptic(HapticFeedbackConstants.CLOCK_TICK); }
        else if (w >= 100) {
            int idx = w - 100;
            // The index is checked again because the selection may have changed since the
            // touch-down.
            if (idx < filterItems.size()) {
                client.selectType(filterItems.get(idx).id);
                haptic(HapticFeedbackConstants.CLOCK_TICK);
            }
        }
    }

    // =========================================================================
    // Zoom slider
    // =========================================================================
    private void updateZoomSliderDrag(float x, long now) {
        // t spans the track inset 14 dp at each end. The nearest detent switches at 0.28 and 0.72,
        // and the knob snaps to it within 0.19. t = 0.40 gives detent 1 and a knob at 0.5; t =
        // 0.25 gives detent 0 with the knob left at 0.25. Zoom changes as soon as the detent
        // changes during the drag.
        zoomLastInteractMs = now;
        float pad = ui.dp(14);
        float left = zoomTrackRect.left + pad;
        float right = zoomTrackRect.right - pad;
        float t = clamp((x - left) / Math.max(1f, right - left), 0f, 1f);

        int nearest = (t < 0.28f) ? 0 : ((t > 0.72f) ? 2 : 1);
        float detentT = nearest * 0.5f;
        zoomKnobNorm = (Math.abs(t - detentT) < 0.19f) ? detentT : t;

        if (nearest != zoomIndex) applyZoomDetent(nearest);
    }

    /**
     * On release the knob returns to the detent of the zoom level actually applied.
     */
    private void snapZoomKnobToDetent() {
        zoomKnobNorm = zoomIndex * 0.5f;
    }

    /**
     * The zoom is anchored at the playfield centre. Returning to 1.0 uses a middle-button reset;
     * other levels send wheel steps of 4 × log2(to/from). 1.0 → 1.25 gives ≈ 1.29, 1.0 → 0.75
     * gives ≈ -1.66, and 0.75 → 1.25 gives ≈ 2.95.
     */
    private void applyZoomDetent(int targetIdx) {
        if (targetIdx < 0 || targetIdx >= ZOOM_LEVELS.length || targetIdx == zoomIndex) return;
        float fromZoom = ZOOM_LEVELS[zoomIndex];
        float toZoom = ZOOM_LEVELS[targetIdx];
        zoomIndex = targetIdx;
        zoomKnobNorm = zoomIndex * 0.5f;

        float anchorX = state.playfieldRight(getWidth(), getHeight()) * 0.5f;
        float anchorY = getHeight() * 0.5f;

        if (targetIdx == 1) {
            client.dispatchMouseMiddleReset(anchorX, anchorY);
        } else {
            float vscroll = (float) (Math.log(toZoom / fromZoom) / Math.log(2.0) * 4.0);
            client.dispatchMouseWheel(anchorX, anchorY, vscroll);
        }
        haptic(HapticFeedbackConstants.CLOCK_TICK);
        Log.i(TAG, "zoom snapped: " + fromZoom + "x -> " + toZoom + "x");
    }

    // =========================================================================
    // Group fan wheel
    // =========================================================================
    private float groupFanInnerR() { return groupR + ui.dp(9); }
    /**
     * The outer radius is the inner radius, 9 dp beyond the squad button, plus the ring thickness.
     */
    private float groupFanOuterR() { return groupFanInnerR() + ui.dp(groupRingThickDp); }

    /**
     * With at most two populated squads the fan has three 90° sectors at up, right and down,
     * leaving the left empty. Three or more populated squads split the full circle evenly from the
     * top, with an add sector for the first empty slot if any remains.
     */
    private void rebuildGroupFanItems() {
        fanItems.clear();

        List<Integer> populated = new ArrayList<>();
        int firstEmpty = 0;
        for (int g = 1; g <= 9; g++) {
            if (state.groupCounts[g - 1] > 0) populated.add(g);
            else if (firstEmpty == 0) firstEmpty = g;
        }

        // Example: only squad 5 populated gives s1 = 5 and s2 = 1. The first empty slot, 1, is
        // taken by s2, so the loop picks 2 as the add slot. The s2 sector can be an empty squad;
        // choosing it assigns.
        if (populated.size() <= 2) {
            boolean subset12 = true;
            for (int g : populated) if (g > 2) { subset12 = false; break; }
            int s1, s2, sAdd;
            if (subset12) {
                s1 = 1; s2 = 2; sAdd = 3;
            } else {
                s1 = populated.get(0);
                s2 = populated.size() >= 2 ? populated.get(1) : (s1 == 1 ? 2 : 1);
                if (firstEmpty > 0 && firstEmpty != s1 && firstEmpty != s2) sAdd = firstEmpty;
                else {
                    sAdd = 3;
                    for (int g = 1; g <= 9; g++) {
                        if (g != s1 && g != s2 && state.groupCounts[g - 1] == 0) { sAdd = g; break; }
                    }
                }
            }
            fanItems.add(new FanItem(s1, false, String.format("%02d", s1), -90f, 90f));
            fanItems.add(new FanItem(s2, false, String.format("%02d", s2), 0f, 90f));
            fanItems.add(new FanItem(sAdd, true, "+", 90f, 90f));
            return;
        }

        // Example: squads 1, 4 and 7 populated with 2 the first empty gives four 90° sectors, 01
        // at -90, 04 at 0, 07 at 90 and + at 180. With all nine populated there is no add sector
        // and each sector is 40°.
        int total = populated.size() + (firstEmpty > 0 ? 1 : 0);
        float step = 360f / Math.max(1, total);
        for (int i = 0; i < populated.size(); i++) {
            int g = populated.get(i);
            fanItems.add(new FanItem(g, false, String.format("%02d", g),
                    -90f + i * step, step));
        }
        if (firstEmpty > 0) {
            fanItems.add(new FanItem(firstEmpty, true, "+", -90f + populated.size() * step, step));
        }
    }

    /**
     * Hit testing uses the unscaled radii, so it does not shrink during the opening animation.
     * atan2 on screen axes gives -90 for straight up, matching the FanItem centres.
     */
    private void updateGroupFan(float x, float y, long now) {
        groupFanCurX = x; groupFanCurY = y;
        if (fanItems.isEmpty()) rebuildGroupFanItems();

        float dx = x - groupCx, dy = y - groupCy;
        float dist = (float) Math.hypot(dx, dy);
        float rIn = groupFanInnerR();
        float rOut = groupFanOuterR();

        // Within 6 dp inside the ring, hover and arming clear, so releasing near the button
        // commits nothing.
        if (dist < rIn - ui.dp(6)) {
            groupFanHoverIdx = -1; groupFanHoverSlot = 0; groupFanHoverIsAdd = false;
            groupFanDisbandArmed = false; groupFanOverwriteArmed = false;
            return;
        }

        float deg = (float) Math.toDegrees(Math.atan2(dy, dx));
        int bestIdx = -1;
        float bestAbs = Float.MAX_VALUE;
        for (int i = 0; i < fanItems.size(); i++) {
            FanItem it = fanItems.get(i);
            float absD = Math.abs(wrapDeltaDeg(deg, it.centerDeg));
            if (absD <= it.stepDeg * 0.5f && absD < bestAbs) { bestAbs = absD; bestIdx = i; }
        }

        // Angles outside every sector, such as the empty left quadrant of the three-sector fan,
        // clear the hover.
        if (bestIdx < 0) {
            groupFanHoverIdx = -1; groupFanHoverSlot = 0; groupFanHoverIsAdd = false;
            groupFanDisbandArmed = false; groupFanOverwriteArmed = false;
            return;
        }

        FanItem hit = fanItems.get(bestIdx);
        boolean populated = !hit.isAdd && state.groupCounts[hit.slot - 1] > 0;
        // Entering a new sector restarts the overwrite hold timer and clears both armings, so each
        // sector must be held on its own.
        if (bestIdx != groupFanHoverIdx) {
            groupFanHoverIdx = bestIdx;
            groupFanHoverSlot = hit.slot;
            groupFanHoverIsAdd = hit.isAdd;
            groupFanHoverSinceMs = now;
            groupFanOverwriteArmed = false;
            groupFanDisbandArmed = false;
            haptic(HapticFeedbackConstants.CLOCK_TICK);
        }

        // Dragging a populated sector more than 2dp past the outer edge arms disband.
        boolean wantDisband = populated && dist > rOut + ui.dp(2);
        // Arming disband clears overwrite. Moving back inside the ring disarms disband, and the
        // overwrite timer then runs again from the time the sector was first hovered.
        if (wantDisband != groupFanDisbandArmed) {
            groupFanDisbandArmed = wantDisband;
            if (wantDisband) { groupFanOverwriteArmed = false; haptic(HapticFeedbackConstants.CONFIRM); }
        }
    }

    /**
     * Captures the hover and arming, then closes the fan before acting, so a client call cannot
     * observe a half-open fan.
     */
    private void commitGroupFan(long now) {
        int slot = groupFanHoverSlot;
        boolean isAdd = groupFanHoverIsAdd;
        boolean disband = groupFanDisbandArmed;
        boolean overwrite = groupFanOverwriteArmed;

        groupFanOpen = false;
        groupFanPointerId = -1;
        groupFanHoverIdx = -1; groupFanHoverSlot = 0; groupFanHoverIsAdd = false;
        groupFanDisbandArmed = false; groupFanOverwriteArmed = false;

        // No sector hovered (slot 0) means no action.
        if (slot < 1 || slot > 9) return;

        boolean populated = !isAdd && state.groupCounts[slot - 1] > 0;

        if (disband && populated) {
            client.groupClear(slot);
            haptic(HapticFeedbackConstants.REJECT);
            return;
        }

        // A populated squad without overwrite is selected. With no own units only a populated
        // squad can be selected. Otherwise the current selection is assigned: add sector, empty
        // squad, or an armed overwrite.
        if ((!isAdd && populated && !overwrite) || !state.hasOwnUnits) {
            if (populated) {
                // Selecting the same squad again within 1200 ms passes center=true to groupSelect.
                boolean center = (slot == lastSelectedGroup && (now - lastSelectedGroupMs) < 1200);
                client.groupSelect(slot, center);
                lastSelectedGroup = slot;
                lastSelectedGroupMs = now;
                haptic(HapticFeedbackConstants.CLOCK_TICK);
            }
            return;
        }

        client.groupAssign(slot);
        haptic(HapticFeedbackConstants.CONFIRM);
    }

    // =========================================================================
    // Radial wheel
    // =========================================================================
    private void openRadialWheel(float sx, float sy) {
        // The wheel centre stays 92 dp from the edges and insets, enough for the 84 dp outer ring;
        // the orders still target the unclamped press point.
        mode = Mode.RADIAL_HOLD;
        radialHoldWorldX = sx; radialHoldWorldY = sy;
        radialSector = -1; radialAnim = 0f;

        float pfRight = state.playfieldRight(getWidth(), getHeight());
        float margin = ui.dp(92);
        radialCx = clamp(sx, insetL + margin, Math.max(insetL + margin, pfRight - margin));
        radialCy = clamp(sy, insetT + margin, Math.max(insetT + margin, getHeight() - insetB - margin));

        // Context priority is own units, then own building, then global commands.
        if (state.hasOwnUnits) radialCtx = RadialContext.UNITS;
        else if (state.hasOwnBuilding) radialCtx = RadialContext.BUILDING;
        else radialCtx = RadialContext.GLOBAL;

        haptic(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * Within 24 dp of the hub no sector is chosen, so release cancels. Beyond that the dominant
     * axis picks the sector, and ties go vertical. dx = 30, dy = -40 gives 0 (up).
     */
    private void updateRadialSelection(float x, float y) {
        int nextSec = -1;
        float dx = x - radialCx, dy = y - radialCy;
        float dist = (float) Math.hypot(dx, dy);
        if (dist >= ui.dp(24)) {
            if (Math.abs(dy) >= Math.abs(dx)) nextSec = (dy < 0) ? 0 : 2;
            else nextSec = (dx > 0) ? 1 : 3;
        }
        if (nextSec != radialSector) {
            radialSector = nextSec;
            if (nextSec >= 0) haptic(HapticFeedbackConstants.CLOCK_TICK);
        }
    }

    /**
     * Clears the wheel before acting. In the unit context, sectors 0–2 issue the order and then,
     * 24 ms later on the UI thread, a primary click at the press point; sector 3 issues guard with
     * no click.
     */
    private void commitRadialWheel() {
        RadialContext ctx = radialCtx;
        int sec = radialSector;
        float wx = radialHoldWorldX, wy = radialHoldWorldY;
        radialCtx = RadialContext.NONE; radialSector = -1;
        if (sec < 0) return;

        if (ctx == RadialContext.UNITS) {
            if (sec == 0) {
                client.order("attackMove", false);
                postDelayed(() -> client.dispatchMousePrimaryClick(wx, wy), 24L);
                spawnRipple(wx, wy, 0x00FFFFFF);
            } else if (sec == 1) {
                client.order("forceFire", false);
                postDelayed(() -> client.dispatchMousePrimaryClick(wx, wy), 24L);
                spawnRipple(wx, wy, 0x00FFFFFF);
            } else if (sec == 2) {
                client.order("forceMove", false);
                postDelayed(() -> client.dispatchMousePrimaryClick(wx, wy), 24L);
                spawnRipple(wx, wy, 0x00FFFFFF);
            } else if (sec == 3) client.order("guard", false);
            haptic(HapticFeedbackConstants.CLOCK_TICK);
        } else if (ctx == RadialContext.BUILDING) {
            if (sec == 0) client.buildingAction("repair");
            else if (sec == 1) client.buildingAction("primary");
            else if (sec == 2) client.buildingAction("sell");
            else if (sec == 3) client.deselect();
            // Sell (sector 2) gets the stronger confirm haptic; the other building actions tick.
            haptic(sec == 2 ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.CLOCK_TICK);
        } else if (ctx == RadialContext.GLOBAL) {
            if (sec == 0) client.centerBase();
            else if (sec == 1) client.jumpEvent();
            else if (sec == 2 && !state.firstOwnUnitId.isEmpty()) client.selectAllType(state.firstOwnUnitId);
            else if (sec == 3) client.order("waypoint", false);
            haptic(HapticFeedbackConstants.CLOCK_TICK);
        }
    }

    // =========================================================================
    // DRAW
    // =========================================================================
    @Override
    protected void onDraw(Canvas c) {
        // Outside a live game nothing is drawn, matching the touch handling, which lets everything
        // through.
        if (!state.inLiveGame()) return;
        computeLayout();
        float pfRight = state.playfieldRight(getWidth(), getHeight());
        int save = c.save();
        // Clipping to the playfield keeps every widget off the sidebar. Later calls draw on top,
        // so the fan and radial wheel overlay everything else.
        c.clipRect(0, 0, pfRight, getHeight());
        try {
            if (!editMode) {
                drawRipples(c);
                drawSelectionBox(c);
                drawHoldChargeRing(c);
                drawZoomControl(c);
                drawLeftCircularButtons(c);
                drawDeployHollowFrame(c);
                drawAimConfirmFrame(c);
                drawUnitFilterStrip(c);
                drawGroupFan(c);
                drawRadialWheel(c);
            } else {
                drawLeftCircularButtons(c);
                drawEditModeOverlay(c);
            }
        } finally {
            // The canvas is restored in finally, so a drawing exception cannot leave the clip
            // applied.
            c.restoreToCount(save);
        }
    }

    /**
     * Each ripple grows from 6 to 22 dp while its alpha falls from 0.78 to 0 over its lifetime.
     */
    private void drawRipples(Canvas c) {
        for (Ripple rp : ripples) {
            float p = clamp(rp.age / rp.dur, 0f, 1f);
            float rad = ui.dp(6 + 16 * p);
            float alpha = (1f - p) * 0.78f;
            linePaint.setStrokeWidth(ui.dp(1.2f));
            linePaint.setColor(GlassStyle.argbA(rp.rgb, alpha));
            c.drawCircle(rp.x, rp.y, rad, linePaint);
        }
    }

    /**
     * Draws only during BOX_DRAG. The right edge is kept 1 dp inside the playfield, and boxes
     * under 4 dp in both directions are skipped. Corner brackets are min(7 dp, 40% of the shorter
     * side) long.
     */
    private void drawSelectionBox(Canvas c) {
        if (mode != Mode.BOX_DRAG) return;
        float pfRight = state.playfieldRight(getWidth(), getHeight());
        float x0 = Math.min(p0StartX, p0CurX);
        float x1 = Math.min(Math.max(p0StartX, p0CurX), pfRight - ui.dp(1));
        float y0 = Math.min(p0StartY, p0CurY);
        float y1 = Math.max(p0StartY, p0CurY);
        if (x1 <= x0 || (x1 - x0 < ui.dp(4) && y1 - y0 < ui.dp(4))) return;
        c.drawRect(x0, y0, x1, y1, boxFillPaint);
        c.drawRect(x0, y0, x1, y1, boxStrokePaint);
        float k = Math.min(ui.dp(7), Math.min(x1 - x0, y1 - y0) * 0.4f);
        linePaint.setStrokeWidth(ui.dp(1.8f));
        linePaint.setColor(0xFFFFFFFF);
        c.drawLine(x0, y0, x0 + k, y0, linePaint); c.drawLine(x0, y0, x0, y0 + k, linePaint);
        c.drawLine(x1, y0, x1 - k, y0, linePaint); c.drawLine(x1, y0, x1, y0 + k, linePaint);
        c.drawLine(x0, y1, x0 + k, y1, linePaint); c.drawLine(x0, y1, x0, y1 - k, linePaint);
        c.drawLine(x1, y1, x1 - k, y1, linePaint); c.drawLine(x1, y1, x1, y1 - k, linePaint);
    }

    /**
     * The progress arc starts at the top. Held 185 ms gives p = (185 - 110) / 150 = 0.5, a half
     * circle; at 260 ms doFrame opens the wheel instead.
     */
    private void drawHoldChargeRing(Canvas c) {
        if (mode != Mode.PENDING_1) return;
        long held = SystemClock.uptimeMillis() - p0DownMs;
        if (held < HOLD_FEEDBACK_DELAY_MS) return;
        float p = clamp((held - HOLD_FEEDBACK_DELAY_MS) / (float) (HOLD_RADIAL_MS - HOLD_FEEDBACK_DELAY_MS), 0f, 1f);
        ui.drawWhiteProgressArc(c, p0StartX, p0StartY, ui.dp(18), -90f, p * 360f, 1.8f, 0.9f);
    }

    /**
     * While collapsed only the pill is drawn. During expansion the frame grows from pill size to
     * bar size, and the contents fade in after 0.55: expand 0.775 gives alpha 0.5.
     */
    private void drawZoomControl(Canvas c) {
        if (zoomExpandAnim <= 0.02f) {
            ui.drawAviationRect(c, zoomCollapsedRect, 0.04f, 0.34f, 0.95f, false, 0f, 1f);
            ui.drawMonoText(c, ZOOM_LABELS[zoomIndex] + " ›", zoomCollapsedRect.centerX(), zoomCollapsedRect.centerY(), 10f, 0.68f, false);
            return;
        }

        float expand = zoomExpandAnim;
        float curW = zoomCollapsedRect.width() + (zoomBarRect.width() - zoomCollapsedRect.width()) * expand;
        float curH = zoomCollapsedRect.height() + (zoomBarRect.height() - zoomCollapsedRect.height()) * expand;
        tmpRect.set(zoomBarRect.left, zoomBarRect.top, zoomBarRect.left + curW, zoomBarRect.top + curH);
        ui.drawAviationRect(c, tmpRect, 0.10f, 0.62f, 1.0f, false, 0f, 1f);

        if (expand > 0.55f) {
            float ca = clamp((expand - 0.55f) / 0.45f, 0f, 1f);
            float pad = ui.dp(14);
            float x0 = zoomTrackRect.left + pad;
            float x1 = zoomTrackRect.right - pad;
            float cy = zoomTrackRect.centerY();

            trackPaint.setStrokeWidth(ui.dp(1.1f));
            trackPaint.setColor(GlassStyle.whiteA(0.38f * ca));
            c.drawLine(x0, cy + ui.dp(4.5f), x1, cy + ui.dp(4.5f), trackPaint);

            for (int i = 0; i < 3; i++) {
                // Tick marks at 0, 0.5 and 1 of the padded track, the same positions
                // updateZoomSliderDrag snaps to.
                float tx = x0 + (x1 - x0) * (i * 0.5f);
                boolean active = (i == zoomIndex);
                trackPaint.setStrokeWidth(ui.dp(active ? 1.5f : 1.0f));
                trackPaint.setColor(GlassStyle.whiteA((active ? 1f : 0.45f) * ca));
                c.drawLine(tx, cy + ui.dp(1.5f), tx, cy + ui.dp(7.5f), trackPaint);
                ui.drawMonoText(c, ZOOM_SHORT[i], tx, cy - ui.dp(4.2f), 7.8f, (active ? 1f : 0.52f) * ca, active);
            }

            float kx = x0 + (x1 - x0) * zoomKnobNorm;
            float kr = ui.dp(zoomDragging ? 3.5f : 2.8f);
            tmpRect.set(kx - kr, cy + ui.dp(4.5f) - kr, kx + kr, cy + ui.dp(4.5f) + kr);
            ui.drawAviationRect(c, tmpRect, 0.90f, 1f, 1f, false, 0f, ca);

            // Divider lines sit at the right edge of the track and of each of the three buttons.
            float[] divs = {zoomTrackRect.right, zoomBaseRect.right, zoomAlertRect.right, zoomEditRect.right};
            linePaint.setStrokeWidth(ui.dp(0.8f));
            linePaint.setColor(GlassStyle.whiteA(0.30f * ca));
            for (float dx : divs) {
                c.drawLine(dx, zoomBarRect.top + ui.dp(4), dx, zoomBarRect.bottom - ui.dp(4), linePaint);
            }

            drawZoomSegment(c, zoomBaseRect, "基地", widgetTapInside && capturedWidget == 5, ca);
            drawZoomSegment(c, zoomAlertRect, "警报", widgetTapInside && capturedWidget == 6, ca);
            drawZoomSegment(c, zoomEditRect, "布局", widgetTapInside && capturedWidget == 7, ca);
            drawZoomSegment(c, zoomCollapseRect, "‹", widgetTapInside && capturedWidget == 8, ca);
        }
    }

    /**
     * The background is drawn only while pressed; the label always shows, brighter when pressed.
     */
    private void drawZoomSegment(Canvas c, RectF r, String label, boolean pressed, float alpha) {
        if (pressed) ui.drawAviationRect(c, r, 0.28f, 0.95f, 1.0f, false, 0f, alpha);
        ui.drawText(c, label, r.centerX(), r.centerY(), 9.2f, (pressed ? 1.0f : 0.84f) * alpha, pressed);
    }

    // =========================================================================
    // LEFT CIRCULAR BUTTONS
    // =========================================================================
    private void drawLeftCircularButtons(Canvas c) {
        // The cancel button fades to 14% as the fan opens, matching tryBeginWidgetTouch, which
        // also makes it untappable.
        float cancelOverall = editMode ? 1.0f : (1.0f - groupFanAnim * 0.86f);

        boolean cPressed = (!editMode && widgetTapInside && capturedWidget == 1) || (editMode && editTarget == 0);
        // Idle styling scales with opacity relative to the 0.36 default. At 0.72 the scale is 2,
        // giving fill 0.06, inner ring 0.22, ticks 0.85 (clamped from 0.9) and icon 0.95 (clamped
        // from 1.24).
        float cOpScale = cancelIdleOp / 0.36f;
        float cFill = cPressed ? (editMode ? 0.20f : 0.28f) : clamp(0.03f * cOpScale, 0.01f, 0.14f);
        float cBorder = cPressed ? 0.98f : cancelIdleOp;
        float cBorderDp = cPressed ? 1.5f : 1.2f;
        float cInner = cPressed ? 0.36f : clamp(0.11f * cOpScale, 0.05f, 0.30f);
        float cTick = cPressed ? 0.95f : clamp(0.45f * cOpScale, 0.18f, 0.85f);
        float cIconA = cPressed ? 1.0f : clamp(0.62f * cOpScale, 0.28f, 0.95f);

        ui.drawAviationCircleButton(c, cancelCx, cancelCy, cancelR, cFill, cBorder, cBorderDp, cInner, 5f, cTick, 2f, 5f, cancelOverall);
        // The X icon radius is 13.5% of the diameter, clamped to 7.5–16 dp; 88 dp gives 11.88 dp.
        float xRadDp = clamp(cancelDDp * 0.135f, 7.5f, 16f);
        ui.drawIconX(c, cancelCx, cancelCy, xRadDp, cPressed ? 2.0f : 1.55f, cIconA * cancelOverall);

        boolean gPressed = groupFanOpen || (editMode && editTarget == 1);
        float gOpScale = groupIdleOp / 0.36f;
        float gFill = gPressed ? 0.24f : clamp(0.03f * gOpScale, 0.01f, 0.14f);
        float gBorder = gPressed ? 0.96f : groupIdleOp;
        float gBorderDp = gPressed ? 1.5f : 1.2f;
        float gInner = gPressed ? 0.34f : clamp(0.11f * gOpScale, 0.05f, 0.30f);
        float gTick = gPressed ? 0.95f : clamp(0.45f * gOpScale, 0.18f, 0.85f);
        float gMainA = gPressed ? 1.0f : clamp(0.62f * gOpScale, 0.28f, 0.95f);
        float gSubA = gPressed ? 0.82f : clamp(0.42f * gOpScale, 0.18f, 0.78f);

        ui.drawAviationCircleButton(c, groupCx, groupCy, groupR, gFill, gBorder, gBorderDp, gInner, 4.5f, gTick, 2f, 4.5f, 1f);
        // Text scales with diameter relative to the 64 dp default; 96 dp gives ratio 1.5, main 22
        // (clamped from 22.5) and sub 11.5 (clamped from 12).
        float scaleRatio = groupDDp / 64f;
        float mainSp = clamp(scaleRatio * 15f, 11.5f, 22f);
        float subSp = clamp(scaleRatio * 8f, 6.8f, 11.5f);
        ui.drawText(c, "队", groupCx, groupCy - ui.dp(scaleRatio * 4.2f), mainSp, gMainA, gPressed);
        ui.drawMonoText(c, "SQD", groupCx, groupCy + ui.dp(scaleRatio * 10.5f), subSp, gSubA, false);

        // One dot per populated squad, up to five, 12° apart and centred on 90° (the bottom of the
        // button); three squads sit at 78°, 90° and 102°.
        if (!editMode && !groupFanOpen) {
            int popCount = 0;
            for (int g = 0; g < 9; g++) if (state.groupCounts[g] > 0) popCount++;
            if (popCount > 0) {
                int dots = Math.min(5, popCount);
                float spDeg = 12f;
                float startDeg = 90f - (dots - 1) * spDeg * 0.5f;
                float dotR = groupR - ui.dp(7.5f);
                for (int i = 0; i < dots; i++) {
                    double rad = Math.toRadians(startDeg + i * spDeg);
                    ui.drawWhiteDot(c, groupCx + (float) (dotR * Math.cos(rad)), groupCy + (float) (dotR * Math.sin(rad)), 1.3f, 0.72f);
                }
            }
        }
    }

    // =========================================================================
    // GROUP FAN wheel
    // =========================================================================
    private void drawGroupFan(Canvas c) {
        // Drawn while visible or fading out. The items are rebuilt if the list was cleared,
        // because the draw can run before a touch rebuilds them.
        if (groupFanAnim <= 0.02f) return;
        if (fanItems.isEmpty()) rebuildGroupFanItems();

        float anim = groupFanAnim;
        // The drawing scales from 76% to full size as it opens; only the drawing scales, not the
        // hit areas.
        float sc = 0.76f + 0.24f * anim;
        float rIn = groupFanInnerR() * sc;
        float rOut = groupFanOuterR() * sc;
        float rMid = (rIn + rOut) * 0.5f;
        // The disband band runs from 6 to 32 dp beyond the ring, while arming in updateGroupFan
        // needs only 2 dp past the outer ring.
        float disIn = rOut + ui.dp(6) * sc;
        float disOut = rOut + ui.dp(32) * sc;
        float gapDeg = 5f;

        long nowMs = SystemClock.uptimeMillis();
        FanItem hoveredPopulatedItem = null;

        for (int i = 0; i < fanItems.size(); i++) {
            FanItem it = fanItems.get(i);
            boolean populated = !it.isAdd && state.groupCounts[it.slot - 1] > 0;
            boolean hovered = (groupFanHoverIdx == i);
            boolean overwriteHere = hovered && groupFanOverwriteArmed;

            // Each sector is trimmed by a 5° gap and keeps at least 8° of sweep.
            float sStart = it.centerDeg - it.stepDeg * 0.5f + gapDeg * 0.5f;
            float sSweep = Math.max(8f, it.stepDeg - gapDeg);

            if (hovered && populated) hoveredPopulatedItem = it;

            ui.drawAviationAnnularSector(c, groupCx, groupCy, rIn, rOut, sStart, sSweep, hovered, true, 2.3f, anim);

            // Drawn under the same conditions doFrame uses to arm overwrite. It starts at 70 ms
            // and fills over 350 ms, so it completes at 420 ms, the same moment
            // GROUP_OVERWRITE_HOLD_MS arms.
            if (hovered && populated && state.hasOwnUnits && !groupFanDisbandArmed && !groupFanOverwriteArmed) {
                long held = nowMs - groupFanHoverSinceMs;
                if (held > 70L) {
                    float p = clamp((held - 70L) / 350f, 0f, 1f);
                    ui.drawWhiteProgressArc(c, groupCx, groupCy, rOut - ui.dp(2), sStart + 1.5f, Math.max(1f, (sSweep - 3f) * p), 2.2f, anim);
                }
            }

            double midRad = Math.toRadians(it.centerDeg);
            float tx = groupCx + (float) (rMid * Math.cos(midRad));
            float ty = groupCy + (float) (rMid * Math.sin(midRad));

            // Label priority is overwrite prompt, populated squad with its unit count, add sign,
            // then empty squad number; the last two dim when no own units are selected.
            if (overwriteHere) {
                ui.drawText(c, "重编", tx, ty - ui.dp(4.5f), 9.2f, anim, true);
                ui.drawMonoText(c, it.label, tx, ty + ui.dp(6.2f), 9.2f, anim, true);
            } else if (populated) {
                int cnt = state.groupCounts[it.slot - 1];
                ui.drawMonoText(c, it.label, tx, ty - ui.dp(4.5f), 11.2f, (hovered ? 1f : 0.86f) * anim, hovered);
                ui.drawMonoText(c, "×" + cnt, tx, ty + ui.dp(6.5f), 7.8f, (hovered ? 0.92f : 0.62f) * anim, false);
            } else if (it.isAdd) {
                float addA = state.hasOwnUnits ? (hovered ? 1f : 0.88f) : 0.48f;
                ui.drawMonoText(c, "+", tx, ty, 15f, addA * anim, hovered);
            } else {
                float emptyA = state.hasOwnUnits ? (hovered ? 1f : 0.72f) : 0.46f;
                ui.drawMonoText(c, it.label, tx, ty, 11.2f, emptyA * anim, hovered);
            }
        }

        // Disband region: the outer ring of the populated hovered sector; release here to empty the group.
        if (hoveredPopulatedItem != null) {
            // The disband band is centred on the hovered sector and at least 44° wide, so it stays
            // reachable even on narrow sectors.
            float dSweep = Math.max(hoveredPopulatedItem.stepDeg - gapDeg, 44f);
            float dStart = hoveredPopulatedItem.centerDeg - dSweep * 0.5f;
            ui.drawDisbandAnnularSector(c, groupCx, groupCy, disIn, disOut, dStart, dSweep, groupFanDisbandArmed, anim);
            double midRad = Math.toRadians(hoveredPopulatedItem.centerDeg);
            float disMid = (disIn + disOut) * 0.5f;
            float dx = groupCx + (float) (disMid * Math.cos(midRad));
            float dy = groupCy + (float) (disMid * Math.sin(midRad));
            ui.drawTintedText(c, "解散", dx, dy, 9.6f, groupFanDisbandArmed ? 0x00FFFFFF : 0x00FFE0E4, (groupFanDisbandArmed ? 1f : 0.88f) * anim, groupFanDisbandArmed);
        }

        // The tether from the button to the finger stops 4 dp beyond the disband band.
        float vx = groupFanCurX - groupCx;
        float vy = groupFanCurY - groupCy;
        float vLen = (float) Math.hypot(vx, vy);
        float maxTether = disOut + ui.dp(4);
        float ex = (vLen > maxTether && vLen > 1f) ? groupCx + (maxTether / vLen) * vx : groupFanCurX;
        float ey = (vLen > maxTether && vLen > 1f) ? groupCy + (maxTether / vLen) * vy : groupFanCurY;
        linePaint.setStrokeWidth(ui.dp(1f));
        linePaint.setColor(groupFanDisbandArmed ? GlassStyle.argbA(0x00FF9AA4, 0.85f * anim) : GlassStyle.whiteA(0.5f * anim));
        c.drawLine(groupCx, groupCy, ex, ey, linePaint);
    }

    // =========================================================================
    // RADIAL WHEEL
    // =========================================================================
    private void drawRadialWheel(Canvas c) {
        // The wheel hides once its context is cleared, even while its close animation is still
        // running.
        if (radialAnim <= 0.02f || radialCtx == RadialContext.NONE) return;

        float anim = radialAnim;
        // The wheel grows from 78% to full size.
        float sc = 0.78f + 0.22f * anim;
        float innerR = ui.dp(28) * sc;
        float outerR = ui.dp(84) * sc;
        float hubR = ui.dp(20) * sc;
        float rMid = (innerR + outerR) * 0.5f;

        String[] labels;
        if (radialCtx == RadialContext.UNITS) labels = new String[]{"攻移", "强攻", "强移", "警戒"};
        else if (radialCtx == RadialContext.BUILDING) labels = new String[]{"维修", "主厂", "变卖", "取消"};
        else labels = new String[]{"基地", "警报", "同类", "路径"};

        // Four 85° sectors centred on -90, 0, 90 and 180 with 5° gaps: -132.5 + 42.5 = -90. The
        // indexes match updateRadialSelection's up, right, down and left.
        float[] startDegs = {-132.5f, -42.5f, 47.5f, 137.5f};
        float[] midDegs = {-90f, 0f, 90f, 180f};

        for (int i = 0; i < 4; i++) {
            boolean active = (radialSector == i);
            ui.drawAviationAnnularSector(c, radialCx, radialCy, innerR, outerR, startDegs[i], 85f, active, true, 2.2f, anim);

            double rad = Math.toRadians(midDegs[i]);
            float sx = radialCx + (float) (rMid * Math.cos(rad));
            float sy = radialCy + (float) (rMid * Math.sin(rad));
            drawRadialIcon(c, radialCtx, i, sx, sy - ui.dp(8), (active ? 1f : 0.82f) * anim);
            ui.drawText(c, labels[i], sx, sy + ui.dp(8.8f), 10f, (active ? 1f : 0.84f) * anim, active);
        }

        // The hub is highlighted while no sector is chosen, showing that a release now cancels.
        boolean inCancel = radialSector < 0;
        ui.drawAviationCircleButton(c, radialCx, radialCy, hubR,
                inCancel ? 0.22f : 0.04f, inCancel ? 0.96f : 0.60f, inCancel ? 1.3f : 1.0f,
                0f, 0f, 0f, 0f, 0f, anim);
        ui.drawIconX(c, radialCx, radialCy, 4.8f, 1.4f, (inCancel ? 1f : 0.72f) * anim);

        // The tether follows the live finger, capped 4 dp past the outer ring.
        float dx = p0CurX - radialCx, dy = p0CurY - radialCy;
        float dist = (float) Math.hypot(dx, dy);
        float maxTether = outerR + ui.dp(4);
        float tx = (dist > maxTether && dist > 1f) ? (radialCx + (maxTether / dist) * dx) : p0CurX;
        float ty = (dist > maxTether && dist > 1f) ? (radialCy + (maxTether / dist) * dy) : p0CurY;
        linePaint.setStrokeWidth(ui.dp(1f));
        linePaint.setColor(GlassStyle.whiteA(0.55f * anim));
        c.drawLine(radialCx, radialCy, tx, ty, linePaint);
    }

    /**
     * The sector index order matches commitRadialWheel for each context.
     */
    private void drawRadialIcon(Canvas c, RadialContext ctx, int sec, float ix, float iy, float alpha) {
        if (ctx == RadialContext.UNITS) {
            if (sec == 0) ui.drawIconAMove(c, ix, iy, 5.2f, alpha);
            else if (sec == 1) ui.drawIconForceFire(c, ix, iy, 5.2f, alpha);
            else if (sec == 2) ui.drawIconForceMove(c, ix, iy, 5.2f, alpha);
            else ui.drawIconGuard(c, ix, iy, 5.2f, alpha);
        } else if (ctx == RadialContext.BUILDING) {
            if (sec == 0) ui.drawIconRepair(c, ix, iy, 5.0f, alpha);
            else if (sec == 1) ui.drawIconPrimary(c, ix, iy, 5.2f, alpha);
            else if (sec == 2) ui.drawIconSell(c, ix, iy, 5.2f, alpha);
            else ui.drawIconX(c, ix, iy, 4.5f, 1.35f, alpha);
        } else {
            if (sec == 0) ui.drawIconHome(c, ix, iy, 5.0f, alpha);
            else if (sec == 1) ui.drawIconAlert(c, ix, iy, 5.0f, alpha);
            else if (sec == 2) ui.drawIconPrimary(c, ix, iy, 5.2f, alpha);
            else ui.drawIconWaypoint(c, ix, iy, 5.0f, alpha);
        }
    }

    // =========================================================================
    // Deploy badge / Aim confirm
    // =========================================================================
    private void drawDeployHollowFrame(Canvas c) {
        // Skips the draw once the badge is nearly invisible.
        if (deployAlpha <= 0.02f) return;
        boolean pressed = widgetTapInside && capturedWidget == 2;
        ui.drawAviationRect(c, deployBadgeRect, pressed ? 0.14f : 0f, pressed ? 1f : 0.90f, 1.35f, true, 4f, deployAlpha);
        ui.drawText(c, "部署", deployBadgeRect.centerX(), deployBadgeRect.centerY(), 10.5f, (pressed ? 1f : 0.94f) * deployAlpha, pressed);
    }

    /**
     * The hover point is 36 dp above the finger and clamped inside the playfield and insets.
     */
    private void dispatchAimHover(float fingerX, float fingerY) {
        int w = getWidth(), h = getHeight();
        float pfRight = state.playfieldRight(w, h);
        float hx = clamp(fingerX, insetL + ui.dp(4), Math.max(insetL + ui.dp(4), pfRight - ui.dp(4)));
        float hy = clamp(fingerY - ui.dp(36), insetT + ui.dp(4), Math.max(insetT + ui.dp(4), h - insetB - ui.dp(4)));
        client.dispatchMouseHover(hx, hy);
    }

    /**
     * During an aim drag the confirm button is hidden. With the finger over the sidebar, a
     * release-to-cancel badge follows it near the playfield's right edge instead.
     */
    private void drawAimConfirmFrame(Canvas c) {
        if (!state.hasAim() || aimOkRect.isEmpty()) return;
        if (mode == Mode.AIM_DRAG) {
            if (state.isInSidebar(p0CurX, p0CurY, getWidth(), getHeight())) {
                float pfRight = state.playfieldRight(getWidth(), getHeight());
                float bx = Math.max(ui.dp(60), pfRight - ui.dp(62));
                float by = clamp(p0CurY, ui.dp(48), getHeight() - ui.dp(48));
                tmpRect.set(bx - ui.dp(42), by - ui.dp(14), bx + ui.dp(42), by + ui.dp(14));
                ui.drawAviationRect(c, tmpRect, 0.14f, 0.95f, 1.3f, true, 4f, 1f);
                ui.drawText(c, "松手取消", tmpRect.centerX(), tmpRect.centerY(), 9.8f, 1f, true);
            }
            return;
        }
        boolean pressed = widgetTapInside && capturedWidget == 3;
        ui.drawAviationRect(c, aimOkRect, pressed ? 0.14f : 0f, 1f, 1.4f, true, 4f, 1f);
        ui.drawIconCheck(c, aimOkRect.centerX(), aimOkRect.centerY(), 6.2f, 1.75f, 1f);
    }

    // =========================================================================
    // Unit avatar filter strip
    // =========================================================================
    private void drawUnitFilterStrip(Canvas c) {
        // Cells show the unit bitmap when one is available and not recycled, otherwise up to three
        // characters of the name, or the id when the name is empty, plus the count.
        if (filterRects.isEmpty()) return;
        for (int i = 0; i < filterRects.size(); i++) {
            RectF r = filterRects.get(i);
            HudState.SelItem item = filterItems.get(i);
            boolean pressed = widgetTapInside && capturedWidget == 100 + i;

            ui.drawAviationRect(c, r, pressed ? 0.22f : 0.05f, pressed ? 0.96f : 0.48f, 1.0f, false, 0f, 1f);

            Bitmap bmp = state.getUnitBitmap(client.rawBridge(), item.id);
            if (bmp != null && !bmp.isRecycled()) {
                float pad = ui.dp(3);
                tmpRect.set(r.left + pad, r.top + pad, r.right - pad, r.bottom - pad);
                c.drawBitmap(bmp, null, tmpRect, bmpPaint);
            } else {
                String shortName = (item.name != null && !item.name.isEmpty()) ? (item.name.length() > 3 ? item.name.substring(0, 3) : item.name) : item.id;
                ui.drawText(c, shortName, r.centerX(), r.centerY() - ui.dp(2), 8.5f, 0.90f, false);
            }
            ui.drawMonoText(c, "×" + item.count, r.right - ui.dp(10), r.bottom - ui.dp(6.5f), 8.0f, 0.96f, true);
        }
    }

    // =========================================================================
    // EDIT MODE overlay
    // =========================================================================
    private void drawEditModeOverlay(Canvas c) {
        // The inner and outer guide circles show the fan ring while the squad button is the target
        // or while the ring slider is being dragged.
        int w = getWidth(), h = getHeight();

        if (editTarget == 1 || editDragKind == 11) {
            float rIn = groupFanInnerR();
            float rOut = groupFanOuterR();
            linePaint.setStrokeWidth(ui.dp(1f));
            linePaint.setColor(GlassStyle.whiteA(0.42f));
            c.drawCircle(groupCx, groupCy, rIn, linePaint);
            c.drawCircle(groupCx, groupCy, rOut, linePaint);
        }

        // A dashed ring 7 dp outside the selected button marks the edit target.
        float selX = editTarget == 0 ? cancelCx : groupCx;
        float selY = editTarget == 0 ? cancelCy : groupCy;
        float selR = editTarget == 0 ? cancelR : groupR;
        c.drawCircle(selX, selY, selR + ui.dp(7), dashSelectPaint);

        if (snapGuideActive) {
            c.drawLine(snapGuideX, insetT + ui.dp(12), snapGuideX, h - insetB - ui.dp(12), dashGuidePaint);
            float pfRight = state.playfieldRight(w, h);
            // The snap tag sits between the two buttons vertically. It goes right of the guide
            // unless that would come within 98 dp of the playfield edge, in which case it goes
            // left.
            float tagY = clamp((cancelCy + groupCy) * 0.5f, insetT + ui.dp(210), h - insetB - ui.dp(28));
            float rawTagX = (snapGuideX + ui.dp(98) > pfRight) ? snapGuideX - ui.dp(56) : snapGuideX + ui.dp(56);
            float tagX = clamp(rawTagX, insetL + ui.dp(42), Math.max(insetL + ui.dp(42), pfRight - ui.dp(42)));
            tmpRect.set(tagX - ui.dp(38), tagY - ui.dp(11), tagX + ui.dp(38), tagY + ui.dp(11));
            ui.drawAviationRect(c, tmpRect, 0.18f, 0.92f, 1.0f, false, 0f, 1f);
            ui.drawTintedText(c, "中线已吸附", tmpRect.centerX(), tmpRect.centerY(), 8.8f, 0x00C8F6FF, 1f, true);
        }

        ui.drawAviationRect(c, editPanelRect, 0.14f, 0.78f, 1.15f, true, 5f, 1f);
        ui.drawAviationRect(c, editTabCancelRect, editTarget == 0 ? 0.28f : 0.04f, editTarget == 0 ? 1f : 0.44f, 1.1f, false, 0f, 1f);
        ui.drawText(c, "取消 ×", editTabCancelRect.centerX(), editTabCancelRect.centerY(), 9.8f, editTarget == 0 ? 1f : 0.72f, editTarget == 0);
        ui.drawAviationRect(c, editTabGroupRect, editTarget == 1 ? 0.28f : 0.04f, editTarget == 1 ? 1f : 0.44f, 1.1f, false, 0f, 1f);
        ui.drawText(c, "编队 队", editTabGroupRect.centerX(), editTabGroupRect.centerY(), 9.8f, editTarget == 1 ? 1f : 0.72f, editTarget == 1);

        float curD = editTarget == 0 ? cancelDDp : groupDDp;
        float curOp = editTarget == 0 ? cancelIdleOp : groupIdleOp;
        String[] names = {"圆钮直径", "编队环厚", "待机透明"};
        // Knob positions use the same ranges applyEditSlider writes, and the diameter and opacity
        // rows show the current target's values.
        float[] norms = {
                (curD - MIN_D_DP) / (MAX_D_DP - MIN_D_DP),
                (groupRingThickDp - MIN_RING_THICK_DP) / (MAX_RING_THICK_DP - MIN_RING_THICK_DP),
                (curOp - MIN_IDLE_OP) / (MAX_IDLE_OP - MIN_IDLE_OP)
        };
        String[] vals = {
                Math.round(curD) + "dp",
                Math.round(groupRingThickDp) + "dp",
                Math.round(curOp * 100f) + "%"
        };

        for (int i = 0; i < 3; i++) {
            RectF row = editSliderRowRects[i];
            RectF tr = editSliderTrackRects[i];
            float cy = row.centerY();
            boolean draggingThis = editDragKind == (10 + i);
            ui.drawText(c, names[i], editPanelRect.left + ui.dp(40), cy, 9.2f, 0.88f, false);

            trackPaint.setStrokeWidth(ui.dp(1.6f));
            trackPaint.setColor(GlassStyle.whiteA(0.32f));
            c.drawLine(tr.left, cy, tr.right, cy, trackPaint);

            // The filled part of the line runs from the track start to the knob.
            float kx = tr.left + tr.width() * clamp(norms[i], 0f, 1f);
            trackPaint.setStrokeWidth(ui.dp(2f));
            trackPaint.setColor(GlassStyle.whiteA(draggingThis ? 1.0f : 0.82f));
            c.drawLine(tr.left, cy, kx, cy, trackPaint);

            float kr = ui.dp(draggingThis ? 6f : 4.8f);
            tmpRect.set(kx - kr, cy - kr, kx + kr, cy + kr);
            ui.drawAviationRect(c, tmpRect, draggingThis ? 0.95f : 0.80f, 1f, 1.1f, false, 0f, 1f);
            ui.drawMonoText(c, vals[i], editPanelRect.right - ui.dp(26), cy, 9.0f, 0.96f, draggingThis);
        }

        ui.drawAviationRect(c, editBtnSaveRect, 0.24f, 0.96f, 1.15f, false, 0f, 1f);
        ui.drawText(c, "保存", editBtnSaveRect.centerX(), editBtnSaveRect.centerY(), 9.8f, 1f, true);
        ui.drawAviationRect(c, editBtnResetRect, 0.08f, 0.68f, 1.0f, false, 0f, 1f);
        ui.drawText(c, "重置", editBtnResetRect.centerX(), editBtnResetRect.centerY(), 9.8f, 0.90f, false);
        ui.drawAviationRect(c, editBtnCancelRect, 0.08f, 0.68f, 1.0f, false, 0f, 1f);
        ui.drawText(c, "取消", editBtnCancelRect.centerX(), editBtnCancelRect.centerY(), 9.8f, 0.90f, false);
    }

    // =========================================================================
    // Utilities: ripple, haptic
    // =========================================================================
    private void spawnRipple(float x, float y, int rgb) {
        // At six ripples the oldest is dropped before adding; each lasts 0.28 s.
        if (ripples.size() >= 6) ripples.remove(0);
        Ripple rp = new Ripple();
        rp.x = x; rp.y = y; rp.age = 0f; rp.dur = 0.28f; rp.rgb = rgb;
        ripples.add(rp);
    }

    /**
     * Haptics ignore the global setting flag, and any exception is swallowed, so feedback cannot
     * interrupt a gesture.
     */
    private void haptic(int type) {
        try { performHapticFeedback(type, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING); }
        catch (Throwable ignored) {}
    }
}
