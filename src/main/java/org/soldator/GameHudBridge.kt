package org.soldator

/**
 * Data boundary between the native HUD and the game.
 */
interface GameHudBridge {
    fun state(): String
    fun command(json: String)
    /**
     * May return null, so callers must handle a missing picture.
     */
    fun picture(id: String): IntArray?
}
