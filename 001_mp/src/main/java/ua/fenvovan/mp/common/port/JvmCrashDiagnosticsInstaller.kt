/*
 * Puts a crash recorder in front of the JVM's default uncaught-exception handler once per
 * instance, using double-checked locking on a volatile flag so that concurrent installs cannot
 * wrap the handler twice.
 */
package ua.fenvovan.mp.common.port

import ua.fenvovan.mp.common.diagnostics.CrashLogRecorder

class JvmCrashDiagnosticsInstaller : CrashDiagnosticsInstaller {

    @Volatile
    private var installed: Boolean = false

    override fun install(recorder: CrashLogRecorder) {
        if (installed) {
            return
        }

        synchronized(this) {
            if (installed) {
                return
            }

            // Captured before replacement so the previous handler, which may be null, still runs
            // after the crash is recorded.
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                recorder.recordCrash(thread.name, throwable)
                defaultHandler?.uncaughtException(thread, throwable)
            }
            installed = true
        }
    }
}
