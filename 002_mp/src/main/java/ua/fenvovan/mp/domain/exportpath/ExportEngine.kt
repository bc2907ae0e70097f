/*
 * Suspending contract to build an export archive, with a cancellation callback, and clear
 * sessions.
 */
package ua.fenvovan.mp.domain.exportpath

interface ExportEngine {
    suspend fun createArchive(
        includeModules: Boolean,
        isCancelled: () -> Boolean,
    ): ExportArchiveResult

    suspend fun clearSession(sessionId: String)

    suspend fun clearAllSessions()
}
