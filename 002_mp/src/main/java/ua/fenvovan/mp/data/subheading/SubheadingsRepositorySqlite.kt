/*
 * Reads subheading titles and their display settings from SQLite module files. They come either
 * from a standalone subheadings module (table "subheadings", text column "subheading") or from a
 * "stories" table inside a Bible module (text column "title"). Each public method trims the
 * abbreviation and opens the file through withDatabase. It then resolves module info from memory,
 * the metadata cache or the file's info table, and hands a book plus an optional chapter range to
 * loadSubheadingRows. Three maps keyed by trimmed abbreviation hold info and built-in presence,
 * and nothing in this class ever clears them.
 */
package ua.fenvovan.mp.data.subheading

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.module.catalog.InstalledModulesMetadataCache
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.module.CommonModuleInfo
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.subheading.Subheading
import ua.fenvovan.mp.domain.subheading.SubheadingsModuleInfo
import ua.fenvovan.mp.domain.subheading.SubheadingsRepository
import ua.fenvovan.mp.domain.subheading.SubheadingsTextStyle
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/**
 * True when sqlite_master lists a table whose name matches regardless of case, so "Stories"
 * satisfies a check for "stories"; the name is bound as a parameter.
 */
private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean =
    query("SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)", listOf(tableName)).isNotEmpty()

/**
 * Lower-cases every column name so callers can test for optional columns such as order_if_several
 * however the module spells them; blank names are dropped.
 */
private suspend fun SqliteDatabase.tableColumns(tableName: String): Set<String> =
    query("PRAGMA table_info($tableName)")
        // column 1 of table_info is the column name
        .map { it.stringAt(1).lowercase() }
        .filter { it.isNotBlank() }
        .toSet()

/**
 * Only withDatabase uses syncApplyGate and databaseProvider, and only when readCache is null;
 * modulesMetadataCache, when given, answers standalone info lookups and receives info values read
 * from standalone module files.
 */
class SubheadingsRepositorySqlite(
    private val databaseProvider: SqliteDatabaseProvider,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val readCache: ModuleSqliteReadCache? = null,
    private val modulesMetadataCache: InstalledModulesMetadataCache? = null,
) : SubheadingsRepository {

    // Info for standalone modules, filled by readModuleInfo and by both standalone load methods.
    private val infoCache = mutableMapOf<String, SubheadingsModuleInfo>()
    // Built-in presence per Bible abbreviation; a false answer is cached as well, including when
    // withDatabase yields null because the file could not be opened.
    private val builtInPresentCache = mutableMapOf<String, Boolean>()
    // Kept apart from infoCache so info built with builtIn = true never answers a standalone
    // lookup for the same trimmed abbreviation.
    private val builtInInfoCache = mutableMapOf<String, SubheadingsModuleInfo>()

    override suspend fun readModuleInfo(abbreviation: String): SubheadingsModuleInfo? {
        // Trimming makes " abc " and "abc" share one cache entry.
        val normalizedAbbreviation = abbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return null
        infoCache[normalizedAbbreviation]?.let { return it }
        // Used only when the metadata cache holds a non-empty info map; no database is opened and
        // the result is cached with builtIn = false.
        modulesMetadataCache?.find(normalizedAbbreviation, ModuleKind.SUBHEADINGS)?.info?.takeIf { it.isNotEmpty() }?.let { info ->
            return SubheadingsModuleInfo(
                common = CommonModuleInfo.fromInfoValues(normalizedAbbreviation, info),
                textStyle = SubheadingsTextStyle(
                    fontSizeSpec = info["font_size"].orEmpty().ifBlank { null },
                    bold = info["font_bold"].toInfoBoolean(),
                    italic = info["font_italic"].toInfoBoolean(),
                    colorDayArgb = info["font_color_day"]?.let(::parseColorArgbOrNull),
                    colorNightArgb = info["font_color_night"]?.let(::parseColorArgbOrNull),
                    rightToLeft = info["right_to_left"].toInfoBoolean(),
                ),
                builtIn = false,
            ).also { infoCache[normalizedAbbreviation] = it }
        }
        // A null result from withDatabase is not cached, so the next call tries to open the file
        // again.
        return withDatabase(ModuleStorageSchema.subheadingsDatabasePath(normalizedAbbreviation)) { database ->
            readInfo(database, normalizedAbbreviation, builtIn = false)
        }?.also { info ->
            infoCache[normalizedAbbreviation] = info
        }
    }

    override suspend fun loadSubheadingsForChapter(
        abbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumber: Int,
    ): List<Subheading> {
        val normalizedAbbreviation = abbreviation.trim()
        // Non-positive book or chapter numbers return early without opening the database.
        if (normalizedAbbreviation.isEmpty() || nativeBookNumber <= 0 || nativeChapterNumber <= 0) return emptyList()
        // Unlike readModuleInfo, this path skips the metadata cache; the info supplies
        // versificationId and abbreviation for every returned row.
        return withDatabase(ModuleStorageSchema.subheadingsDatabasePath(normalizedAbbreviation)) { database ->
            val info = infoCache[normalizedAbbreviation]
                ?: readInfo(database, normalizedAbbreviation, builtIn = false)?.also { infoCache[normalizedAbbreviation] = it }
                ?: return@withDatabase emptyList()
            // A module without a subheadings table yields an empty list instead of a failing
            // query.
            if (!database.hasTable("subheadings")) return@withDatabase emptyList()

            // Worked range: chapter 5 with delta 1 covers chapters 4 to 6, while chapter 1 has its
            // lower bound clamped to 1, giving 1 to 2; the upper bound is never clamped.
            val chapterDelta = neighborChapterDelta(nativeBookNumber, nativeChapterNumber)
            val fromChapter = (nativeChapterNumber - chapterDelta).coerceAtLeast(1)
            val toChapter = nativeChapterNumber + chapterDelta
            loadSubheadingRows(database, info, "subheadings", "subheading", nativeBookNumber, fromChapter, toChapter)
        } ?: emptyList()
    }

    override suspend fun loadSubheadingsForBook(abbreviation: String, nativeBookNumber: Int): List<Subheading> {
        val normalizedAbbreviation = abbreviation.trim()
        if (normalizedAbbreviation.isEmpty() || nativeBookNumber <= 0) return emptyList()
        return withDatabase(ModuleStorageSchema.subheadingsDatabasePath(normalizedAbbreviation)) { database ->
            val info = infoCache[normalizedAbbreviation]
                ?: readInfo(database, normalizedAbbreviation, builtIn = false)?.also { infoCache[normalizedAbbreviation] = it }
                ?: return@withDatabase emptyList()
            if (!database.hasTable("subheadings")) return@withDatabase emptyList()
            // Null bounds drop the chapter filter, so every chapter of the book is returned.
            loadSubheadingRows(database, info, "subheadings", "subheading", nativeBookNumber, null, null)
        } ?: emptyList()
    }

    override suspend fun isBuiltInSubheadingsPresent(bibleModuleAbbreviation: String): Boolean {
        val normalizedBibleAbbreviation = bibleModuleAbbreviation.trim()
        if (normalizedBibleAbbreviation.isEmpty()) return false
        builtInPresentCache[normalizedBibleAbbreviation]?.let { return it }
        // Built-in subheadings live in the Bible module's own database, and a stories table there
        // marks them as present.
        val isPresent = withDatabase(ModuleStorageSchema.moduleDatabasePath(normalizedBibleAbbreviation)) { database ->
            database.hasTable("stories")
        } == true
        builtInPresentCache[normalizedBibleAbbreviation] = isPresent
        return isPresent
    }

    override suspend fun readBuiltInModuleInfo(bibleModuleAbbreviation: String): SubheadingsModuleInfo? {
        val normalizedBibleAbbreviation = bibleModuleAbbreviation.trim()
        if (normalizedBibleAbbreviation.isEmpty()) return null
        // The cached presence check runs first, so a Bible without a stories table returns null
        // without reading its info table.
        if (!isBuiltInSubheadingsPresent(normalizedBibleAbbreviation)) return null
        builtInInfoCache[normalizedBibleAbbreviation]?.let { return it }
        return withDatabase(ModuleStorageSchema.moduleDatabasePath(normalizedBibleAbbreviation)) { database ->
            readInfo(database, normalizedBibleAbbreviation, builtIn = true)
        }?.also { info ->
            builtInInfoCache[normalizedBibleAbbreviation] = info
        }
    }

    override suspend fun loadBuiltInSubheadingsForChapter(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumber: Int,
    ): List<Subheading> {
        val normalizedBibleAbbreviation = bibleModuleAbbreviation.trim()
        if (normalizedBibleAbbreviation.isEmpty() || nativeBookNumber <= 0 || nativeChapterNumber <= 0) return emptyList()
        // Here the stories table is checked before info is resolved, and a null info result falls
        // back to bare info with builtIn = true instead of returning an empty list.
        return withDatabase(ModuleStorageSchema.moduleDatabasePath(normalizedBibleAbbreviation)) { database ->
            if (!database.hasTable("stories")) return@withDatabase emptyList()
            val info = builtInInfoCache[normalizedBibleAbbreviation]
                ?: readInfo(database, normalizedBibleAbbreviation, builtIn = true)?.also {
                    builtInInfoCache[normalizedBibleAbbreviation] = it
                }
                ?: SubheadingsModuleInfo(normalizedBibleAbbreviation, builtIn = true)
            // Only the requested chapter is loaded, with no neighbouring chapters, so the
            // single-chapter filter is chosen.
            loadSubheadingRows(
                database = database,
                info = info,
                table = "stories",
                textColumn = "title",
                nativeBookNumber = nativeBookNumber,
                fromChapter = nativeChapterNumber,
                toChapter = nativeChapterNumber,
            )
        } ?: emptyList()
    }

    override suspend fun loadBuiltInSubheadingsForBook(bibleModuleAbbreviation: String, nativeBookNumber: Int): List<Subheading> {
        val normalizedBibleAbbreviation = bibleModuleAbbreviation.trim()
        if (normalizedBibleAbbreviation.isEmpty() || nativeBookNumber <= 0) return emptyList()
        return withDatabase(ModuleStorageSchema.moduleDatabasePath(normalizedBibleAbbreviation)) { database ->
            if (!database.hasTable("stories")) return@withDatabase emptyList()
            val info = builtInInfoCache[normalizedBibleAbbreviation]
                ?: readInfo(database, normalizedBibleAbbreviation, builtIn = true)?.also {
                    builtInInfoCache[normalizedBibleAbbreviation] = it
                }
                ?: SubheadingsModuleInfo(normalizedBibleAbbreviation, builtIn = true)
            // Whole-book read from stories, with "title" as the text column.
            loadSubheadingRows(database, info, "stories", "title", nativeBookNumber, null, null)
        } ?: emptyList()
    }

    // Every query selects four columns in a fixed order: chapter, verse, the order value or NULL,
    // then the text. The row mapping below reads them by those positions. Table and column names
    // are spliced into the SQL text, while book and chapter values are bound as arguments.
    private suspend fun loadSubheadingRows(
        database: SqliteDatabase,
        info: SubheadingsModuleInfo,
        table: String,
        textColumn: String,
        nativeBookNumber: Int,
        fromChapter: Int?,
        toChapter: Int?,
    ): List<Subheading> {
        val columns = database.tableColumns(table)
        // When order_if_several is missing, NULL fills its slot so the text stays in position 3,
        // and sorting falls back to chapter then verse.
        val hasOrder = columns.contains("order_if_several")
        val orderClause = if (hasOrder) "order_if_several" else "NULL"
        val orderBy = if (hasOrder) "chapter, verse, order_if_several" else "chapter, verse"
        // Worked cases: bounds 7 and 7 give "chapter = ?", bounds 4 and 6 give "BETWEEN ? AND ?",
        // and any null bound filters by book alone.
        val chapterFilter = when {
            fromChapter != null && toChapter != null && fromChapter == toChapter -> "book_number = ? AND chapter = ?"
            fromChapter != null && toChapter != null -> "book_number = ? AND chapter BETWEEN ? AND ?"
            else -> "book_number = ?"
        }
        // Must match the placeholders chosen above in count and order, e.g. [book, "4", "6"] for
        // the BETWEEN case.
        val chapterArgs = when {
            fromChapter != null && toChapter != null && fromChapter == toChapter -> listOf(
                nativeBookNumber.toString(),
                fromChapter.toString(),
            )

            fromChapter != null && toChapter != null -> listOf(
                nativeBookNumber.toString(),
                fromChapter.toString(),
                toChapter.toString(),
            )

            else -> listOf(nativeBookNumber.toString())
        }
        return database.query(
            """
                SELECT chapter, verse, $orderClause, $textColumn
                FROM $table
                WHERE $chapterFilter
                ORDER BY $orderBy
            """.trimIndent(),
            bindArgs = chapterArgs,
        ).mapNotNull { row ->
            val text = row.stringAt(3)
            // Rows whose text is blank produce no subheading.
            if (text.isBlank()) return@mapNotNull null
            // The book number comes from the method argument rather than the row; orderIfSeveral
            // is null whenever the value in that column is not an integer.
            Subheading(
                reference = BibleReferenceNative(
                    bookNumber = nativeBookNumber,
                    chapterNumber = row.intAt(0),
                    verseNumber = row.intAt(1),
                    versificationId = info.versificationId,
                    moduleAbbreviation = info.abbreviation,
                ),
                orderIfSeveral = row.stringAt(2).toIntOrNull(),
                text = text,
                builtIn = info.builtIn,
            )
        }
    }

    // Builds info from the name/value rows of the info table, using the given abbreviation as the
    // fallback identity; style flags and colours are parsed leniently.
    private suspend fun readInfo(
        database: SqliteDatabase,
        fallbackAbbreviation: String,
        builtIn: Boolean,
    ): SubheadingsModuleInfo? {
        // Without an info table the result carries only the abbreviation and default styling, and
        // nothing is written to the metadata cache.
        if (!database.hasTable("info")) {
            return SubheadingsModuleInfo(
                common = CommonModuleInfo(fallbackAbbreviation),
                builtIn = builtIn,
            )
        }
        val values = buildMap {
            database.query("SELECT name, value FROM info").forEach { row ->
                val name = row.stringAt(0)
                // Rows with a blank name are skipped; if a name repeats, the value read last wins.
                if (name.isNotBlank()) put(name, row.stringAt(1))
            }
        }
        return SubheadingsModuleInfo(
            common = CommonModuleInfo.fromInfoValues(fallbackAbbreviation, values),
            textStyle = SubheadingsTextStyle(
                fontSizeSpec = values["font_size"]?.ifBlank { null },
                bold = values["font_bold"].toInfoBoolean(),
                italic = values["font_italic"].toInfoBoolean(),
                colorDayArgb = values["font_color_day"]?.let(::parseColorArgbOrNull),
                colorNightArgb = values["font_color_night"]?.let(::parseColorArgbOrNull),
                rightToLeft = values["right_to_left"].toInfoBoolean(),
            ),
            builtIn = builtIn,
        ).also {
            // Only standalone modules are written back to the metadata cache, which readModuleInfo
            // consults later. A failure while writing is swallowed, so the info is still returned.
            if (!builtIn) {
                runCatching { modulesMetadataCache?.putInfoValues(ModuleKind.SUBHEADINGS, fallbackAbbreviation, values) }
            }
        }
    }

    private fun String?.toInfoBoolean(): Boolean {
        // Only "true" in any letter case or the exact string "1" give true; null, "yes" and "0"
        // all give false.
        return equals("true", ignoreCase = true) || this == "1"
    }

    private fun parseColorArgbOrNull(raw: String): Int? {
        // A colour that cannot be parsed becomes null instead of throwing.
        return runCatching { DayNightColor.parseColorArgb(raw).toInt() }.getOrNull()
    }

    // Without a read cache, the database is opened read-only under the sync apply hold and closed afterwards.
    private suspend fun <T> withDatabase(path: String, block: suspend (SqliteDatabase) -> T): T? {
        // When a read cache exists it handles the path entirely, and neither the gate nor the
        // provider is used here.
        readCache?.let { cache -> return cache.use(path, block) }
        return syncApplyGate.withSyncApplyHold(path, "module_read") {
            // If the file cannot be opened, the block is skipped and null is returned, which
            // callers turn into empty lists, null info or false.
            val database = databaseProvider.openReadOnlyDatabase(path) ?: return@withSyncApplyHold null
            try {
                block(database)
            } finally {
                // Runs even if the block throws, so a failed read still releases the database.
                database.close()
            }
        }
    }

    private companion object {
        fun neighborChapterDelta(bookNumber: Int, chapterNumber: Int): Int {
            // Returns 2 for book 230 at chapters 113 to 116 and 1 otherwise; chapter 114 of that
            // book therefore reads chapters 112 to 116.
            return if (bookNumber == 230 && chapterNumber in 113..116) 2 else 1
        }
    }
}
