/*
 * Checks how the activity's credentials object answers the game: a saved name and password reach
 * the game's delivered record, saves with an empty name or password leave the request answered
 * with only an error, and only the newest pending request of a live activity is answered. Each
 * test idles the main looper so the asynchronous saves and gets finish before asserting.
 */
package org.soldator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CredentialsTest {
    private val activity = Host.launch(File("stubs/match.json").readText()).get()
    private val game = activity.game

    @Test
    fun aSavedPasswordIsDeliveredToTheGame() {
        activity.credentials.save("name", "secret")
        Host.idle()
        activity.credentials.request(7)
        Host.idle()
        assertEquals(listOf(listOf(7L, "name", "secret", null)), game.delivered)
    }

    @Test
    fun withoutASavedPasswordTheRequestGetsAnError() {
        activity.credentials.save("", "secret")
        activity.credentials.save("name", "")
        Host.idle()
        activity.credentials.request(3)
        Host.idle()
        assertEquals(listOf(3L, null, null), game.delivered.single().take(3))
        assertNotNull(game.delivered.single()[3])
    }

    @Test
    fun onlyTheLatestRequestIsAnsweredAndAFinishingActivityGetsNone() {
        activity.credentials.save("name", "secret")
        Host.idle()
        activity.credentials.request(1)
        activity.credentials.request(2)
        Host.idle()
        activity.finish()
        activity.credentials.request(3)
        Host.idle()
        // Request 1 is replaced by 2 before idling, and 3 comes after finish, so only 2 arrives.
        assertEquals(listOf(2L), game.delivered.map { it[0] })
    }
}
