// Stand-in for the native game engine, which is not part of this project. It holds the match
// state it is given, records what the app hands it, and draws nothing: no game rules.
package org.soldator

import android.content.Context
import android.view.MotionEvent
import android.view.View

class VeraGame(context: Context) : GameHudBridge {
    /** A pointer event as the game received it (events are recycled, so this is a copy). */
    data class Pointer(
        val action: Int,
        val x: Float,
        val y: Float,
        val buttonState: Int,
        val vscroll: Float,
        val source: Int,
        val pencil: Boolean,
    )

    /** The match state JSON that [state] serves; set by whoever drives the game. */
    @Volatile
    var match = ""
    val commands = mutableListOf<String>()
    val pointers = mutableListOf<Pointer>()
    val assists = mutableListOf<Long>()
    val holds = mutableListOf<Triple<Float, Float, Long>>()
    val filled = mutableListOf<Map<Int, String>>()
    /** Delivered credentials as (requestId, name, password, error). */
    val delivered = mutableListOf<List<Any?>>()

    /** The game's screen; touches that the HUD leaves reach the game here. */
    val surface = View(context).apply {
        setBackgroundColor(0xFF1E2A1E.toInt())
        setOnTouchListener { _, event -> pointer(event, false); true }
    }

    override fun state(): String = match

    override fun command(json: String) {
        commands += json
    }

    /** A small picture computed from the id: 8 x 8, its colour taken from the id's hash. */
    override fun picture(id: String): IntArray {
        val side = 8
        val color = id.hashCode() or 0xFF000000.toInt()
        return intArrayOf(side, side) + IntArray(side * side) { if (it / side == it % side) -1 else color }
    }

    fun pointer(event: MotionEvent, pencil: Boolean) {
        pointers += Pointer(event.actionMasked, event.x, event.y, event.buttonState,
            event.getAxisValue(MotionEvent.AXIS_VSCROLL), event.source, pencil)
    }

    fun assist(timeMs: Long) {
        assists += timeMs
    }

    fun hold(x: Float, y: Float, timeMs: Long) {
        holds += Triple(x, y, timeMs)
    }

    fun fill(ids: IntArray, values: Array<String>) {
        filled += ids.zip(values).toMap()
    }

    fun deliver(requestId: Long, name: String?, password: String?, error: String?) {
        delivered += listOf(requestId, name, password, error)
    }
}
