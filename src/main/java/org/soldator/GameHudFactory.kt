package org.soldator

import android.app.Activity

/** Creates the HUD for an activity. */
interface GameHudFactory {
    /**
     * Binds a HUD to one activity and the bridge it uses.
     */
    fun create(activity: Activity, bridge: GameHudBridge): GameHud
}
