package org.soldator

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process

/** The map-picture renderer in its own process. */
class MapPictureService : Service() {
    /**
     * Runs when the class initializes, so the library is loaded before nativeRun can be called.
     */
    private companion object {
        init {
            System.loadLibrary("soldator_mappic")
        }
    }

    /**
     * Start-only service; binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Thread({
            try {
                nativeRun()
            } finally {
                // Once rendering returns, stop the service and end this process.
                stopSelf(startId)
                // stopSelf alone would leave this process running with the native library still
                // loaded.
                Process.killProcess(Process.myPid())
            }
        }, "mappic").start()
        // If the process dies, the system does not restart the service.
        return START_NOT_STICKY
    }

    private external fun nativeRun(): Boolean
}
