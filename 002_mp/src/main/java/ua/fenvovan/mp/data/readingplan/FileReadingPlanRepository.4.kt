/*
 * Loads reading-plan items from a per-plan database and per-plan progress files through the
 * FileSystem port. Items are read in full, cached per lowercased abbreviation, and day queries
 * filter that full list. Progress loading runs local migration first, decodes JSON with the codec,
 * and on a decode failure either converts classic-format text and saves it or keeps the unreadable
 * file and reports the failure.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.data.readingplan.legacy.ClassicReadingPlansImporter
import ua.fenvovan.mp.data.readingplan.persistence.ReadingPlanProgressJsonCodec
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanPaths
import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository

class FileReadingPlanRepository(
    private val fileSystem: FileSystem,
    private val codec: ReadingPlanProgressJsonCodec = ReadingPlanProgressJsonCodec(),
    private val classicImporter: ClassicReadingPlansImporter = ClassicReadingPlansImporter(),
) : ReadingPlanRepository {
    // Lowercased abbreviation -> items; only non-empty results are cached.
    private val itemsByAbbreviation: MutableMap<String, List<ReadingPlanItem>> = mutableMapOf()

    override suspend fun loadAllItems(abbreviation: String): List<ReadingPlanItem> {
        // Whitespace around the abbreviation is ignored, so " NT " and "NT" resolve to the same
        // plan.
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return listOf()
        // Plan lookup is case-insensitive: "NT" and "nt" share the cache key "nt". The path is
        // still resolved from the trimmed text as the caller typed it.
        val key = trimmed.lowercase()
        val cached = itemsByAbbreviation[key]
        if (cached != null) return cached
        // A plan with no resolvable database yields an empty list and is not cached, so a later
        // call tries to resolve it again.
        val path = resolvePlanDatabasePath(trimmed) ?: return listOf()
        val loaded = withDatabase(path) { db ->
            val russianNumbering = readRussianNumbering(db)
            readAllItems(db = db, abbreviation = trimmed, russianNumbering = russianNumbering)
        }.orEmpty()
        if (loaded.isNotEmpty()) {
            itemsByAbbreviation[key] = loaded
        }
        return loaded
    }

    override suspend fun loadDayItems(abbreviation: String, day: Int): List<ReadingPlanItem> {
        // Goes through the cached full list, so asking for several days reads the database at most
        // once.
        return loadAllItems(abbreviation)
            .filter { it.day == day }
    }

    override suspend fun loadProgress(abbreviation: String, defaultStartYear: Int): ReadingPlanProgress {
        // A missing file and an unreadable file both fall back to empty progress dated from the
        // default start year, so callers here never see the failure.
        return when (val loaded = loadProgressResult(abbreviation)) {
            is SettingsLoadResult.Loaded -> loaded.value
            is SettingsLoadResult.Failed,
            is SettingsLoadResult.NotFound,
            -> ReadingPlanProgress.empty(ReadingPlanProgress.defaultStartDateIso(defaultStartYear))
        }
    }

    override suspend fun loadProgressResult(
        abbreviation: String,
    ): SettingsLoadResult<ReadingPlanProgress> {
        // Migration runs before the existence check, so a file it produces can be found by this
        // same call.
        ensureLocalMigration()
        val path = ReadingPlanPaths.progressPath(abbreviation.trim())
        if (!fileSystem.exists(path)) return SettingsLoadResult.NotFound(path)
        val text = fileSystem.read(path).decodeToString()
        return when (val decoded = codec.decodeProgress(text, path)) {
            is SettingsDecodeResult.Decoded ->
                SettingsLoadResult.Loaded(
                    value = decoded.value,
                    diagnostics = decoded.diagnostics,
                )
            is SettingsDecodeResult.Invalid -> {
                // Try to import classic-format progress and save it in the current format;
                // otherwise keep a copy of the unreadable file and report the failure.
                val migrated = if (classicImporter.looksLikeClassicProgress(text)) {
                    classicImporter.parseClassicProgress(text)
                } else {
                    null
                }
                if (migrated != null) {
                    // The converted progress is saved in the current format, so the next load
                    // decodes it directly.
                    saveProgress(abbreviation.trim(), migrated)
                    SettingsLoadResult.Loaded(value = migrated, diagnostics = listOf())
                } else {
                    preserveBrokenFile(path, text)
                    SettingsLoadResult.Failed(path = path, diagnostics = decoded.diagnostics)
                }
            }
        }
    }

    private companion object {
        /**
         * True for "true" in any case or for "1"; anything else, including null, gives false.
         */
        fun String?.toInfoBoolean(): Boolean = equals("true", ignoreCase = true) || this == "1"
    }
}
