package org.soldator

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout

/**
 * Hosts the game's surface with the HUD above it, and routes hardware pointer events.
 */
class VeraActivity : Activity() {
    lateinit var game: VeraGame
        private set
    lateinit var hud: GameHud
        private set
    /** The game drives its fields' autofill through this overlay. */
    lateinit var autofill: AutofillOverlayView
        private set
    /** The game asks for and offers saved account credentials through this. */
    lateinit var credentials: WolCredentials
        private set
    private lateinit var stylus: StylusInput

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        game = VeraGame(this)
        // A HUD factory named by the launching intent replaces the default touch HUD.
        hud = intent.getStringExtra(EXTRA_HUD_FACTORY)?.let {
            (Class.forName(it).getDeclaredConstructor().newInstance() as GameHudFactory).create(this, game)
        } ?: TouchHud(this, game::state, game::command, game::picture)
        stylus = StylusInput(this, game::pointer, game::assist, game::hold)
        autofill = AutofillOverlayView(this, game::fill)
        credentials = WolCredentials(this, game::deliver)
        setContentView(FrameLayout(this).apply {
            addView(game.surface, MATCH_PARENT, MATCH_PARENT)
            addView(autofill, MATCH_PARENT, MATCH_PARENT)
            addView(hud.view, MATCH_PARENT, MATCH_PARENT)
        })
    }

    override fun onResume() {
        super.onResume()
        hud.setForeground(true)
        stylus.register()
    }

    override fun onPause() {
        hud.setForeground(false)
        stylus.pause()
        super.onPause()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        toGame(ev) || super.dispatchTouchEvent(ev)

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        toGame(ev) || super.dispatchGenericMotionEvent(ev)

    /** Hardware pointer events the HUD does not own go straight to the game. */
    private fun toGame(ev: MotionEvent): Boolean {
        if (!stylus.isHardwarePointer(ev) || hud.ownsHardwarePress(ev)) return false
        stylus.forward(ev)
        return true
    }

    companion object {
        /** Class name of a [GameHudFactory] that makes the HUD. */
        const val EXTRA_HUD_FACTORY = "org.soldator.HUD_FACTORY"
    }
}

/**
 * Whether the icon switch may be offered: both entries must be declared.
 */
internal fun iconSwitchAvailable(wantedDeclared: Boolean, otherDeclared: Boolean): Boolean =
    wantedDeclared && otherDeclared

/**
 * Whether a launcher entry shows for the given component enabled setting.
 * DEFAULT defers to the manifest flag.
 */
internal fun launcherEntryShown(setting: Int, declared: Boolean): Boolean = when (setting) {
    // DEFAULT means no runtime override, so the manifest flag decides. Disabled states fall to the
    // else branch and hide the entry.
    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> declared
    PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
    else -> false
}
