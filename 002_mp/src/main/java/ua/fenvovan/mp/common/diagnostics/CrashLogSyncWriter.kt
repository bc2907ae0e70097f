/*
 * Runs the suspend crash-log append synchronously, blocking the calling thread.
 */
package ua.fenvovan.mp.common.diagnostics

import kotlinx.coroutines.runBlocking

import ua.fenvovan.mp.common.port.FileSystem

internal class CrashLogSyncWriter(
    private val diagnosticLogFileSystem: FileSystem,
) {
    fun append(entry: String) {
        runBlocking {
            // Any failure while reading or writing is discarded.
            runCatching {
                CrashLogRecorder.appendToCrashLog(diagnosticLogFileSystem, entry)
            }
        }
    }
}
