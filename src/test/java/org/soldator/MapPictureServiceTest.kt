/*
 * A Robolectric test starts MapPictureService and waits for its "mappic" threads. It then expects
 * the service to have stopped itself and to have killed its own process.
 */
package org.soldator

import android.os.Process
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class MapPictureServiceTest {
    @Test
    fun rendersOnItsOwnThreadThenStopsAndEndsItsProcess() {
        val service = Robolectric.buildService(MapPictureService::class.java).create().startCommand(0, 1).get()
        // Each join waits at most 5 s, so a stuck render fails the asserts instead of hanging the
        // run.
        Thread.getAllStackTraces().keys.filter { it.name == "mappic" }.forEach { it.join(5000) }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
