/*
 * Serves reading plans stored as SQLite databases, custom ones found under user/readingplans and
 * downloaded ones under modules, plus one JSON progress file per plan. A custom plan shadows a
 * downloaded plan with the same abbreviation wherever a path is resolved or plans are listed.
 * Database reads go through withDatabase, which uses either the optional read cache or a read-only
 * connection. Parsed items are memoized per lowercased abbreviation until a create, update, delete
 * or invalidate call drops them. Progress edits go through updateProgress, which runs load,
 * transform and save under one mutex, and each save publishes the plan abbreviation so
 * observeProgress emits again. Classic-format data is migrated lazily, once per instance, before
 * the first call that lists plans, resolves a path, loads progress or creates a plan.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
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
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.readingplan.ReadingPlanModuleInfo
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.domain.readingplan.ReadingPlanDay
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.domain.readingplan.ReadingPlanDayRepetitions
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.readingplan.ReadingPlanCustomSettings
import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

/**
 * Matches the table name case-insensitively by lowering both sides, so hasTable("INFO") finds a
 * table created as info. The name is bound as an argument rather than spliced into the SQL.
 */
private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean =
    query(
        sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        bindArgs = listOf(tableName),
    ).isNotEmpty()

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
         * Only "true" in any letter case, or exactly "1", gives true. Null, "0", "yes" and any
         * other text give false, so "TRUE" is true but "yes" is false.
         */
        fun String?.toInfoBoolean(): Boolean =
            equals("true", ignoreCase = true) || this == "1"
}

    /** Emits the plan abbreviation when that plan's progress changes. */
    private val progressChanged = MutableSharedFlow<String>(extraBufferCapacity = 64)

    /** Serializes plan/progress writes. */
    private val progressMutex = Mutex()

    /** Memoized parsed plan items per abbreviation (cleared by [invalidateCachedPlanItems]). */
    private val itemsByAbbreviationLower = LinkedHashMap<String, List<ReadingPlanItem>>()

    // This flag is set after the first migration attempt whether or not that attempt threw, so
    // migrateLocalIfNeeded runs at most once per repository instance.
    private var localMigrationDone = false

    // Drops every memoized item list, so the next loadAllItems for any plan reopens its database.
    fun invalidateCachedPlanItems() {
        itemsByAbbreviationLower.clear()
    }

    // Custom plans win over downloaded ones. A downloaded abbreviation is dropped when a custom
    // one matches it ignoring case, so custom "abc" plus downloaded "ABC" yields one entry, the
    // custom one. A plan whose database cannot be opened gives a null summary and is left out.
    override suspend fun listInstalledPlans(preferredLanguage: String?): List<ReadingPlanSummary> {
        ensureLocalMigration()
        val customAbbreviations = listCustomAbbreviations()
        val customSet = customAbbreviations.map { it.lowercase(Locale.ROOT) }.toSet()
        val downloadedAbbreviations = listDownloadedAbbreviations()
            .filterNot { customSet.contains(it.lowercase(Locale.ROOT)) }

        val out = ArrayList<ReadingPlanSummary>(customAbbreviations.size + downloadedAbbreviations.size)
        customAbbreviations.forEach { abbr ->
            val summary = loadSummary(abbreviation = abbr, isCustom = true, preferredLanguage = preferredLanguage)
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

        // The final order is by lowercased abbreviation, so custom and downloaded entries
        // interleave rather than custom ones coming first.
        return out
            .sortedBy { it.abbreviation.lowercase(Locale.ROOT) }
    }

    override suspend fun findPlan(abbreviation: String, preferredLanguage: String?): ReadingPlanSummary? {
        ensureLocalMigration()
        // A blank abbreviation returns null without touching the file system.
        val safeAbbreviation = abbreviation.trim()
        if (safeAbbreviation.isEmpty()) {
            return null
        }
        // The custom path is checked first, so a custom plan shadows a downloaded plan with the
        // same abbreviation.
        val customPath = ReadingPlanPaths.customPlanDatabasePath(safeAbbreviation)
        if (fileSystem.exists(customPath)) {
            return loadSummary(abbreviation = safeAbbreviation, isCustom = true, preferredLanguage = preferredLanguage)
        }
        val downloadedPath = ReadingPlanPaths.downloadedPlanDatabasePath(safeAbbreviation)
        if (!fileSystem.exists(downloadedPath)) {
            return null
        }
        return loadSummary(abbreviation = safeAbbreviation, isCustom = false, preferredLanguage = preferredLanguage)
    }

    // Unlike the listing and lookup methods, this one does not run the local migration first. It
    // returns null for a blank abbreviation, for a missing plan, or when the database cannot be
    // opened.
    override suspend fun readModuleInfo(abbreviation: String): ReadingPlanModuleInfo? {
        val normalized = abbreviation.trim()
        if (normalized.isEmpty()) return null

        // Custom plans are read straight from their database and never go through the metadata
        // cache.
        val customPath = ReadingPlanPaths.customPlanDatabasePath(normalized)
        if (fileSystem.exists(customPath)) {
            return withDatabase(customPath) { database ->
                ReadingPlanModuleInfo.fromInfoValues(
                    abbreviation = normalized,
                    values = readInfoValues(database),
                    isCustom = true,
                )
            }
        }

        val downloadedPath = ReadingPlanPaths.downloadedPlanDatabasePath(normalized)
        if (!fileSystem.exists(downloadedPath)) return null

        // Prefer cached metadata before opening the downloaded database.
        modulesMetadataCache
            ?.find(normalized, ModuleKind.READING_PLAN)
            ?.info
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                // This line is reached only for a non-empty cached info map. An empty or absent
                // cache entry falls through to reading the database below.
                return ReadingPlanModuleInfo.fromInfoValues(
                    abbreviation = normalized,
                    values = it,
                    isCustom = false,
                )
            }

        // On a cache miss the info is read once from the database and written back to the cache,
        // so later calls can skip opening the file.
        return withDatabase(downloadedPath) { database ->
            val values = readInfoValues(database)
            // A failure to update the cache must not prevent returning the info.
            runCatching {
                modulesMetadataCache?.putInfoValues(
                    kind = ModuleKind.READING_PLAN,
                    abbreviation = normalized,
                    values = values,
                )
            }
            ReadingPlanModuleInfo.fromInfoValues(
                abbreviation = normalized,
                values = values,
                isCustom = false,
            )
        }
    }

    // Uses the same custom-before-downloaded precedence as findPlan. Null means neither file
    // exists.
    override suspend fun resolvePlanDatabasePath(abbreviation: String): String? {
        ensureLocalMigration()
        val normalized = abbreviation.trim()
        if (normalized.isEmpty()) return null

        val customPath = ReadingPlanPaths.customPlanDatabasePath(normalized)
        if (fileSystem.exists(customPath)) return customPath

        val downloadedPath = ReadingPlanPaths.downloadedPlanDatabasePath(normalized)
        if (fileSystem.exists(downloadedPath)) return downloadedPath

        return null
    }

    // Lowercased abbreviation -> items; only non-empty results are cached.
    private val itemsByAbbreviation: MutableMap<String, List<ReadingPlanItem>> = itemsByAbbreviationLower

    // Results are memoized in the same map instance as itemsByAbbreviationLower. So
    // invalidateCachedPlanItems, and the removals done by create, update and delete, also clear
    // entries made here.
    override suspend fun loadAllItems(abbreviation: String): List<ReadingPlanItem> {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return listOf()
        // The key is lowercased, so "Plan" and "PLAN" share one entry. The cached items keep the
        // abbreviation text of whichever call loaded them first.
        val key = trimmed.lowercase()
        val cached = itemsByAbbreviation[key]
        if (cached != null) return cached
        val path = resolvePlanDatabasePath(trimmed) ?: return listOf()
        val loaded = withDatabase(path) { db ->
            val russianNumbering = readRussianNumbering(db)
            readAllItems(database = db, abbreviation = trimmed, russianNumbering = russianNumbering)
        }.orEmpty()
        // An empty list is not cached, so the next call tries again. It can come from a missing
        // reading_plan table, a database that cannot be opened, or an empty table.
        if (loaded.isNotEmpty()) {
            itemsByAbbreviation[key] = loaded
        }
        return loaded
    }

    // Filters the full cached item list rather than querying a single day, so repeated calls for
    // different days cost one database read in total.
    override suspend fun loadDayItems(abbreviation: String, day: Int): List<ReadingPlanItem> {
        return loadAllItems(abbreviation)
            .filter { it.day == day }
    }

    // A missing file and an unreadable file both yield empty progress starting on the default date
    // derived from defaultStartYear. Callers that must tell these cases apart use
    // loadProgressResult instead.
    override suspend fun loadProgress(abbreviation: String, defaultStartYear: Int): ReadingPlanProgress {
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
        ensureLocalMigration()
        val path = ReadingPlanPaths.progressPath(abbreviation.trim())
        if (!fileSystem.exists(path)) return SettingsLoadResult.NotFound(path)
        // The whole file is read and decoded as UTF-8 text before parsing.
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
                    // Writing the migrated value back means the next load decodes it directly.
                    // saveProgress does not take progressMutex, so reaching it from
                    // updateProgress, which already holds that non-reentrant lock, does not wait
                    // on itself.
                    saveProgress(abbreviation.trim(), migrated)
                    SettingsLoadResult.Loaded(value = migrated, diagnostics = listOf())
                } else {
                    // The unreadable file stays in place at path. Only a copy is written beside
                    // it.
                    preserveBrokenFile(path, text)
                    SettingsLoadResult.Failed(path = path, diagnostics = decoded.diagnostics)
                }
            }
        }
    }

    override suspend fun saveProgress(abbreviation: String, progress: ReadingPlanProgress) {
        val plan = abbreviation.trim()
        // Both checks throw IllegalArgumentException before anything is written.
        require(plan.isNotEmpty()) { "Reading plan abbreviation must not be blank." }
        require(IsoCalendarDates.isValid(progress.startDateIso)) {
            "Invalid progress start date: ${progress.startDateIso}"
        }
        val path = ReadingPlanPaths.progressPath(plan)
        // The file write runs inside the sync-apply hold for this path, tagged with the
        // editor-dirty reason.
        syncApplyGate.withSyncApplyHold(path, "reading_plans.editor_dirty") {
            fileSystem.writeAtomically(path, codec.encodeProgress(progress).encodeToByteArray())
        }
        // Publishes the trimmed abbreviation, which is exactly what observeProgress filters on.
        // tryEmit does not suspend the caller.
        progressChanged.tryEmit(plan)
    }

    override suspend fun deleteProgress(abbreviation: String) {
        val path = ReadingPlanPaths.progressPath(abbreviation.trim())
        // A missing progress file makes this a no-op that publishes no change.
        if (!fileSystem.exists(path)) return
        syncApplyGate.withSyncApplyHold(path, "reading_plans.editor_dirty") {
            fileSystem.delete(path)
        }
        progressChanged.tryEmit(abbreviation.trim())
    }

    // This is a cold flow. Each collector first gets the current progress, then a fresh load every
    // time saveProgress or deleteProgress publishes this exact trimmed abbreviation. The match is
    // case-sensitive, so a save under "plan" does not refresh a collector of "Plan". After a
    // delete, the reload yields empty default progress.
    override fun observeProgress(abbreviation: String, defaultStartYear: Int): Flow<ReadingPlanProgress> {
        val plan = abbreviation.trim()
        return flow {
            emit(loadProgress(plan, defaultStartYear))
            progressChanged.filter { it == plan }.collect {
                emit(loadProgress(plan, defaultStartYear))
            }
        }
    }

    override suspend fun loadDayToShow(
        abbreviation: String,
        todayIso: String,
        trackingApplicable: Boolean,
    ): ReadingPlanDay? {
        // The default start year is taken from today's date, so a plan without progress is
        // scheduled from the default start date of the current year.
        val progress = loadProgress(abbreviation, defaultStartYear = IsoCalendarDates.yearOf(todayIso))
        val todays = generateSchedule(abbreviation, progress, trackingApplicable, scheduleForDateIso = todayIso)
        val day = ReadingPlanSchedule.dayToShow(todays, todayIso, trackingApplicable)
        // A day marked as skipped is reported as no day at all.
        return day?.takeIf { !it.skipped }
    }

    override suspend fun generateSchedule(
        abbreviation: String,
        progress: ReadingPlanProgress,
        trackingApplicable: Boolean,
        scheduleForDateIso: String?,
    ): List<ReadingPlanDay> {
        val items = loadAllItems(abbreviation)
        // This is the highest day number, not the count of days. Items on days 1, 2 and 5 give 5,
        // and no items give 0.
        val moduleDurationDays = items.maxOfOrNull(ReadingPlanItem::day) ?: 0
        val portionRepeatDays = progress.normalizedPortionRepeatDays
        // The same normalized portionRepeatDays value feeds both the item expansion and the
        // duration, so both follow the stored progress.
        val itemsByCalendarDay = ReadingPlanDayRepetitions.expandItemsByCalendarDay(
            moduleItems = items,
            portionRepeatDays = portionRepeatDays,
        )
        val durationDays = ReadingPlanDayRepetitions.calendarDurationDays(
            uniqueDurationDays = moduleDurationDays,
            portionRepeatDays = portionRepeatDays,
        )
        return ReadingPlanSchedule.generateDays(
            itemsByDay = itemsByCalendarDay,
            durationDays = durationDays,
            progress = progress,
            trackingApplicable = trackingApplicable,
            scheduleForDateIso = scheduleForDateIso,
        )
    }

    override suspend fun setStartDate(
        abbreviation: String,
        startDateIso: String,
        markCompletedUntilToday: Boolean,
        todayIso: String,
        trackingApplicable: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress {
        // Both dates are validated before the lock is taken, so bad input throws without touching
        // the progress file.
        require(IsoCalendarDates.isValid(startDateIso)) { "Invalid start date: $startDateIso" }
        require(IsoCalendarDates.isValid(todayIso)) { "Invalid today date: $todayIso" }
        // Only this setter passes replaceUnreadable = true. An unreadable progress file is
        // therefore overwritten with fresh progress starting at startDateIso, while the other
        // setters leave such a file alone.
        return updateProgress(
            abbreviation,
            defaultStartYear,
            replaceUnreadable = true,
        ) { progress ->
            val shifted = progress.withStartDate(startDateIso)
            // Items are marked completed only when both flags are set. The schedule is built from
            // the shifted progress, so completion follows the new dates. generateSchedule takes no
            // lock, so calling it inside updateProgress does not block.
            if (!markCompletedUntilToday || !trackingApplicable) {
                shifted
            } else {
                ReadingPlanSchedule.markCompletedUntilToday(
                    days = generateSchedule(abbreviation, shifted, trackingApplicable),
                    progress = shifted,
                    todayIso = todayIso,
                )
            }
        }
    }

    override suspend fun setItemCompleted(
        abbreviation: String,
        itemId: Int,
        completed: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress = updateProgress(abbreviation, defaultStartYear) { progress ->
        progress.withItemCompleted(itemId, completed)
    }

    override suspend fun setDayItemsCompleted(
        abbreviation: String,
        day: ReadingPlanDay,
        completed: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress {
        // The ids come from the day object passed in, not from a reload, so exactly the items the
        // caller holds are marked.
        val ids = day.items.map(ReadingPlanItem::itemId)
        return updateProgress(abbreviation, defaultStartYear) { progress ->
            progress.withItemsCompleted(ids, completed)
        }
    }

    override suspend fun setDateSkipped(
        abbreviation: String,
        dateIso: String,
        skipped: Boolean,
        defaultStartYear: Int,
    ): ReadingPlanProgress {
        // The date is validated before the lock is taken, so an invalid date throws and no file is
        // read or written.
        require(IsoCalendarDates.isValid(dateIso)) { "Invalid skip date: $dateIso" }
        return updateProgress(abbreviation, defaultStartYear) { progress ->
            progress.withDateSkipped(dateIso, skipped)
        }
    }

    override suspend fun setPortionRepeatDays(
        abbreviation: String,
        portionRepeatDays: Int,
        defaultStartYear: Int,
    ): ReadingPlanProgress {
        // Items are loaded before the lock is taken and then handed to withPortionRepeatDays
        // inside it.
        val items = loadAllItems(abbreviation)
        return updateProgress(abbreviation, defaultStartYear) { progress ->
            progress.withPortionRepeatDays(portionRepeatDays, items)
        }
    }

    // Loads, transforms and saves the progress under the lock. An unreadable progress file is
    // left as is (and the default progress returned) unless replaceUnreadable is set.
    private suspend fun updateProgress(
        abbreviation: String,
        defaultStartYear: Int,
        replaceUnreadable: Boolean = false,
        transform: suspend (ReadingPlanProgress) -> ReadingPlanProgress,
    ): ReadingPlanProgress = progressMutex.withLock {
        val moduleAbbreviation = abbreviation.trim()
        val defaultStartDate = ReadingPlanProgress.defaultStartDateIso(defaultStartYear)
        val defaultProgress = ReadingPlanProgress.empty(defaultStartDate)
        // Loaded progress is transformed as it stands. A missing file starts from empty progress
        // on the default date, and the save below creates the file.
        val progress = when (val loaded = loadProgressResult(moduleAbbreviation)) {
            is SettingsLoadResult.Loaded -> loaded.value
            is SettingsLoadResult.NotFound -> {
                logger.log(
                    "Reading plan progress: $moduleAbbreviation has no progress file; creating one " +
                        "starting ${defaultProgress.startDateIso}",
                )
                defaultProgress
            }
            is SettingsLoadResult.Failed -> {
                if (!replaceUnreadable) {
                    logger.log(
                        "Reading plan progress: $moduleAbbreviation not updated because ${loaded.path} " +
                            "is unreadable: ${loaded.diagnostics.joinToString { it.toString() }}",
                    )
                    return@withLock defaultProgress
                }
                logger.log("Reading plan progress: replacing unreadable ${loaded.path}")
                defaultProgress
            }
        }
        // transform runs while progressMutex is held, and that single lock covers every plan, so
        // concurrent updates run one after another. transform must not call another updating
        // method of this class, because the non-reentrant lock would then wait on itself forever.
        val updated = transform(progress)
        saveProgress(moduleAbbreviation, updated)
        updated
    }

    override suspend fun makeThisToday(
        abbreviation: String,
        planDayIndex: Int,
        todayIso: String,
        defaultStartYear: Int
    ): ReadingPlanProgress {
        // The start date is derived from the chosen plan day and today's date. It is then applied
        // through setStartDate with tracking on and no auto-completion, which also means an
        // unreadable progress file gets replaced.
        val targetStartIso = ReadingPlanSchedule.startDateIsoForMakeToday(planDayIndex, todayIso)
        return setStartDate(
            abbreviation = abbreviation,
            startDateIso = targetStartIso,
            markCompletedUntilToday = false,
            todayIso = todayIso,
            trackingApplicable = true,
            defaultStartYear = defaultStartYear
        )
    }

    override suspend fun findAdjacentForward(
        from: ReadingPlanItem,
        maxVerseInChapter: (book: Int, chapter: Int) -> Int
    ): ReadingPlanItem? {
        // Restores the stored casing of the abbreviation, so item-cache and file lookups use the
        // installed name.
        val abbreviation = canonicalPlanAbbreviation(from.readingPlanAbbreviation)
        val allItems = loadAllItems(abbreviation)
        val progress = loadProgressResult(abbreviation)
        // Without stored progress each portion is read on a single day.
        val portionRepeatDays = (progress as? SettingsLoadResult.Loaded)?.value?.normalizedPortionRepeatDays ?: 1
        val orderedItems = ReadingPlanSchedule.orderedItemsForAdjacentLookup(
            moduleItems = allItems,
            portionRepeatDays = portionRepeatDays
        )
        // from is copied with the canonical abbreviation, so it carries the same abbreviation text
        // as the loaded items.
        return ReadingPlanSchedule.findAdjacentForward(
            orderedItems = orderedItems,
            from = from.copy(readingPlanAbbreviation = abbreviation),
            maxVerseInChapter = maxVerseInChapter,
            portionRepeatDays = portionRepeatDays
        )
    }

    override suspend fun createCustomPlan(
        settings: ReadingPlanCustomSettings,
        items: List<ReadingPlanItem>,
        customBookSets: List<CustomBookSet>,
        overwriteExisting: Boolean
    ): Boolean {
        ensureLocalMigration()
        // normalized() is applied once, and the normalized abbreviation drives every check and
        // path below.
        val normalized = settings.normalized()
        if (normalized.abbreviation.isEmpty()) {
            return false
        }
        // Rejects names with path separators, "..", or characters outside the allowed set.
        if (!isAbbreviationFileSafe(normalized.abbreviation)) {
            return false
        }
        // A name held by any custom or downloaded plan, compared ignoring case, blocks creation
        // unless overwriteExisting is set.
        if (!overwriteExisting && isAbbreviationTaken(normalized.abbreviation)) {
            return false
        }
        val customPath = ReadingPlanPaths.customPlanDatabasePath(normalized.abbreviation)
        val hadCustomDatabase = fileSystem.exists(customPath)
        if (hadCustomDatabase && !overwriteExisting) {
            return false
        }
        // replaceExisting follows whether the custom file already existed. A fresh plan is
        // therefore written to a new file, and an overwrite rewrites the existing file.
        val success = writeCustomPlanDatabase(
            path = customPath,
            settings = normalized,
            items = items,
            customBookSets = customBookSets,
            replaceExisting = hadCustomDatabase
        )
        if (!success) return false
        // On overwrite, the plan's progress file is deleted. Without overwriteExisting, any
        // progress file already stored under this name is kept.
        if (overwriteExisting) {
            deleteProgress(normalized.abbreviation)
        }
        // The entry is dropped from the item cache so the next load reads the newly written rows.
        itemsByAbbreviationLower.remove(normalized.abbreviation.lowercase())
        return true
    }

    override suspend fun updateCustomPlan(
        oldAbbreviation: String,
        settings: ReadingPlanCustomSettings,
        items: List<ReadingPlanItem>?,
        regenerateItems: Boolean,
        customBookSets: List<CustomBookSet>,
        overwriteExisting: Boolean,
    ): Boolean {
        val oldAbbr = oldAbbreviation.trim()
        val normalized = settings.normalized()
        // A blank old or new abbreviation fails with false before any file is touched.
        if (oldAbbr.isEmpty() || normalized.abbreviation.isEmpty()) return false
        if (!isAbbreviationFileSafe(normalized.abbreviation)) return false

        val oldPath = ReadingPlanPaths.customPlanDatabasePath(oldAbbr)
        if (!fileSystem.exists(oldPath)) return false

        // A rename that only changes letter case counts as neither taken nor changed, so "abc" to
        // "ABC" skips both this check and the move below.
        val takenByOtherPlan = !oldAbbr.equals(normalized.abbreviation, ignoreCase = true) &&
            isAbbreviationTaken(normalized.abbreviation, exceptAbbreviation = oldAbbr)
        if (takenByOtherPlan && !overwriteExisting) return false

        val abbreviationChanged = !oldAbbr.equals(normalized.abbreviation, ignoreCase = true)
        if (abbreviationChanged) {
            // Move the plan database and its progress file to the new abbreviation's paths.
            val newPath = ReadingPlanPaths.customPlanDatabasePath(normalized.abbreviation)
            // An existing target is reached here only when overwriteExisting is set, because
            // isAbbreviationTaken above reports an existing file as taken.
            if (fileSystem.exists(newPath)) {
                // deleteDatabaseFiles runs for the target first, then the main file is deleted
                // with any failure ignored.
                databaseProvider.deleteDatabaseFiles(newPath)
                runCatching { fileSystem.delete(newPath) }
            }
            // A failed move returns false from updateCustomPlan itself, before any progress file
            // is touched.
            runCatching { fileSystem.move(oldPath, newPath) }.onFailure { return false }
            // After the move, deleteDatabaseFiles is run for the old path.
            databaseProvider.deleteDatabaseFiles(oldPath)

            val oldProgressPath = ReadingPlanPaths.progressPath(oldAbbr)
            val newProgressPath = ReadingPlanPaths.progressPath(normalized.abbreviation)
            // Progress follows the plan to its new name and replaces any progress already stored
            // under that name. Failures here are ignored and do not fail the update.
            if (fileSystem.exists(oldProgressPath)) {
                if (fileSystem.exists(newProgressPath)) {
                    runCatching { fileSystem.delete(newProgressPath) }
                }
                runCatching { fileSystem.move(oldProgressPath, newProgressPath) }
            }
            itemsByAbbreviationLower.remove(oldAbbr.lowercase(Locale.ROOT))
        }

        val path = ReadingPlanPaths.customPlanDatabasePath(normalized.abbreviation)
        // Without regeneration, the write receives null items and rewriteItems = false.
        val itemsForWrite = if (regenerateItems) items.orEmpty() else null
        // replaceExisting is true because the plan file is expected at path: either it was moved
        // there above, or it was checked to exist at the start.
        val saved = writeCustomPlanDatabase(
            path,
            normalized,
            itemsForWrite,
            customBookSets,
            true,
            regenerateItems,
        )
        // Progress is reset only when items were regenerated. A settings-only update keeps it.
        if (saved && regenerateItems) {
            deleteProgress(normalized.abbreviation)
        }
        if (saved) {
            // Both the new and the old cache keys are dropped, covering renames as well as
            // in-place edits.
            itemsByAbbreviationLower.remove(normalized.abbreviation.lowercase(Locale.ROOT))
            itemsByAbbreviationLower.remove(oldAbbr.lowercase(Locale.ROOT))
        }
        return saved
    }

    override suspend fun deletePlan(abbreviation: String): Boolean {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return false
        val customPath = ReadingPlanPaths.customPlanDatabasePath(trimmed)
        // Custom wins over downloaded, as in resolvePlanDatabasePath. Deleting a name present in
        // both therefore removes only the custom plan.
        val path = if (fileSystem.exists(customPath)) {
            customPath
        } else {
            val downloadedPath = ReadingPlanPaths.downloadedPlanDatabasePath(trimmed)
            if (!fileSystem.exists(downloadedPath)) return false
            downloadedPath
        }
        // Dosyalar silinmeden önce read-cache bağlantısını bırak.
        readCache?.evictIfIdle(path)
        // The plan files are removed inside the sync-apply hold. A failure deleting the main file
        // is swallowed, and the method still returns true.
        syncApplyGate.withSyncApplyHold(path, "reading_plans.editor_dirty") {
            databaseProvider.deleteDatabaseFiles(path)
            runCatching { fileSystem.delete(path) }
        }
        // Progress is removed whichever kind of plan was deleted, and the lowercased item-cache
        // key is dropped.
        deleteProgress(trimmed)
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
        // A direct file hit counts as taken unless it is the excepted name. "KJV" with except
        // "kjv" gives false, and with except null gives true.
        if (customExists || downloadedExists) {
            return when {
                except != null && trimmed.lowercase() == except -> false
                else -> true
            }
        }
        // The directory listings are compared ignoring case, which catches files whose stored
        // casing differs from the requested name.
        val customTaken = listCustomAbbreviations().any {
            it.equals(trimmed, ignoreCase = true) && (except == null || !it.equals(exceptAbbreviation, ignoreCase = true))
        }
        if (customTaken) return true
        return listDownloadedAbbreviations().any {
            it.equals(trimmed, ignoreCase = true) && (except == null || !it.equals(exceptAbbreviation, ignoreCase = true))
        }
    }

    suspend fun initialize() {
        // Lazy migration will run on first list/download action.
    }

    private suspend fun writeCustomPlanDatabase(
        path: String,
        settings: ReadingPlanCustomSettings,
        items: List<ReadingPlanItem>?,
        customBookSets: List<CustomBookSet>,
        replaceExisting: Boolean,
        rewriteItems: Boolean = true,
    ): Boolean {
        // Release any cached read handle before the file gets rewritten.
        readCache?.evictIfIdle(path)
        return syncApplyGate.withSyncApplyHold(path, "reading_plans.editor_dirty") {
            // The existence check is repeated inside the hold. Without replaceExisting, an
            // existing file aborts with false.
            if (!replaceExisting && fileSystem.exists(path)) {
                return@withSyncApplyHold false
            }
            // A database that cannot be opened gives false.
            val database = databaseProvider.openWritableDatabase(path) ?: return@withSyncApplyHold false
            try {
                // writeCustomPlanDatabaseAction returns an action, which is invoked at once inside
                // the transaction. An exception from it escapes after the database is closed.
                database.transaction {
                    writeCustomPlanDatabaseAction(
                        replaceExisting, database, this, settings, customBookSets, rewriteItems, items,
                    )()
                }
            } finally {
                // The database is closed in every case, including when the transaction throws.
                database.close()
            }
            true
        }
    }

    internal suspend fun ensureCustomPlanSchema(database: WritableSqliteDatabase) {
        // Every statement uses IF NOT EXISTS, so running this on an existing plan database leaves
        // its tables and rows in place.
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS info (
                name TEXT,
                value TEXT
            )
            """.trimIndent()
        )
        // These columns match, one for one, the SELECT in readAllItems.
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
        // The index columns are the same as the ORDER BY in readAllItems.
        database.execute(
            "CREATE INDEX IF NOT EXISTS reading_plan_index ON reading_plan (day, evening, item)"
        )
    }

    private suspend fun canonicalPlanAbbreviation(abbreviation: String): String {
        val compact = abbreviation.trim()
        if (compact.isEmpty()) {
            return compact
        }

        // Lookup order is the cached items' stored abbreviation, then the custom listing, then the
        // downloaded listing, each matched ignoring case. With no match, the trimmed input is
        // returned unchanged.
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

    // For example, "my.plan" and "Plan_2" pass, while "a..b", "a/b" and "a b" fail.
    // isLetterOrDigit accepts non-Latin letters, so Cyrillic names pass too.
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
        // Migration failures are swallowed, so an error never blocks listing or loading, and the
        // migration is not retried.
        runCatching {
            classicImporter.migrateLocalIfNeeded()
        }
        localMigrationDone = true
    }

    // Entries whose file names yield no abbreviation are dropped. Names differing only in case
    // collapse to the first one listed, and the result is sorted case-insensitively.
    private suspend fun listCustomAbbreviations(): List<String> {
        return fileSystem.listFiles("user/readingplans")
            .mapNotNull { entry -> ReadingPlanPaths.abbreviationFromPlanFileName(entry.path) }
            .distinctBy { abbreviation -> abbreviation.lowercase() }
            .sortedBy { abbreviation -> abbreviation.lowercase() }
    }

    // Applies the same rules as listCustomAbbreviations to the modules directory.
    private suspend fun listDownloadedAbbreviations(): List<String> {
        return fileSystem.listFiles("modules")
            .mapNotNull { entry -> ReadingPlanPaths.abbreviationFromPlanFileName(entry.path) }
            .distinctBy { abbreviation -> abbreviation.lowercase() }
            .sortedBy { abbreviation -> abbreviation.lowercase() }
    }

    private suspend fun loadSummary(
        abbreviation: String,
        isCustom: Boolean,
        preferredLanguage: String?,
    ): ReadingPlanSummary? {
        val path = if (isCustom) {
            ReadingPlanPaths.customPlanDatabasePath(abbreviation)
        } else {
            ReadingPlanPaths.downloadedPlanDatabasePath(abbreviation)
        }
        // Returns null when the database cannot be opened. The duration is the highest day number
        // in reading_plan.
        return withDatabase(path) { database ->
            ReadingPlanModuleInfo.fromInfoValues(
                abbreviation = abbreviation,
                values = readInfoValues(database),
                isCustom = isCustom,
            ).toSummary(
                durationDays = readDuration(database),
                preferredLanguage = preferredLanguage,
            )
        }
    }

    private suspend fun readAllItems(
        database: SqliteDatabase,
        abbreviation: String,
        russianNumbering: Boolean,
    ): List<ReadingPlanItem> {
        // A database without a reading_plan table yields no items instead of failing the query.
        if (!database.hasTable("reading_plan")) {
            return emptyList()
        }

        // Rows arrive in day, evening, item order. evening is true for any non-zero value. Every
        // item carries the abbreviation text passed in and the plan-wide russian_numbering flag.
        return database.query(
            """
            SELECT day, evening, item, book_number, start_chapter, start_verse, end_chapter, end_verse
            FROM reading_plan
            ORDER BY day, evening, item
            """.trimIndent(),
        ).map { row ->
            ReadingPlanItem(
                readingPlanAbbreviation = abbreviation,
                day = row.intAt(0),
                evening = row.intAt(1) != 0,
                item = row.intAt(2),
                bookNumber = row.intAt(3),
                startChapter = row.intAt(4),
                startVerse = row.intAt(5),
                endChapter = row.intAt(6),
                endVerse = row.intAt(7),
                russianNumbering = russianNumbering,
            )
        }
    }

    internal suspend fun readDuration(database: SqliteDatabase): Int {
        if (!database.hasTable("reading_plan")) {
            return 0
        }
        // Returns 0 when the table is missing or the query returns no row.
        return database.query("SELECT MAX(day) FROM reading_plan").firstOrNull()?.intAt(0) ?: 0
    }

    private suspend fun readRussianNumbering(database: SqliteDatabase): Boolean {
        // Reads the whole info map to get this one key. A missing key gives false.
        return readInfoValues(database)["russian_numbering"].toInfoBoolean()
    }

    internal suspend fun readInfoValues(database: SqliteDatabase): Map<String, String> {
        if (!database.hasTable("info")) {
            return emptyMap()
        }

        // Rows with blank names are skipped. When a name repeats, toMap keeps the value of the
        // last row returned.
        return database.query("SELECT name, value FROM info").mapNotNull { row ->
            val name = row.stringAt(0)
            if (name.isBlank()) {
                null
            } else {
                name to row.stringAt(1)
            }
        }.toMap()
    }

    private suspend fun <T> withDatabase(
        path: String,
        block: suspend (SqliteDatabase) -> T,
    ): T? {
        // With a read cache, opening, reuse and closing are left to cache.use, and no sync-apply
        // hold is taken here. Otherwise a read-only connection is opened under a module_read hold
        // and closed in every case. Null means the database could not be opened.
        val cache = readCache
        if (cache != null) {
            return cache.use(path, block)
        }
        return syncApplyGate.withSyncApplyHold(path, "module_read") {
            val database = databaseProvider.openReadOnlyDatabase(path) ?: return@withSyncApplyHold null
            try {
                block(database)
            } finally {
                database.close()
            }
        }
    }

    // Keeps a copy of unreadable content next to the original; write failures are ignored.
    private suspend fun preserveBrokenFile(
        path: String,
        text: String,
    ) {
        // For example, "x/progress.json" becomes "x/progress.broken.json". A path not ending in
        // .json just gets the suffix appended.
        val brokenPath = path.removeSuffix(".json") + ".broken.json"
        runCatching {
            fileSystem.writeAtomically(brokenPath, text.encodeToByteArray())
        }
    }
}
