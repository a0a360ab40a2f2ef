/*
 * Overlays touch controls on the game and drives them from a JSON state that a main-thread poll
 * reads. setForeground(true) starts the poll. The poll parses the state string only when it
 * differs from the last one, tracks whether a match is running, and then calls render. render
 * shows or hides each control group from fields such as selection, aim, info and groups, and
 * placeControls then sets each group's size and top-left margins inside a safe area taken from the
 * window insets. Every control replies through command, which drops commands unless the HUD is
 * resumed, a match is running and no menu is open.
 */
package org.soldator

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.RoundedCorner
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Touch controls overlaid on the game while a match is running. The game's
 * state is read as JSON; every control sends its command back as JSON.
 */
class TouchHud(
    context: Context,
    private val readState: () -> String?,
    private val sendCommand: (String) -> Unit,
    /** Picture as [width, height, ARGB pixels...], or null while it isn't available. */
    private val readPicture: (String) -> IntArray?,
) : FrameLayout(context), GameHud {
    /**
     * Resolves a string resource; the property initialisers below call it while the view is being
     * constructed.
     */
    private fun str(id: Int): String = context.getString(id)

    /**
     * The host adds this property's view to its layout, and that view is the HUD itself.
     */
    override val view: View
        get() = this

    /**
     * True while the polled state has v == 1 and inGame; only poll changes it, and a switch from
     * true to false resets the per-match UI.
     */
    private var playing = false
    /**
     * Follows the host's resumed state through setForeground; while it is false the poll stops and
     * command sends nothing.
     */
    private var foreground = false
    /** Set on a hardware press over the HUD; it governs the whole gesture. */
    private var hardwarePress = false
    /**
     * Team number and uptime of the last single team tap, used to detect a double tap within 350
     * ms; a double tap, a pop-up or a match reset clears it.
     */
    private var lastTeamTap: Pair<Int, Long>? = null

    /**
     * Main-thread handler that runs the poll loop.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Last parsed game state; it is an empty object when nothing was read or the JSON failed to
     * parse, so every opt lookup falls back to its default.
     */
    private var state = JSONObject()
    /**
     * Raw state string last handled by poll, so an unchanged string skips parsing and rendering;
     * clearing it on resume makes the next poll render again.
     */
    private var lastWire = ""
    /** Safe-area insets (left, top, right, bottom) taken from the window insets. */
    private val cutout = Rect()
    /** Decoded pictures by id; null marks data that couldn't be decoded. */
    private val bitmaps = LinkedHashMap<String, Bitmap?>()
    /**
     * Keys whose data readPicture has not returned yet; while this set is non-empty and the HUD is
     * shown, each unchanged poll renders again to retry them.
     */
    private val waitingPictures = LinkedHashSet<String>()
    /**
     * Cameo cells currently in cellStack, in the same order as cellKeys.
     */
    private var cells: List<HudCameo> = emptyList()
    /**
     * Keys of the data the current cells were built for; renderBar compares them to decide whether
     * to rebuild the cells.
     */
    private var cellKeys: List<String> = emptyList()
    /** Palette currently applied to the controls, chosen by side. */
    private var appliedPalette = HudPalette.allied
    /** Last safe area sent, so an unchanged one isn't sent again. */
    private var lastSafeWire = ""

    // --- left dock ------------------------------------------------------------
    private val event = HudKey(context, str(R.string.hud_alert), HudGlyph.Alert) { command("event") }
    /**
     * Chat opens a dialog instead of sending a command straight away.
     */
    private val chat = HudKey(context, str(R.string.hud_chat), HudGlyph.Chat) { openChat() }
    /**
     * Top-left row of base, alert and chat keys.
     */
    private val mapTools = stack(true,
        HudKey(context, str(R.string.hud_base), HudGlyph.Base) { command("base") },
        event, chat)
    /**
     * Five keys for teams 1 to 5; index i holds team i + 1, and placeControls and renderTeams rely
     * on that mapping.
     */
    private val teamKeys = (1..5).map { team ->
        HudKey(context, "$team") { tapTeam(team) }.apply {
            contentDescription = context.getString(R.string.hud_team_number, team)
            // The hold callback opens the join/disband pop-up for this team beside its key.
            setHold { popTeam(team) }
        }
    }
    /**
     * Vertical column placed below mapTools.
     */
    private val teamColumn = stack(false, *teamKeys.toTypedArray())
    /**
     * Adds the selection to the popped team and then closes the pop-up; with no popped team it
     * only closes.
     */
    private val joinKey = HudKey(context, str(R.string.hud_join), HudGlyph.Plus, wide = true) {
        poppedTeam?.let { command("group", "n" to it, "add" to true) }
        closeTeamPopup()
    }
    /**
     * Empties the popped team and then closes the pop-up.
     */
    private val disbandKey = HudKey(context, str(R.string.hud_disband), HudGlyph.Cross, wide = true) {
        poppedTeam?.let { command("group", "n" to it, "clear" to true) }
        closeTeamPopup()
    }
    /**
     * Join and disband keys; the row stays hidden until popTeam opens it beside the held team key.
     */
    private val teamPopup = stack(true, joinKey, disbandKey)
    /**
     * While set, empty team keys show as active targets; it is cleared when no own units are
     * selected, when a selection is assigned to a team, and on a match reset.
     */
    private var teamHint = false
    /**
     * Team whose pop-up is open, or null; dispatchTouchEvent closes the pop-up on an outside touch
     * only while this is non-null.
     */
    private var poppedTeam: Int? = null

    // --- bottom bar -----------------------------------------------------------
    private val forceFire = orderKey("forceFire", R.string.hud_force_fire, HudGlyph.ForceFire, held = true)
    /**
     * Like forceFire, this key is built with held = true, so a hold toggles its order lock.
     */
    private val forceMove = orderKey("forceMove", R.string.hud_force_move, HudGlyph.ForceMove, held = true)
    /**
     * Shown active while the state reports planning.
     */
    private val waypoint = orderKey("waypoint", R.string.hud_waypoint, HudGlyph.Waypoint)
    /**
     * Shown only when at least one selected unit reports deploy.
     */
    private val deployKey = orderKey("deploy", R.string.hud_deploy, HudGlyph.Deploy)
    /**
     * Renders at once so the team keys update without waiting for the next poll.
     */
    private val teamKey = HudKey(context, str(R.string.hud_make_team), HudGlyph.Team) {
        teamHint = !teamHint
        render()
    }
    /**
     * Keys shown while own non-building units are selected.
     */
    private val unitKeys = listOf(
        deployKey,
        orderKey("guard", R.string.hud_guard, HudGlyph.Guard),
        orderKey("stop", R.string.hud_stop, HudGlyph.Stop),
        orderKey("scatter", R.string.hud_scatter, HudGlyph.Scatter),
        forceFire, forceMove, waypoint, teamKey)
    /**
     * Shown only when the selected building is flagged as a factory.
     */
    private val primaryKey = HudKey(context, str(R.string.hud_primary), HudGlyph.Primary) {
        command("building", "action" to "primary")
    }
    /**
     * Keys shown when a building is selected and no own unit is.
     */
    private val buildingKeys = listOf(
        HudKey(context, str(R.string.hud_repair_selected), HudGlyph.Repair) {
            command("building", "action" to "repair")
        },
        HudKey(context, str(R.string.hud_sell_selected), HudGlyph.Sell) {
            command("building", "action" to "sell")
        },
        primaryKey)
    private val deselectKey = HudKey(context, str(R.string.hud_deselect), HudGlyph.Cross) { command("deselect") }
    /**
     * Holds the cameo cells that renderBar builds.
     */
    private val cellStack = stack(true)
    /**
     * Bar content is the cameo cells first, then the unit keys, the building keys and deselect;
     * visibility decides which of them appear.
     */
    private val barStack = stack(true, cellStack,
        *unitKeys.toTypedArray(), *buildingKeys.toTypedArray(), deselectKey)
    /**
     * Scrolls sideways when the content is wider than the width placeControls gives the bar.
     */
    private val bar = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(barStack)
    }

    // --- placement + info -----------------------------------------------------
    private val aim = stack(true,
        HudKey(context, str(R.string.hud_confirm), HudGlyph.Check, wide = true) { command("confirm") },
        HudKey(context, str(R.string.hud_cancel), HudGlyph.Cross, wide = true) { command("cancelAim") })
    /**
     * Shows the info object's name, health and optional cost.
     */
    private val infoName = HudLabel(context)
    /**
     * Sends the info object's type string as the id.
     */
    private val infoType = HudKey(context, str(R.string.hud_select_all_type), HudGlyph.SameType, wide = true) {
        state.optJSONObject("info")?.let { command("selectAllType", "id" to it.optString("type")) }
    }
    /**
     * Sends the info object's numeric id.
     */
    private val infoSelect = HudKey(context, str(R.string.hud_select), HudGlyph.Select, wide = true) {
        state.optJSONObject("info")?.let { command("selectObject", "id" to it.optLong("id")) }
    }
    /**
     * A label above a row of the select, select-all-of-type and close keys.
     */
    private val info = HudPanel(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(infoName)
        addView(stack(true, infoSelect, infoType,
            HudKey(context, str(R.string.hud_close), HudGlyph.Cross) { command("closeInfo") }))
    }

    /**
     * True when the smallest screen width is at least 600dp; wider screens get larger cameo cells.
     */
    private val wideScreen: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Cells are 66x53 dp on wide screens and 55x44 dp otherwise; these getters convert through the
     * density each time they are read.
     */
    private val cameoW: Int
        get() = dpi(if (wideScreen) 66 else 55)
    private val cameoH: Int
        get() = dpi(if (wideScreen) 53 else 44)
    /**
     * Spacing between controls and from the safe edges.
     */
    private val gap: Int
        get() = dpi(4)
    /**
     * Margin that aimRect receives.
     */
    private val margin: Int
        get() = dpi(6)

    /**
     * Top-level groups in the order they are added; ownsHardwarePress hit-tests exactly these.
     */
    private val controls = listOf<ViewGroup>(mapTools, teamColumn, bar, aim, info, teamPopup)

    init {
        // Stays hidden until render decides the HUD should show.
        visibility = GONE
        // One gesture at a time: a second pointer is not split off to another child.
        isMotionEventSplittingEnabled = false
        // Each group starts at its natural size; place later replaces these params with fixed
        // sizes and margins.
        controls.forEach { view ->
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        // The pop-up stays hidden until a team key is held.
        teamPopup.visibility = GONE
        // Tints the whole tree once at start; after that, applyPalette re-tints only when the
        // side's palette changes.
        retint(this, appliedPalette)
        // Recompute the safe area and relayout whenever the window insets change.
        setOnApplyWindowInsetsListener { _, insets ->
            updateSafeInsets(insets)
            placeControls()
            insets
        }
    }

    /**
     * Safe insets from the display cutout. From API 31 the left and right
     * edges also keep 30% of the larger rounded-corner radius on that side.
     */
    private fun updateSafeInsets(insets: WindowInsets?) {
        // Without the cutout API, cutout keeps its previous values, which are all zero until first
        // set.
        if (insets == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        // Null when the display has no cutout, which gives zero for every edge below.
        val safe = insets.displayCutout

        var left = safe?.safeInsetLeft ?: 0
        val top = safe?.safeInsetTop ?: 0
        var right = safe?.safeInsetRight ?: 0
        val bottom = safe?.safeInsetBottom ?: 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A missing corner counts as radius 0.
            fun r(corner: Int) = insets.getRoundedCorner(corner)?.radius ?: 0
            val leftR = max(r(RoundedCorner.POSITION_TOP_LEFT),
                r(RoundedCorner.POSITION_BOTTOM_LEFT))
            val rightR = max(r(RoundedCorner.POSITION_TOP_RIGHT),
                r(RoundedCorner.POSITION_BOTTOM_RIGHT))
            // Example: a 100px corner radius and no left cutout give left = 30; a 40px cutout
            // would win over those 30px.
            left = max(left, (leftR * 0.3f).roundToInt())
            right = max(right, (rightR * 0.3f).roundToInt())
        }
        cutout.set(left, top, right, bottom)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch anywhere outside the team pop-up closes it.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && poppedTeam != null) {
            // The global visible rect is in screen coordinates, so it is compared with the raw
            // coordinates; a hidden pop-up gives false, which counts as outside.
            val inside = teamPopup.getGlobalVisibleRect(hit) &&
                hit.contains(ev.rawX.toInt(), ev.rawY.toInt())
            if (!inside) closeTeamPopup()
        }
        // The touch is still dispatched after the pop-up closes, so the same press can hit another
        // control.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Stops polling and hides the HUD when it leaves the window.
     */
    override fun onDetachedFromWindow() {
        setForeground(false)
        super.onDetachedFromWindow()
    }

    /**
     * All positions derive from width and height, so a size change re-places every control.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        placeControls()
    }

    /**
     * After each layout pass, reportSafeArea sends the safe area only if it changed.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        reportSafeArea()
    }

    /**
     * Measures with no constraint, so the control reports its natural size; placeControls then
     * fixes that size in its layout params.
     */
    private fun measured(view: View): Pair<Int, Int> {
        val spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        return view.measuredWidth to view.measuredHeight
    }

    /** Where the game's cameo column occupies, as real pixels. */
    private fun columnRect(): Rect? {
        // Column is four fractions of the HUD size: left, top, width and height.
        val c = state.optJSONArray("column") ?: return null
        if (c.length() < 4) return null
        // Example: [0.8, 0, 0.2, 1] on a 1000x500 view gives Rect(800, 0, 1000, 500).
        val x = (c.optDouble(0) * width).roundToInt()
        val y = (c.optDouble(1) * height).roundToInt()
        return Rect(x, y,
            x + (c.optDouble(2) * width).roundToInt(),
            y + (c.optDouble(3) * height).roundToInt())
    }

    private fun placeControls() {
        // Nothing is placed before the view has a size.
        if (width <= 0 || height <= 0) return
        // Insets are re-read here because placement also runs from render and onSizeChanged, not
        // only from the insets listener.
        updateSafeInsets(rootWindowInsets)
        val start = cutout.left + gap
        val top = cutout.top + gap
        // The bottom edge stays at least one gap above the view bottom, and the gap is not added
        // to a larger inset.
        val bottom = height - max(cutout.bottom, gap)
        val column = columnRect()
        // Without the game's column, the right edge is the safe area's.
        val geometryRight = column?.left ?: (width - cutout.right)
        val right = geometryRight - gap

        // Map tools sit at the top-left of the safe area, and the team column sits one gap below
        // them.
        val (mw, mh) = measured(mapTools)
        place(mapTools, start, top, mw, mh)
        val (tw, th) = measured(teamColumn)
        val teamTop = top + mh + gap
        place(teamColumn, start, teamTop, tw, th)
        val teamBottom = teamTop + th

        // The pop-up sits right of the team column, centred on the held key; key.top is relative
        // to the column, so teamTop is added to it.
        poppedTeam?.let { number ->
            val key = teamKeys.getOrNull(number - 1) ?: return@let
            val (pw, ph) = measured(teamPopup)
            val center = teamTop + key.top + key.height / 2
            place(teamPopup, start + tw + gap, center - ph / 2, pw, ph)
        }

        val (bw, bh) = measured(barStack)
        // The bar is aligned to the bottom edge.
        val barTop = bottom - bh
        // If the bar would overlap the team column, it starts to the right of it.
        val barStart = if (barTop < teamBottom + gap) start + tw + gap else start
        // Width is capped to the space before right and never goes below 0; for example, bw 900,
        // barStart 50 and right 796 give 746, and the scroll view scrolls the rest.
        place(bar, barStart, barTop, minOf(bw, maxOf(right - barStart, 0)), bh)

        val (iw, ih) = measured(info)
        // Info sits one gap above the bar when the bar shows, and on the bottom edge otherwise.
        val baseline = if (bar.visibility == VISIBLE) barTop - gap else bottom
        // Like the bar, info moves right of the team column when it would overlap it.
        val infoStart = if (baseline - ih < teamBottom + gap) start + tw + gap else start
        place(info, infoStart, baseline - ih, iw, ih)
        // Both insets are passed as distances from their edges.
        placeAim(top, height - bottom)
    }

    /**
     * Places the confirm/cancel row centred when there is no aim or no aimAt anchor, and otherwise
     * through aimRect; each missing anchor field reads as 0.
     */
    private fun placeAim(topInset: Int, bottomInset: Int) {
        val (w, h) = measured(aim)
        val anchor = state.optJSONObject("aimAt")
        val rect = if (state.isNull("aim") || anchor == null) {
            val x = (width - w) / 2
            // Centred, above the space of the bottom bar.
            val y = height - bottomInset - dpi(49) - h
            AimRect(x, y, w, h)
        } else {
            // aimRect receives the anchor, the view size, the row size, the side insets, the top
            // inset, the margin and the areas to avoid.
            aimRect(
                AimAnchor(
                    anchor.optDouble("x", 0.0).toFloat(),
                    anchor.optDouble("y", 0.0).toFloat(),
                    anchor.optDouble("w", 0.0).toFloat(),
                    anchor.optDouble("h", 0.0).toFloat(),
                    anchor.optDouble("fieldX", 0.0).toFloat(),
                    anchor.optDouble("fieldY", 0.0).toFloat(),
                    anchor.optDouble("fieldW", 0.0).toFloat(),
                    anchor.optDouble("fieldH", 0.0).toFloat()
                ),
                width,
                height,
                w,
                h,
                cutout.left,
                cutout.right,
                topInset,
                margin,
                aimObstacles()
            )
        }
        place(aim, rect.left, rect.top, rect.width, rect.height)
    }

    /** Areas the aim controls must avoid: the game's column and the visible left-side clusters. */
    private fun aimObstacles(): List<AimRect> {
        // Runs after placeControls has placed mapTools and teamColumn, so their params hold this
        // pass's positions.
        val boxes = mutableListOf<AimRect>()
        columnRect()?.let { boxes += AimRect(it.left, it.top, it.width(), it.height()) }
        listOf(mapTools, teamColumn).forEach { view ->
            if (view.visibility != VISIBLE) return@forEach
            // The margins are the positions that place set, and width and height are the fixed
            // sizes.
            val p = view.layoutParams as LayoutParams
            boxes += AimRect(p.leftMargin, p.topMargin, p.width, p.height)
        }
        return boxes
    }

    /**
     * Assigning layoutParams requests a layout, so equal values are skipped and a render with no
     * geometry change triggers no new layout.
     */
    private fun place(view: View, left: Int, top: Int, w: Int, h: Int) {
        val existing = view.layoutParams as? LayoutParams
        if (existing != null && existing.width == w && existing.height == h &&
            existing.leftMargin == left && existing.topMargin == top) return
        // Position is expressed as top and left margins under TOP|LEFT gravity.
        view.layoutParams = LayoutParams(w, h, Gravity.TOP or Gravity.LEFT).apply {
            setMargins(left, top, 0, 0)
        }
    }

    /** Updates every control from the last state. */
    private fun render() {
        // An absent side reads as allied; the palette swaps only when it differs from the applied
        // one.
        val side = state.optString("side", "allied")
        applyPalette(side)
        // The HUD shows only when resumed, in a match and outside a menu; otherwise it hides and
        // every control keeps its previous state.
        val show = foreground && playing && !state.optBoolean("menu")
        setIfVisible(this, show)
        if (!show) return

        // Replays count as observing.
        val replay = state.optBoolean("replay")
        val observer = state.optBoolean("observer") || replay
        // A non-null aim means placement aiming, which hides the bar and info.
        val aiming = !state.isNull("aim")

        setIfVisible(chat, !replay)
        setIfVisible(event, state.optJSONArray("alert") != null)
        setIfVisible(aim, aiming && !observer)
        // Observers get no team controls.
        setIfVisible(teamColumn, !observer)
        if (observer) closeTeamPopup()
        renderBar(observer || aiming)
        renderTeams()
        // Info is hidden while aiming.
        renderInfo(if (aiming) null else state.optJSONObject("info"))
        placeControls()
        // When a layout is pending, onLayout reports the safe area; otherwise it is reported here.
        if (!isLayoutRequested) reportSafeArea()
    }

    private fun renderBar(hidden: Boolean) {
        // Only own, non-building selections count as units.
        val units = state.optJSONArray("selection").objects().filter { !it.optBoolean("building") }
            .filter { it.optBoolean("mine") }
        // The building is used only when no own units are selected.
        val building = state.optJSONObject("building")?.takeIf { units.isEmpty() }
        setIfVisible(bar, !hidden && (units.isNotEmpty() || building != null))
        // Clearing the hint here stops it outliving the unit selection.
        if (units.isEmpty()) teamHint = false
        // Keys inside a hidden bar keep whatever state they had.
        if (bar.visibility != VISIBLE) return

        // All unit keys show first; the deploy and building lines below then override single keys.
        unitKeys.forEach { setIfVisible(it, units.isNotEmpty()) }
        setIfVisible(deployKey, units.any { it.optBoolean("deploy") })
        buildingKeys.forEach { setIfVisible(it, building != null) }
        setIfVisible(primaryKey, building?.optBoolean("factory") == true)
        forceFire.setActive(state.optBoolean("forceFire"))
        forceMove.setActive(state.optBoolean("forceMove"))
        // A lock badge marks the order key whose order is locked.
        listOf("forceFire" to forceFire, "forceMove" to forceMove).forEach { (id, key) ->
            key.setBadge(if (state.optString("orderLock") == id) "\uD83D\uDD12" else null)
        }
        waypoint.setActive(state.optBoolean("planning"))
        teamKey.setActive(teamHint)

        // Units give one cameo per selection entry; otherwise the building's items are filtered by
        // the kinds it makes.
        val data = if (units.isNotEmpty()) {
            units.map { unit ->
                val id = unit.optString("id")
                // The unit: prefix keeps unit keys apart from item: keys, and the name falls back
                // to the id.
                HudCameoData("unit:$id", unit.optString("name", id), id,
                    count = unit.optInt("count"),
                    onClick = { command("selectType", "id" to id) },
                    onRight = { command("selectAllType", "id" to id) })
            }
        } else {
            // A missing makes array gives an empty set, so no items pass the filter.
            val makes = building?.optJSONArray("makes")?.let { array ->
                (0 until array.length()).map { array.optString(it) }
            }.orEmpty().toSet()
            state.optJSONArray("items").objects()
                .filter { it.optString("kind") in makes }
                .map(::buildCameo)
        }

        // Cells are rebuilt only when the set of keys changes.
        val keys = data.map(HudCameoData::key)
        // Equal keys reuse the cells and only rebind them; any change rebuilds every cell, for
        // example when a third unit type is selected.
        if (keys != cellKeys) {
            cellStack.removeAllViews()
            cells = data.map {
                HudCameo(context).apply {
                    // New cells need the current palette because the last retint ran before they
                    // existed.
                    applyPalette(appliedPalette)
                    cellStack.addView(this, LinearLayout.LayoutParams(cameoW, cameoH).apply {
                        marginEnd = gap
                    })
                }
            }
            // Showing a building's items scrolls back to the start.
            if (units.isEmpty()) bar.scrollTo(0, 0)
            cellKeys = keys
        }
        // Cells and data come from equal key lists, so zip pairs them one to one.
        cells.zip(data).forEach { (cell, cameo) ->
            cell.bind(cameo, cameo.picture?.let(::picture))
        }
        setIfVisible(cellStack, cells.isNotEmpty())
    }

    /**
     * Example: queued 2 with building, hold and ready all false gives enabled true, no progress, a
     * price mark and count 2.
     */
    private fun buildCameo(item: JSONObject): HudCameoData {
        val id = item.optString("id")
        val queued = item.optInt("queued")
        val active = item.optBoolean("building")
        val held = item.optBoolean("hold")
        val ready = item.optBoolean("ready")
        // The cameo is enabled when the item reports enabled, or is ready, building, held or
        // queued.
        return HudCameoData("item:$id", item.optString("name", id),
            id, enabled = item.optBoolean("enabled") || ready || active || held || queued > 0,
            progress = if (active || held) item.optDouble("progress", 0.0) else null,
            mark = when {
                // The mark shows ready first, then held, then the price.
                ready -> str(R.string.hud_ready)
                held -> str(R.string.hud_held)
                else -> context.getString(R.string.hud_price, item.optInt("cost"))
            },
            count = queued, ready = ready,
            onClick = { command("cameo", "id" to id) },
            onRight = { command("cameo", "id" to id, "right" to true) })
    }

    /**
     * Badges show member counts, and during teamHint the empty teams show as active.
     */
    private fun renderTeams() {
        teamKeys.forEachIndexed { index, key ->
            val count = teamSize(index + 1)
            key.setBadge(if (count > 0) "$count" else null)
            key.setActive(teamHint && count == 0)
        }
        // Join needs own units selected; disband needs a popped team with members.
        joinKey.isEnabled = hasSelection
        disbandKey.isEnabled = poppedTeam?.let(::teamSize)?.let { it > 0 } == true
    }

    /**
     * groups holds counts indexed by team - 1, and a missing array or entry reads as 0.
     */
    private fun teamSize(team: Int): Int = state.optJSONArray("groups")?.optInt(team - 1) ?: 0

    private val hasSelection: Boolean
        get() = state.optJSONArray("selection").objects().any {
            !it.optBoolean("building") && it.optBoolean("mine")
        }

    /** A tap selects the team, or assigns the selection to an empty one; a double tap centres on it. */
    private fun tapTeam(team: Int) {
        // Example: taps on team 3 at 1000 and 1200 ms centre on it, and a tap at 1300 starts over
        // because the double tap cleared lastTeamTap.
        val now = SystemClock.uptimeMillis()
        val previous = lastTeamTap
        if (previous != null && previous.first == team &&
            now - previous.second < 350L) {
            lastTeamTap = null
            command("group", "n" to team, "center" to true)
        } else {
            lastTeamTap = team to now
            // An empty team with no selection only records the tap.
            if (teamSize(team) == 0) {
                if (hasSelection) {
                    command("group", "n" to team, "assign" to true)
                    teamHint = false
                }
            } else command("group", "n" to team)
        }
        // Renders now so badges and the hint update without waiting for the next poll.
        render()
    }

    /**
     * Clearing lastTeamTap stops a tap after the hold from counting as a double tap.
     */
    private fun popTeam(team: Int) {
        lastTeamTap = null
        poppedTeam = team
        teamPopup.visibility = VISIBLE
        // Raised so the pop-up draws above the other controls.
        teamPopup.bringToFront()
        render()
    }

    /**
     * With poppedTeam null, placeControls also skips placing the pop-up.
     */
    private fun closeTeamPopup() {
        poppedTeam = null
        teamPopup.visibility = GONE
    }

    private fun renderInfo(object_: JSONObject?) {
        setIfVisible(info, object_ != null)
        object_ ?: return
        // The name falls back to the type.
        val name = object_.optString("name", object_.optString("type"))
        // The cost suffix appears only when cost is present and not JSON null.
        val cost = if (object_.isNull("cost")) ""
            else " \u00b7 " + context.getString(R.string.hud_money, object_.optInt("cost"))
        infoName.text = name + "\n" + context.getString(R.string.hud_health_values,
            object_.optInt("hp"), object_.optInt("max")) + cost
        // Select keys show only for own objects.
        val mine = object_.optBoolean("mine")
        setIfVisible(infoSelect, mine)
        setIfVisible(infoType, mine)
    }

    /**
     * Palettes are compared by equality, so an unchanged side does not walk the tree.
     */
    private fun applyPalette(side: String) {
        val palette = HudPalette.forSide(side)
        if (palette == appliedPalette) return
        appliedPalette = palette
        retint(this, palette)
    }

    /**
     * Walks the tree depth-first, giving the palette to every HudTinted view at any depth.
     */
    private fun retint(view: View, palette: HudPalette) {
        (view as? HudTinted)?.applyPalette(palette)
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) retint(view.getChildAt(index), palette)
        }
    }

    /**
     * Example: on a 1000x500 view with only a 40px left inset, this sends x 0.04, y 0, w 0.96 and
     * h 1.
     */
    private fun reportSafeArea() {
        if (!foreground || !playing || state.optBoolean("menu") || width <= 0 || height <= 0) return
        val left = cutout.left
        val top = cutout.top
        val right = width - cutout.right
        val bottom = height - cutout.bottom
        // Insets that leave no area send nothing.
        if (right <= left || bottom <= top) return
        // Size is part of the string, so a resize with equal insets is still sent.
        val wire = "$left,$top,$right,$bottom,$width,$height"
        if (wire == lastSafeWire) return
        lastSafeWire = wire
        command(
            "safe",
            "x" to left.toDouble() / width,
            "y" to top.toDouble() / height,
            "w" to (right - left).toDouble() / width,
            "h" to (bottom - top).toDouble() / height
        )
    }

    /**
     * Writes visibility only when it changes, to avoid needless layout requests.
     */
    private fun setIfVisible(view: View, visible: Boolean) {
        val value = if (visible) VISIBLE else GONE
        if (view.visibility != value) view.visibility = value
    }

    /** Decoded picture for [key], or null while its data isn't there yet or can't be decoded. */
    private fun picture(key: String): Bitmap? {
        // Undecodable data is cached as null too, so containsKey is what tells a cached failure
        // from a key never read.
        if (bitmaps.containsKey(key)) return bitmaps[key]
        val wire = readPicture(key)
        if (wire == null) {
            // Not ready yet; the poll re-renders while any picture is waiting.
            waitingPictures += key
            return null
        }
        waitingPictures -= key
        val w = wire.getOrElse(0) { 0 }
        val h = wire.getOrElse(1) { 0 }
        // Data is width, height, then width*height pixels; the Long product avoids Int overflow,
        // and any size mismatch gives null. Example: [2, 1, p0, p1] gives a 2x1 bitmap.
        val bitmap = if (w > 0 && h > 0 && w.toLong() * h == wire.size - 2L)
            Bitmap.createBitmap(wire, 2, w, w, h,
                Bitmap.Config.ARGB_8888) else null
        bitmaps[key] = bitmap
        return bitmap
    }

    private fun command(name: String, vararg fields: Pair<String, Any?>) {
        // Commands are dropped without notice when not resumed, not playing or in a menu.
        if (!foreground || !playing || state.optBoolean("menu")) return
        // Each command is one JSON object with its name under c and the given fields beside it.
        val json = JSONObject().put("c", name)
        fields.forEach { (key, value) -> json.put(key, value) }
        sendCommand(json.toString())
    }

    /**
     * A tap sends the order by its id.
     */
    private fun orderKey(id: String, label: Int, glyph: HudGlyph, held: Boolean = false) =
        HudKey(context, str(label), glyph) { command("order", "order" to id) }.apply {
            // Holding a lockable key toggles the lock on its order.
            if (held) setHold {
                command("order", "order" to id, "lock" to (state.optString("orderLock") != id))
            }
        }

    /**
     * The open chat dialog, or null; a non-null value blocks a second dialog.
     */
    private var chatDialog: AlertDialog? = null

    private fun openChat() {
        if (chatDialog != null) return
        val input = EditText(context).apply {
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEND
        }
        val dialog = AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.hud_chat).setView(input)
            .setNegativeButton(R.string.hud_cancel, null)
            .setPositiveButton(R.string.hud_send) { _, _ -> sendChat(input) }
            .create()
        // The keyboard's send action also sends and dismisses; other actions are not handled here.
        input.setOnEditorActionListener { _, action, _ ->
            if (action != EditorInfo.IME_ACTION_SEND) return@setOnEditorActionListener false
            sendChat(input); dialog.dismiss(); true
        }
        // Clearing on dismiss covers every way the dialog closes.
        dialog.setOnDismissListener { chatDialog = null }
        chatDialog = dialog
        dialog.show()
        input.requestFocus()
        // The keyboard shows with the dialog.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    private fun sendChat(input: EditText) {
        // Text that is blank after trimming is not sent.
        val text = input.text.toString().trim()
        if (text.isNotEmpty()) command("chat", "text" to text)
    }

    /**
     * Resuming clears both wires, so the first poll renders and sends the safe area again; pausing
     * stops the poll, hides the HUD and drops any hardware gesture.
     */
    override fun setForeground(resumed: Boolean) {
        foreground = resumed
        // Removed first, so repeated resumes never run two poll loops.
        main.removeCallbacks(poll)
        if (resumed) {
            lastWire = ""
            lastSafeWire = ""
            main.post(poll)
        } else {
            visibility = GONE
            // Chat closes while in the background.
            chatDialog?.dismiss()
            hardwarePress = false
        }
    }

    /**
     * Whether the HUD takes a hardware pointer gesture. Decided on the press:
     * the HUD is shown, neither the secondary nor the tertiary button is held,
     * and the press lands on a shown control. The answer holds until the
     * gesture ends.
     */
    override fun ownsHardwarePress(ev: MotionEvent): Boolean {
        // Decided only on DOWN; later events of the gesture reuse that answer.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            hardwarePress = isShown &&
                ev.buttonState and MotionEvent.BUTTON_SECONDARY == 0 &&
                ev.buttonState and MotionEvent.BUTTON_TERTIARY == 0 &&
                controls.any { control ->
                    control.isShown && control.getGlobalVisibleRect(hit) &&
                        hit.contains(ev.rawX.toInt(), ev.rawY.toInt())
                }
        }
        // Read before clearing, so UP and CANCEL go the same way as the press.
        val owned = hardwarePress
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            hardwarePress = false
        }
        return owned
    }

    /**
     * Scratch rect reused by hit tests.
     */
    private val hit = Rect()

    // Polls the game's state: every 33 ms while aiming, 100 ms in a match, 250 ms otherwise.
    private val poll = object : Runnable {
        override fun run() {
            // Ends the loop; only setForeground(true) posts it again.
            if (!foreground) return
            val wire = readState() ?: ""
            if (wire != lastWire) {
                lastWire = wire
                // Malformed JSON becomes an empty state, which reads as not playing.
                state = if (wire.isEmpty()) JSONObject() else runCatching { JSONObject(wire) }.getOrElse { JSONObject() }
                // Only a version 1 state counts as a match.
                val nowPlaying = state.optInt("v") == 1 && state.optBoolean("inGame")
                // Per-match UI state is dropped when a match ends.
                if (playing && !nowPlaying) resetMatch()
                playing = nowPlaying
                render()
            } else if (isShown && waitingPictures.isNotEmpty()) {
                // A picture may have arrived since the last poll; nothing else would redraw it.
                render()
            }
            // Example: a non-null aim during a match gives a 33 ms delay.
            main.postDelayed(this, when {
                !playing -> 250L
                !state.isNull("aim") -> 33L
                else -> 100L
            })
        }
    }

    /**
     * Drops cells, team UI, cached pictures, the sent safe area and chat, so the next match starts
     * fresh.
     */
    private fun resetMatch() {
        cellStack.removeAllViews()
        cells = emptyList(); cellKeys = emptyList()
        teamHint = false
        lastTeamTap = null
        closeTeamPopup()
        lastSafeWire = ""
        bitmaps.clear()
        waitingPictures.clear()
        chatDialog?.dismiss()
    }

    /**
     * Builds a row or column in which every child but the last gets a gap after it; children of a
     * column match its width.
     */
    private fun stack(horizontal: Boolean, vararg views: View) =
        LinearLayout(context).apply {
            orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = if (horizontal) Gravity.CENTER_VERTICAL else Gravity.CENTER_HORIZONTAL
            views.forEachIndexed { index, view ->
                addView(view, LinearLayout.LayoutParams(
                    if (horizontal) ViewGroup.LayoutParams.WRAP_CONTENT else
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    if (index < views.size - 1) {
                        if (horizontal) marginEnd = gap
                        else bottomMargin = gap
                    }
                })
            }
        }
}

/**
 * The array's JSON objects; a null array gives an empty list and
 * non-object entries are skipped.
 */
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}
