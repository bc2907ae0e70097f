/*
 * Stores reading plans as SQLite files, writing custom plans under a sync-apply hold and mapping
 * typed plan abbreviations to their stored spelling. Writes go through writeCustomPlanDatabase,
 * which drops an idle cached read handle, checks for an existing file, then creates the schema,
 * info rows and optionally item rows over one writable connection. Abbreviation lookup tries the
 * in-memory item map, then custom names, then downloaded names. A flag lets the classic importer's
 * local migration run at most once per instance.
 */
package ua.fenvovan.mp.data.readingplan

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import java.util.Locale
import ua.fenvovan.mp.data.readingplan.legacy.ClassicReadingPlansImporter
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.readingplan.ReadingPlanCustomSettings
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.sync.SyncApplyGate

@StabilityInferred(parameters = 0)
class FileReadingPlanRepository(
    context: Context,
    private val filesRepository: FilesRepository,
    private val modulesRepository: ModulesRepository,
    private val sqliteDatabaseFactory: SqliteDatabaseFactory,
    private val syncApplyGate: SyncApplyGate,
    private val readCache: ModuleSqliteReadCache? = null,
) : ReadingPlanRepository {

    private val applicationContext = context.applicationContext
    private val preferencesRepository = PreferencesRepository(applicationContext)
    private val classicImporter = ClassicReadingPlansImporter(
        context = applicationContext,
        filesRepository = filesRepository,
        sqliteDatabaseFactory = sqliteDatabaseFactory,
        syncApplyGate = syncApplyGate,
    )
    /**
     * Keyed by lowercase Locale.ROOT abbreviation; only the first item's readingPlanAbbreviation
     * is read when resolving a name.
     */
    private val itemsByAbbreviationLower: MutableMap<String, List<ReadingPlanItem>> = mutableMapOf()

    /**
     * Set after the first attempt whether or not the migration succeeded, so a failure is not
     * retried on this instance.
     */
    private var localMigrationDone = false

    suspend fun initialize() {
        // Lazy migration will run on first list/download action.
    }

    /**
     * Returns false only when replaceExisting is false and the file already exists; otherwise
     * writes and returns true. With rewriteItems false, existing item rows are left as they are
     * and only plan info is written.
     */
    private suspend fun writeCustomPlanDatabase(
        path: String,
        settings: ReadingPlanCustomSettings,
        items: List<ReadingPlanItem>,
        customBookSets: List<CustomBookSet>,
        replaceExisting: Boolean,
        rewriteItems: Boolean = true,
    ): Boolean {
        // Release any cached read handle before the file gets rewritten.
        readCache?.evictIfIdle(path)
        return syncApplyGate.withSyncApplyHold(path, "reading_plans.editor_dirty") {
            // The existence check runs inside the hold, so it and the writes are covered by the
            // same hold on this path.
            if (!replaceExisting && File(path).exists()) {
                return@withSyncApplyHold false
            }
            sqliteDatabaseFactory.openWritable(path).use { database ->
                ensureCustomPlanSchema(database)
                writeCustomPlanInfo(database, settings, customBookSets)
                if (rewriteItems) {
                    writeCustomPlanItems(database, items)
                }
            }
            true
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running it on an existing plan file keeps its tables
     * and rows.
     */
    private suspend fun ensureCustomPlanSchema(database: WritableSqliteDatabase) {
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS info (
                name TEXT,
                value TEXT
            )
            """.trimIndent()
        )
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS reading_plan (
                day NUMERIC,
                evening NUMERIC,
                item NUMERIC,
                book_number NUMERIC,
                start_chapter NUMERIC,
                start_verse NUMERIC,
                end_chapter NUMERIC,
                end_verse NUMERIC
            )
            """.trimIndent()
        )
        database.execute(
            "CREATE INDEX IF NOT EXISTS reading_plan_index ON reading_plan (day, evening, item)"
        )
    }

    /**
     * Example: " NT " trims to "NT"; if the custom list holds "nt", that spelling is returned.
     * With no match anywhere the trimmed input is returned, and blank input returns an empty
     * string.
     */
    private suspend fun canonicalPlanAbbreviation(abbreviation: String): String {
        val compact = abbreviation.trim()
        if (compact.isEmpty()) {
            return compact
        }

        itemsByAbbreviationLower[compact.lowercase(Locale.ROOT)]
            ?.firstOrNull()
            ?.readingPlanAbbreviation
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        listCustomAbbreviations()
            .firstOrNull { it.equals(compact, ignoreCase = true) }
            ?.let { return it }

        listDownloadedAbbreviations()
            .firstOrNull { it.equals(compact, ignoreCase = true) }
            ?.let { return it }

        return compact
    }

    /**
     * Example: "my.plan" passes, while "a..b", "a/b" and "a b" fail (the last because a space is
     * not in the allowed set).
     */
    private fun isAbbreviationFileSafe(abbreviation: String): Boolean {
        if (abbreviation.isBlank()) return false
        if (abbreviation.contains('/') || abbreviation.contains('\\')) return false
        if (abbreviation.contains("..")) return false
        return abbreviation.all { ch ->
            ch.isLetterOrDigit() || ch == '_' || ch == '-' || ch == '.' || ch == '\''
        }
    }

    private suspend fun ensureLocalMigration() {
        if (localMigrationDone) return
        // Exceptions from the importer are swallowed, so list and download actions proceed even if
        // migration fails.
        runCatching {
            classicImporter.migrateLocalIfNeeded()
        }
        localMigrationDone = true
    }

    private companion object {
        /**
         * "TRUE" or "1" give true; null, "0", "yes" and any other value give false.
         */
        fun String?.toInfoBoolean(): Boolean =
            equals("true", ignoreCase = true) || this == "1"
    }
}
