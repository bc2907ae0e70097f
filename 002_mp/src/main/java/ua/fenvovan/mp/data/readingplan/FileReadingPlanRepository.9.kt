/*
 * Manages reading plans stored as SQLite database files, each plan located by abbreviation at
 * either a custom or a downloaded path. Deleting a plan prefers the custom file, releases an idle
 * read-cache connection, removes the database files inside a sync-apply hold, then clears progress
 * and the in-memory item cache. Abbreviation checks test file existence first and then fall back
 * to the listed custom and downloaded abbreviations, matching case-insensitively with an optional
 * excluded abbreviation.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanPaths
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.sync.SyncApplyGate

class FileReadingPlanRepository : ReadingPlanRepository {
    private val fileSystem: FileSystem = AppServices.fileSystem
    private val databaseProvider: SqliteDatabaseProvider = AppServices.sqliteDatabaseProvider
    private val syncApplyGate: SyncApplyGate = AppServices.syncApplyGate
    private val readCache: ModuleSqliteReadCache? = AppServices.moduleSqliteReadCache

    private companion object {
        const val logTag = "FileReadingPlanProvider"

        const val dbVariantRead = "read"

        /** Sistem şemalarını saklayan tablo; okuma listesine dahil edilmez. */
        const val schemaInfoTableName = "schema_info"

        val infoFields = mapOf(
            "truncated" to "truncated",
            "last_download_day" to "lastDownloadDay",
        )

        /** Okuma AST/sürüm listesine dahil edilmeyen şema tabloları. */
        val systemReadTableNames = setOf("library_info", "color_sets")

        data class TrackedReadTable(val tableName: String, val variants: List<String>)

        const val primaryDayColumnName = "Day"
        const val schemaOptionalColumnName = "schema"

        /**
         * Case-insensitive "true" or exactly "1" yields true; null and any other text yield false.
         */
        fun String?.toInfoBoolean(): Boolean =
            equals("true", ignoreCase = true) || this == "1"
    }

    /** Plan öğelerinin küçük harfli kısaltmaya göre önbelleği. */
    private val itemsByAbbreviationLower = mutableMapOf<String, List<ReadingPlanItem>>()

    override suspend fun deletePlan(abbreviation: String): Boolean {
        val trimmed = abbreviation.trim()
        // A blank or whitespace-only abbreviation returns false without touching any file.
        if (trimmed.isEmpty()) return false
        val customPath = ReadingPlanPaths.customPlanDatabasePath(trimmed)
        // When both files exist, only the custom one is deleted by this call.
        val path = if (fileSystem.exists(customPath)) {
            customPath
        } else {
            val downloadedPath = ReadingPlanPaths.downloadedPlanDatabasePath(trimmed)
            if (!fileSystem.exists(downloadedPath)) return false
            downloadedPath
        }
        // Dosyalar silinmeden önce read-cache bağlantısını bırak.
        readCache?.evictIfIdle(path)
        // The deletion runs inside the gate's hold for this path, tagged with the given reason.
        syncApplyGate.withSyncApplyHold(path, "reading_plans.editor_dirty") {
            databaseProvider.deleteDatabaseFiles(path)
            // A failure of the final file delete is swallowed, so the method still returns true.
            runCatching { fileSystem.delete(path) }
        }
        deleteProgress(trimmed)
        // The cache key is lowercased, so "ABC" and "abc" share one entry.
        itemsByAbbreviationLower.remove(trimmed.lowercase())
        return true
    }

    override suspend fun isAbbreviationTaken(abbreviation: String, exceptAbbreviation: String?): Boolean {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return false
        val except = exceptAbbreviation?.trim()?.lowercase()
        val custom = ReadingPlanPaths.customPlanDatabasePath(trimmed)
        val downloaded = ReadingPlanPaths.downloadedPlanDatabasePath(trimmed)
        val customExists = fileSystem.exists(custom)
        val downloadedExists = fileSystem.exists(downloaded)
        if (customExists || downloadedExists) {
            return when {
                // An existing file under the excluded abbreviation counts as free, e.g.
                // abbreviation "abc" with exceptAbbreviation " ABC " returns false.
                except != null && trimmed.lowercase() == except -> false
                else -> true
            }
        }
        // Reached only when neither file exists; list entries match case-insensitively, and an
        // entry equal to the excluded abbreviation is ignored.
        val customTaken = listCustomAbbreviations().any {
            it.equals(trimmed, ignoreCase = true) && (except == null || !it.equals(exceptAbbreviation, ignoreCase = true))
        }
        if (customTaken) return true
        return listDownloadedAbbreviations().any {
            it.equals(trimmed, ignoreCase = true) && (except == null || !it.equals(exceptAbbreviation, ignoreCase = true))
        }
    }
}
