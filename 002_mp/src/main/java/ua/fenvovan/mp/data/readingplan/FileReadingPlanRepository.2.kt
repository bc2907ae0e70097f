package ua.fenvovan.mp.data.readingplan

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.stub.NoOpLogger
import ua.fenvovan.mp.data.module.catalog.InstalledModulesMetadataCache
import ua.fenvovan.mp.data.readingplan.legacy.ClassicReadingPlansImporter
import ua.fenvovan.mp.data.readingplan.persistence.ReadingPlanProgressJsonCodec
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanPaths
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import java.util.Locale

/**
 * File-backed reading-plan repository using [ua.fenvovan.mp.common.port.FileSystem] and SQLite read-only ports.
 */
class FileReadingPlanRepository(
    internal val fileSystem: FileSystem,
    internal val databaseProvider: SqliteDatabaseProvider,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val readCache: ModuleSqliteReadCache? = null,
    /** Installed-module metadata cache. */
    private val modulesMetadataCache: InstalledModulesMetadataCache? = null,
    private val codec: ReadingPlanProgressJsonCodec = ReadingPlanProgressJsonCodec(),
    private val classicImporter: ClassicReadingPlansImporter = ClassicReadingPlansImporter(
        fileSystem = fileSystem,
        syncApplyGate = syncApplyGate,
        codec = codec,
    ),
    internal val logger: Logger = NoOpLogger,
) : ReadingPlanRepository {

    private companion object {
        /** Accepts "true" (any case) or "1" as a true info value. */
        fun String?.toInfoBoolean(): Boolean = equals("true", ignoreCase = true) || this == "1"
    }

    /** Emits the plan abbreviation when that plan's progress changes. */
    private val progressChanged = MutableSharedFlow<String>(extraBufferCapacity = 64)

    /** Serializes plan/progress writes. */
    private val progressMutex = Mutex()

    /** Memoized parsed plan items per abbreviation (cleared by [invalidateCachedPlanItems]). */
    private val itemsByAbbreviationLower = LinkedHashMap<String, List<ReadingPlanItem>>()

    private var localMigrationDone = false

    fun invalidateCachedPlanItems() {
        itemsByAbbreviationLower.clear()
    }

    override suspend fun listInstalledPlans(preferredLanguage: String?): List<ReadingPlanSummary> {
        ensureLocalMigration()
        val customAbbreviations = listCustomAbbreviations()
        // Custom plans shadow downloaded plans with the same abbreviation, matched
        // case-insensitively, so each plan appears once and as custom. Locale.ROOT keeps the
        // lowercasing independent of the device locale.
        val customSet = customAbbreviations.map { it.lowercase(Locale.ROOT) }.toSet()
        val downloadedAbbreviations = listDownloadedAbbreviations()
            .filterNot { customSet.contains(it.lowercase(Locale.ROOT)) }

        // The capacity is only an upper bound, since null summaries are skipped.
        val out = ArrayList<ReadingPlanSummary>(customAbbreviations.size + downloadedAbbreviations.size)
        customAbbreviations.forEach { abbr ->
            val summary = loadSummary(abbreviation = abbr, isCustom = true, preferredLanguage = preferredLanguage)
            // A plan whose summary loads as null is dropped from the list rather than failing the
            // whole listing.
            if (summary != null) {
                out.add(summary)
            }
        }
        downloadedAbbreviations.forEach { abbr ->
            val summary = loadSummary(abbreviation = abbr, isCustom = false, preferredLanguage = preferredLanguage)
            if (summary != null) {
                out.add(summary)
            }
        }

        // The final order is by abbreviation alone, case-insensitive, so custom and downloaded
        // plans are interleaved and the custom-first loop order does not survive.
        return out
            .sortedBy { it.abbreviation.lowercase(Locale.ROOT) }
    }

    override suspend fun findPlan(abbreviation: String, preferredLanguage: String?): ReadingPlanSummary? {
        ensureLocalMigration()
        val safeAbbreviation = abbreviation.trim()
        // A blank or whitespace-only abbreviation returns null before any file-system lookup.
        if (safeAbbreviation.isEmpty()) {
            return null
        }
        val customPath = ReadingPlanPaths.customPlanDatabasePath(safeAbbreviation)
        // The custom database is checked first, so a custom plan wins over a downloaded one with
        // the same name, matching the shadowing in listInstalledPlans.
        if (fileSystem.exists(customPath)) {
            return loadSummary(abbreviation = safeAbbreviation, isCustom = true, preferredLanguage = preferredLanguage)
        }
        val downloadedPath = ReadingPlanPaths.downloadedPlanDatabasePath(safeAbbreviation)
        if (!fileSystem.exists(downloadedPath)) {
            return null
        }
        return loadSummary(abbreviation = safeAbbreviation, isCustom = false, preferredLanguage = preferredLanguage)
    }

}
