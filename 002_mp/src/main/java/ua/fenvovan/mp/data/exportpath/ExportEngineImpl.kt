/*
 * Builds a zip export of app-filesystem files in a per-session staging directory on the cache
 * filesystem. createArchive first wipes all staging, then picks a session id, collects exportable
 * paths under "user" (plus "modules" when asked), names the archive with a time stamp and passes
 * the entries to the zip creator. The cancel callback is checked between steps. On cancel or
 * failure only that session's directory is deleted before the exception is rethrown.
 */
package ua.fenvovan.mp.data.exportpath

import java.util.concurrent.CancellationException

import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.ZipArchiveCreator
import ua.fenvovan.mp.common.port.ZipArchiveEntry
import ua.fenvovan.mp.domain.exportpath.ExportArchiveResult
import ua.fenvovan.mp.domain.exportpath.ExportDataCatalog
import ua.fenvovan.mp.domain.exportpath.ExportEngine
import ua.fenvovan.mp.domain.exportpath.ExportStagingSchema

/**
 * Zips exportable files of the app filesystem into a per-session staging area
 * of the cache filesystem.
 */
@OptIn(ExperimentalTime::class)
class ExportEngineImpl(
    private val appFileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val zipArchiveCreator: ZipArchiveCreator,
    private val nowStamp: () -> String = { exportFileStamp() },
    private val newSessionId: () -> String = {
        "e-${Clock.System.now().toEpochMilliseconds()}-${Random.nextInt(1000, 9999)}"
    },
) : ExportEngine {

    override suspend fun createArchive(
        includeModules: Boolean,
        isCancelled: () -> Boolean,
    ): ExportArchiveResult {
        // Remove leftovers of earlier sessions before starting a new one.
        clearAllSessions()
        // The id is drawn only after clearAllSessions, so the fresh session directory cannot be
        // swept by that cleanup; the default form is "e-<epoch millis>-<random 1000..9998>".
        val sessionId = newSessionId()
        return try {
            throwIfCancelled(isCancelled)
            val sourcePaths = collectExportPaths(includeModules)
            throwIfCancelled(isCancelled)
            // error() throws IllegalStateException, which the Exception branch below catches, so
            // even an empty export clears its session.
            if (sourcePaths.isEmpty()) error("Nothing to export.")
            val entries = sourcePaths.map { ZipArchiveEntry(ExportDataCatalog.zipEntryName(it), it) }
            val fileName = archiveFileName(includeModules)
            val archiveRelativePath = ExportStagingSchema.archivePath(sessionId, fileName)
            zipArchiveCreator.zipEntries(
                sourceFileSystem = appFileSystem,
                entries = entries,
                archiveFileSystem = cacheFileSystem,
                archivePath = archiveRelativePath,
                isCancelled = isCancelled,
            )
            // A cancel seen after zipping still discards the finished archive instead of returning
            // it.
            throwIfCancelled(isCancelled)
            ExportArchiveResult(
                absolutePath = cacheFileSystem.absolutePath(archiveRelativePath),
                fileName = fileName,
                includeModules = includeModules,
                fileCount = sourcePaths.size,
            )
        } catch (cancel: CancellationException) {
            // CancellationException is itself an Exception, so this branch must come first to keep
            // the cancel distinct; both branches clean up and rethrow the same object.
            clearSession(sessionId)
            throw cancel
        } catch (error: Exception) {
            clearSession(sessionId)
            throw error
        }
    }

    override suspend fun clearSession(sessionId: String) {
        // runCatching swallows delete failures so cleanup never hides the exception being
        // rethrown.
        runCatching { cacheFileSystem.delete(ExportStagingSchema.sessionDirectory(sessionId)) }
    }

    override suspend fun clearAllSessions() {
        runCatching { cacheFileSystem.delete("export-staging") }
    }

    private suspend fun collectExportPaths(includeModules: Boolean): List<String> =
        buildList {
            add("user")
            if (includeModules) add("modules")
        }.flatMap { directory -> appFileSystem.listFiles(directory) }
            .map { it.path }
            .filter { ExportDataCatalog.isExportable(it, includeModules) }
            .sorted()

    /** `<zip root folder>.<stamp>.data.zip` with modules, `<zip root folder>.<stamp>.user.zip` without. */
    private fun archiveFileName(includeModules: Boolean): String =
        buildString {
            append(ExportDataCatalog.ZIP_ROOT_FOLDER)
            append('.')
            append(nowStamp())
            append(if (includeModules) ".data" else ".user")
            append(".zip")
        }

    private fun throwIfCancelled(isCancelled: () -> Boolean) {
        if (isCancelled()) throw CancellationException("Export cancelled")
    }

    companion object {
        /**
         * `yyyy-mm-dd hh-mm` taken from the ISO form of the current instant,
         * with a dash instead of a colon between hour and minute.
         */
        fun exportFileStamp(clock: Clock = Clock.System): String {
            val instant = clock.now()
            val parts = instant.toString() // e.g. "2026-05-02T10:56:21.319Z"
            // For "2026-05-02T10:56:21.319Z" the date is "2026-05-02", time is "10:56:21.319Z",
            // hour "10", minute "56", giving "2026-05-02 10-56".
            val date = parts.substringBefore('T').take(10)
            // Without a 'T' the time falls back to "00:00", and without a colon the minute becomes
            // "00".
            val time = parts.substringAfter('T', "00:00")
            val hour = time.substringBefore(':').padStart(2, '0').take(2)
            val minute = time.substringAfter(':', "00").substringBefore(':').padStart(2, '0').take(2)
            return "$date $hour-$minute"
        }
    }
}
