package org.soldator

/** Headless entry point. */
object VeraHeadless {
    /**
     * Loaded once, on first use of this object.
     */
    init {
        System.loadLibrary("soldator_android")
    }

    /** Runs on the calling thread. */
    @JvmStatic
    fun run(args: Array<String>, workDir: String): String {
        // Arguments are checked before any native code sees them.
        HeadlessArgs.validate(args, workDir)
        return nativeRun(args, workDir)
    }

    @JvmStatic
    external fun nativeRun(args: Array<String>, workDir: String): String
}
