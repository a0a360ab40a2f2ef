package org.soldator

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TouchHudTest {
    private val match = File("stubs/match.json").readText()

    @Test
    fun tappingATeamWithMembersSelectsIt() {
        val activity = Host.launch(match).get()
        Host.press(activity, Host.labelled(activity.hud.view, "1"))
        assertEquals(listOf("""{"c":"group","n":1}"""), activity.game.commands.filter { !it.contains("safe") })
    }
}
