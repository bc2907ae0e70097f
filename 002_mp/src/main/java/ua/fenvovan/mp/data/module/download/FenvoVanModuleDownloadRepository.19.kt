/*
 * Checks the files of an installed module one path at a time and stops with
 * ModuleDownloadException at the first path that fails. A path fails if it is absent or its prefix
 * is shorter than or differs from SQLITE_HEADER. When a real database provider was injected, it
 * also fails if the database cannot be opened or lacks the expected tables. Separately, the
 * on-disk sizes of a staging plan's target paths are summed from the listings of the modules and
 * user directories.
 */
package ua.fenvovan.mp.data.module.download

import kotlin.time.Clock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileMetadata
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.UnavailableSqliteDatabaseProvider
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

// Verifies that installed module files exist, have the SQLite header and open as a valid
// database, and computes the total size of installed files for a staging plan.
class FenvoVanModuleDownloadRepository(
    private val moduleStorageDatabaseProvider: SqliteDatabaseProvider = UnavailableSqliteDatabaseProvider,
    private val fileSystem: FileSystem,
    private val dispatcherProvider: DispatcherProvider,
    private val downloadUrlResolver: (String) -> String = { url -> url },
    private val pronunciationPinSelector: (String, PronunciationVersePin) -> PronunciationVersePin = { _, pin -> pin },
    private val installOperationIdProvider: (DownloadableModule) -> String = { module ->
        "${module.abbreviation}-${Clock.System.now()}"
    },
    private val deleteOperationIdProvider: (ModuleKind, String) -> String = { _, abbreviation ->
        "$abbreviation-delete-${Clock.System.now()}"
    },
) : ModuleRegistryRepository, ModuleInstaller, ModuleUninstaller {
    private val json =
        Json {
            prettyPrint = true
        }

    private companion object

    private suspend fun verifyInstalledModuleFiles(targetPaths: List<String>) {
        targetPaths.forEach { targetPath ->
            if (!fileSystem.exists(targetPath)) {
                throw ModuleDownloadException("Installed module file is missing: $targetPath")
            }
            val fileName = targetPath.substringAfterLast('/')
            // Only names ending in .SQLite3, in any letter case, get content checks; other files
            // need only exist. The name is the text after the last slash, so a path without a
            // slash is its own name.
            if (fileName.endsWith(".SQLite3", ignoreCase = true)) {
                val header = fileSystem.readPrefix(targetPath, SQLITE_HEADER.size)
                // readPrefix can return fewer bytes than requested, so the length is checked
                // before the content comparison.
                if (header.size < SQLITE_HEADER.size) {
                    throw ModuleDownloadException("Installed module file is too small: $targetPath (${header.size} bytes)")
                }
                if (!header.contentEquals(SQLITE_HEADER)) {
                    throw ModuleDownloadException("Installed module file is not a SQLite database: $targetPath")
                }
                // With the default UnavailableSqliteDatabaseProvider, the open check is skipped
                // and the header comparison is the final test for the file.
                if (moduleStorageDatabaseProvider !is UnavailableSqliteDatabaseProvider) {
                    verifyInstalledModuleDatabaseOpens(targetPath)
                }
            }
        }
    }

    private suspend fun verifyInstalledModuleDatabaseOpens(targetPath: String) {
        val database = moduleStorageDatabaseProvider.openReadOnlyDatabase(targetPath)
            ?: throw ModuleDownloadException("Installed module SQLite database could not be opened: $targetPath")
        // The finally block closes the handle whether the query succeeds or a missing-table
        // exception is thrown.
        try {
            // For paths that isInstalledBibleModuleDatabasePath accepts, both info and verses
            // tables must exist; collecting names into a set makes the row order irrelevant.
            if (isInstalledBibleModuleDatabasePath(targetPath)) {
                val tables =
                    database.query(
                        """
                        SELECT name
                        FROM sqlite_master
                        WHERE type = 'table' AND name IN ('info', 'verses')
                        """.trimIndent(),
                    ).map { row -> row.stringAt(0) }.toSet()
                if (!(tables.contains("info") && tables.contains("verses"))) {
                    throw ModuleDownloadException("Installed module SQLite database is missing required tables: $targetPath")
                }
            } else {
                // Other databases only need one schema query to run without error; its result is
                // discarded, so a database with no tables still passes.
                database.query(
                    """
                    SELECT name
                    FROM sqlite_master
                    WHERE type = 'table'
                    LIMIT 1
                    """.trimIndent(),
                )
            }
        } finally {
            database.close()
        }
    }

    // Returns null rather than 0 when the sum is zero, so a plan whose target files are all
    // unlisted or empty reports no size.
    private suspend fun installedSizeBytes(plan: ModuleDownloadStagingPlan): Long? =
        withContext(dispatcherProvider.io) {
            // Listings of both roots are merged; if a path appears in both, associateBy keeps the
            // later user entry.
            val files = fileSystem.listFiles("modules") + fileSystem.listFiles("user")
            val filesByPath = files.associateBy(FileMetadata::path)
            // Staged files missing from the listings count as 0 bytes, e.g. one listed file of 300
            // bytes plus one unlisted file gives 300.
            plan.stagedFiles
                .sumOf { stagedFile -> filesByPath[stagedFile.targetPath]?.sizeBytes ?: 0L }
                .takeIf { sizeBytes -> sizeBytes > 0L }
        }
}
