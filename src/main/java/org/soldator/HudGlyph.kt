package org.soldator

import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

/**
 * Glyphs the HUD's keys name. There is no icon art: each is a placeholder, one solid circle
 * in a colour of its own, shown beside the key's word.
 */
enum class HudGlyph(val color: Int) {
    Alert(0xFFE53935.toInt()),
    Chat(0xFF42A5F5.toInt()),
    Base(0xFF8D6E63.toInt()),
    Plus(0xFF66BB6A.toInt()),
    Cross(0xFFEF5350.toInt()),
    ForceFire(0xFFFF7043.toInt()),
    ForceMove(0xFF26C6DA.toInt()),
    Waypoint(0xFFFFEE58.toInt()),
    Deploy(0xFFAB47BC.toInt()),
    Team(0xFF5C6BC0.toInt()),
    Guard(0xFF9CCC65.toInt()),
    Stop(0xFFB71C1C.toInt()),
    Scatter(0xFFFFA726.toInt()),
    Primary(0xFFFFD54F.toInt()),
    Repair(0xFF29B6F6.toInt()),
    Sell(0xFF4CAF50.toInt()),
    Check(0xFF00E676.toInt()),
    SameType(0xFF7E57C2.toInt()),
    Select(0xFFBDBDBD.toInt());

    fun shape(sizePx: Int) = ShapeDrawable(OvalShape()).apply {
        paint.color = color
        setBounds(0, 0, sizePx, sizePx)
    }
}
