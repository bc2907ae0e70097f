package ua.fenvovan.mp.data.dictionary

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.module.catalog.InstalledModulesMetadataCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.domain.bible.sharing.decomposeToNfd
import ua.fenvovan.mp.domain.commentary.CommentaryHtmlSearchMatcher
import ua.fenvovan.mp.domain.dictionary.DictionaryEntry
import ua.fenvovan.mp.domain.dictionary.DictionaryEntrySearchBatch
import ua.fenvovan.mp.domain.dictionary.DictionaryEntrySearchHit
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleInfo
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleTables
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryStrongNumberReplacement
import ua.fenvovan.mp.domain.dictionary.MorphologyModuleData
import ua.fenvovan.mp.domain.dictionary.topicForExactDictionaryLoad
import ua.fenvovan.mp.domain.module.CommonModuleInfo
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/** Read-only access to installed dictionary modules. */
@Suppress("DEPRECATION")
class DictionaryRepositorySqlite(
    private val databaseProvider: SqliteDatabaseProvider,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val fileSystem: FileSystem? = null,
    private val modulesMetadataCache: InstalledModulesMetadataCache? = null,
) : DictionaryRepository {
    /**
     * Module info keyed by trimmed abbreviation; readModuleInfo fills it and only
     * invalidateInfoCache empties it, so edits to a module file stay unseen until that is called.
     */
    private val infoCache = mutableMapOf<String, DictionaryModuleInfo>()

    fun invalidateInfoCache() {
        infoCache.clear()
    }

    /**
     * With a FileSystem, only the file's presence is checked; without one, the module counts as
     * existing when the provider can open it read-only, and the handle is closed at once.
     */
    override suspend fun exists(abbreviation: String): Boolean {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return false
        val path = ModuleStorageSchema.dictionaryDatabasePath(trimmed)
        fileSystem?.let { return it.exists(path) }
        val db = databaseProvider.openReadOnlyDatabase(path) ?: return false
        return try {
            true
        } finally {
            db.close()
        }
    }

    /**
     * Looks in three places in turn: the in-memory map, then the metadata cache (only when it
     * holds a non-empty value map), then the database itself. A result from the last two is stored
     * in the in-memory map. Null comes back only for a blank abbreviation or a file that cannot be
     * opened.
     */
    override suspend fun readModuleInfo(abbreviation: String): DictionaryModuleInfo? {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return null
        infoCache[trimmed]?.let { return it }
        modulesMetadataCache?.find(trimmed, ModuleKind.DICTIONARY)?.info?.takeIf { it.isNotEmpty() }?.let { values ->
            return DictionaryModuleInfo.fromInfoValues(trimmed, values).also { infoCache[trimmed] = it }
        }
        // readInfo also writes the values it reads back into the metadata cache, so the next
        // process start can skip the database.
        return withDatabase(ModuleStorageSchema.dictionaryDatabasePath(trimmed)) { db ->
            readInfo(db, trimmed).also { infoCache[trimmed] = it }
        }
    }

    override suspend fun hasDictionaryTable(abbreviation: String): Boolean =
        readModuleTables(abbreviation).dictionary

    override suspend fun hasWordsTable(abbreviation: String): Boolean =
        readModuleTables(abbreviation).words

    /**
     * Row counts are queried only for tables that exist, since COUNT(*) on a missing table would
     * fail; a missing table counts as 0 rows when word-form usability is decided.
     */
    override suspend fun readModuleTables(abbreviation: String): DictionaryModuleTables {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return DictionaryModuleTables.NONE
        return withDatabase(ModuleStorageSchema.dictionaryDatabasePath(trimmed)) { db ->
            val hasDictionary = tableExists(db, TABLE_DICTIONARY)
            val hasWords = tableExists(db, TABLE_WORDS)
            val dictionaryRows = if (hasDictionary) countRows(db, TABLE_DICTIONARY) else 0L
            val wordsRows = if (hasWords) countRows(db, TABLE_WORDS) else 0L
            DictionaryModuleTables(
                dictionary = hasDictionary,
                words = hasWords,
                usableWordForms = DictionaryModuleTables.isUsableWordForms(
                    hasDictionary = hasDictionary,
                    dictionaryRowCount = dictionaryRows,
                    hasWords = hasWords,
                    wordsRowCount = wordsRows,
                ),
            )
        } ?: DictionaryModuleTables.NONE
    }

    override suspend fun loadEntry(abbreviation: String, topic: String): DictionaryEntry? =
        loadEntries(abbreviation, listOf(topic))[topic]

    /**
     * Each requested topic is reduced by topicForExactDictionaryLoad, and the requests are grouped
     * by that key, so one database row can answer several differently written requests. The map
     * that comes back is keyed by the original request strings, which lets loadEntry look up its
     * own topic directly.
     */
    override suspend fun loadEntries(
        abbreviation: String,
        topics: Collection<String>,
    ): Map<String, DictionaryEntry> {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty() || topics.isEmpty()) return emptyMap()
        val requestedByExactTopic = linkedMapOf<String, MutableList<String>>()
        for (topic in topics) {
            val exact = topicForExactDictionaryLoad(topic)
            // Topics whose exact key is empty are dropped, and when none remain no database is
            // opened.
            if (exact.isNotEmpty()) {
                requestedByExactTopic.getOrPut(exact) { mutableListOf() }.add(topic)
            }
        }
        if (requestedByExactTopic.isEmpty()) return emptyMap()
        return withDatabase(ModuleStorageSchema.dictionaryDatabasePath(trimmed)) { db ->
            if (!tableExists(db, TABLE_DICTIONARY)) return@withDatabase emptyMap()
            val columns = tableColumns(db, TABLE_DICTIONARY)
            val selectColumns = dictionarySelectColumns(columns)
            val result = linkedMapOf<String, DictionaryEntry>()
            // Keys are sent in chunks of LOAD_ENTRIES_CHUNK_SIZE bound parameters per statement,
            // which keeps every IN list to a bounded length. For example, 450 keys run as 200, 200
            // and 50.
            requestedByExactTopic.keys.chunked(LOAD_ENTRIES_CHUNK_SIZE).forEach { chunk ->
                val placeholders = chunk.joinToString(", ") { "?" }
                val rows = db.query(
                    """
                        SELECT ${selectColumns.joinToString(", ")}
                        FROM $TABLE_DICTIONARY
                        WHERE topic IN ($placeholders)
                    """.trimIndent(),
                    chunk,
                )
                // Rows with an empty definition give null and are skipped, so those topics are
                // missing from the result. A row's topic is looked up in the grouping, and every
                // request that mapped to it gets the same entry.
                rows.forEach { row ->
                    val entry = dictionaryEntryFromRow(row, columns, row.stringAt(0)) ?: return@forEach
                    requestedByExactTopic[entry.topic]?.forEach { requestedTopic ->
                        result[requestedTopic] = entry
                    }
                }
            }
            result
        } ?: emptyMap()
    }

    override suspend fun listTopics(abbreviation: String): List<String> {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return emptyList()
        return withDatabase(ModuleStorageSchema.dictionaryDatabasePath(trimmed)) { db ->
            if (!tableExists(db, TABLE_DICTIONARY)) return@withDatabase emptyList()
            // Sorted by SQLite's default comparison of topic; rows whose topic is empty are left
            // out of the list.
            db.query("SELECT topic FROM $TABLE_DICTIONARY ORDER BY topic")
                .map { it.stringAt(0) }
                .filter { it.isNotEmpty() }
        } ?: emptyList()
    }

    override suspend fun loadContentFragments(
        abbreviation: String,
        fragmentIds: Set<String>,
    ): Map<String, String> {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty() || fragmentIds.isEmpty()) return emptyMap()
        return withDatabase(ModuleStorageSchema.dictionaryDatabasePath(trimmed)) { db ->
            if (!tableExists(db, TABLE_CONTENT_FRAGMENTS)) return@withDatabase emptyMap()
            val columns = tableColumns(db, TABLE_CONTENT_FRAGMENTS)
            // The fragment column wins when both it and text exist. A table that has neither gives
            // an empty map rather than an error.
            val textColumn = when {
                columns.contains(COLUMN_FRAGMENT) -> COLUMN_FRAGMENT
                columns.contains(COLUMN_TEXT) -> COLUMN_TEXT
                else -> return@withDatabase emptyMap()
            }
            val result = mutableMapOf<String, String>()
            fragmentIds.chunked(LOAD_ENTRIES_CHUNK_SIZE).forEach { chunk ->
                val placeholders = chunk.joinToString(", ") { "?" }
                val rows = db.query(
                    "SELECT id, $textColumn FROM $TABLE_CONTENT_FRAGMENTS WHERE id IN ($placeholders)",
                    chunk,
                )
                // Ids with no matching row are just missing from the map; keys are the id strings
                // as the database returns them.
                rows.forEach { row -> result[row.stringAt(0)] = row.stringAt(1) }
            }
            result
        } ?: emptyMap()
    }

    override suspend fun loadStrongNumberReplacements(abbreviation: String): List<DictionaryStrongNumberReplacement> {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return emptyList()
        return withDatabase(ModuleStorageSchema.dictionaryDatabasePath(trimmed)) { db ->
            if (!tableExists(db, TABLE_DICTIONARY)) return@withDatabase emptyList()
            val columns = tableColumns(db, TABLE_DICTIONARY)
            // The optional columns are added in a fixed order, and the row reader below must read
            // them in that same order.
            val selectColumns = buildList {
                add("topic")
                if (columns.contains(COLUMN_LEXEME)) add(COLUMN_LEXEME)
                if (columns.contains(COLUMN_TRANSLITERATION)) add(COLUMN_TRANSLITERATION)
                if (columns.contains(COLUMN_PRONUNCIATION)) add(COLUMN_PRONUNCIATION)
                if (columns.contains(COLUMN_SHORT_DEFINITION)) add(COLUMN_SHORT_DEFINITION)
            }
            db.query("SELECT ${selectColumns.joinToString(", ")} FROM $TABLE_DICTIONARY").mapNotNull { row ->
                val topic = row.stringAt(0)
                if (topic.isEmpty()) return@mapNotNull null
                // index moves forward only for columns that are present, so each value is read
                // from the right position. For example, with only lexeme and pronunciation
                // present, lexeme is read from column 1 and pronunciation from column 2. Empty
                // values become null.
                var index = 1
                fun nextIfPresent(column: String): String? =
                    if (!columns.contains(column)) null else row.stringAt(index++).takeIf { it.isNotEmpty() }
                DictionaryStrongNumberReplacement(
                    topic = topic,
                    lexeme = nextIfPresent(COLUMN_LEXEME),
                    transliteration = nextIfPresent(COLUMN_TRANSLITERATION),
                    pronunciation = nextIfPresent(COLUMN_PRONUNCIATION),
                    shortDefinition = nextIfPresent(COLUMN_SHORT_DEFINITION),
                )
            }
        } ?: emptyList()
    }

    override suspend fun hasStrongNumberReplacements(abbreviation: String): Boolean {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return false
        return withDatabase(ModuleStorageSchema.dictionaryDatabasePath(trimmed)) { db ->
            if (!tableExists(db, TABLE_DICTIONARY)) return@withDatabase false
            val columns = tableColumns(db, TABLE_DICTIONARY)
            // Only those replacement columns that this module's table has can be tested.
            val replacementColumns = listOf(
                COLUMN_LEXEME,
                COLUMN_TRANSLITERATION,
                COLUMN_PRONUNCIATION,
                COLUMN_SHORT_DEFINITION,
            ).filter { columns.contains(it) }
            if (replacementColumns.isEmpty()) return@withDatabase false
            // COALESCE turns NULL into an empty string, so a column counts only when it holds
            // text. With lexeme and pronunciation present this gives "COALESCE(lexeme, '') <> ''
            // OR COALESCE(pronunciation, '') <> ''".
            val whereClause = replacementColumns.joinToString(" OR ") {
                "COALESCE($it, '') <> ''"
            }
            db.query("SELECT 1 FROM $TABLE_DICTIONARY WHERE $whereClause LIMIT 1").isNotEmpty()
        } ?: false
    }

    override suspend fun searchEntries(
        abbreviation: String,
        fragments: List<String>,
        topicsOnly: Boolean,
        fromBeginning: Boolean,
        showArticles: Boolean,
        ignoreAccents: Boolean,
        rowOffset: Int,
        maxHits: Int,
    ): DictionaryEntrySearchBatch {
        val trimmed = abbreviation.trim()
        // Negative offsets and budgets are raised to 0. A zero budget or blank abbreviation comes
        // back at once as an empty, exhausted batch with the offset kept.
        val normalizedOffset = rowOffset.coerceAtLeast(0)
        val normalizedBudget = maxHits.coerceAtLeast(0)
        if (trimmed.isEmpty() || normalizedBudget == 0) {
            return DictionaryEntrySearchBatch(emptyList(), normalizedOffset, exhausted = true)
        }

        return withDatabase(ModuleStorageSchema.dictionaryDatabasePath(trimmed)) { db ->
            if (!tableExists(db, TABLE_DICTIONARY)) {
                return@withDatabase DictionaryEntrySearchBatch(emptyList(), normalizedOffset, exhausted = true)
            }
            // Without accent folding, SQLite does the filtering. With it, rows are streamed and
            // matched in Kotlin, because LIKE cannot fold accents.
            if (!ignoreAccents) {
                queryEntriesWithLike(
                    db,
                    fragments,
                    topicsOnly,
                    fromBeginning,
                    showArticles,
                    normalizedOffset,
                    normalizedBudget,
                )
            } else {
                scanEntriesIgnoringAccents(
                    db,
                    fragments,
                    topicsOnly,
                    fromBeginning,
                    showArticles,
                    normalizedOffset,
                    normalizedBudget,
                )
            }
        } ?: DictionaryEntrySearchBatch(emptyList(), normalizedOffset, exhausted = true)
    }

    /**
     * Every returned row is already a hit here, so the next offset moves forward by the number of
     * hits. A batch shorter than maxHits means no rows are left.
     */
    private suspend fun queryEntriesWithLike(
        db: SqliteDatabase,
        fragments: List<String>,
        topicsOnly: Boolean,
        fromBeginning: Boolean,
        showArticles: Boolean,
        rowOffset: Int,
        maxHits: Int,
    ): DictionaryEntrySearchBatch {
        val whereClause = buildDictionarySearchWhereClause(fragments, topicsOnly, fromBeginning)
        val likeArgs = buildDictionarySearchLikeArgs(fragments, topicsOnly, fromBeginning)
        // Bind order must follow the SQL text: first the LIKE needles for the WHERE placeholders,
        // then LIMIT, then OFFSET. For example, fragments ["a", "b"] with topicsOnly false give
        // needles for a, b, a, b, then maxHits, then rowOffset.
        val args = likeArgs + listOf(maxHits.toString(), rowOffset.toString())
        // When neither articles nor definition matching are needed, a constant empty column takes
        // the place of the definition, so article text is not read.
        val definitionSelect = if (!showArticles && topicsOnly) {
            "'' AS definition"
        } else {
            "definition"
        }
        val rows = db.query(
            """
                SELECT topic, $definitionSelect
                FROM $TABLE_DICTIONARY
                ${if (whereClause.isBlank()) "" else "WHERE $whereClause"}
                ORDER BY LOWER(topic)
                LIMIT ? OFFSET ?
            """.trimIndent(),
            args,
        )
        val hits = rows.map { row ->
            toSearchEntry(row, includeDefinition = showArticles || !topicsOnly)
        }
        return DictionaryEntrySearchBatch(
            hits = hits,
            nextRowOffset = rowOffset + hits.size,
            exhausted = hits.size < maxHits,
        )
    }

    /**
     * Filtering happens after the rows are read, so nextRowOffset counts rows examined, not hits,
     * and the next call resumes right after the last row looked at. For example, with offset 10
     * and budget 2, hits on the 3rd and 7th scanned rows stop the scan with consumedRows 7. That
     * gives nextRowOffset 17, with exhausted false.
     */
    private suspend fun scanEntriesIgnoringAccents(
        db: SqliteDatabase,
        fragments: List<String>,
        topicsOnly: Boolean,
        fromBeginning: Boolean,
        showArticles: Boolean,
        rowOffset: Int,
        maxHits: Int,
    ): DictionaryEntrySearchBatch {
        val includeDefinition = showArticles || !topicsOnly
        val hits = mutableListOf<DictionaryEntrySearchHit>()
        var consumedRows = 0
        // Stays true unless the budget fills, so a scan that runs to the end of the table reports
        // no further rows.
        var exhausted = true

        // SQLite accepts OFFSET only together with LIMIT, hence the maximal limit.
        db.forEachRow(
            """
                SELECT topic, definition
                FROM $TABLE_DICTIONARY
                ORDER BY LOWER(topic)
                LIMIT 2147483647 OFFSET ?
            """.trimIndent(),
            listOf(rowOffset.toString()),
        ) { row ->
            consumedRows += 1
            // Rows come in the same LOWER(topic) order as the LIKE path.
            val topic = row.stringAt(0)
            val definition = row.stringAt(1)
            val matches = if (topicsOnly) {
                // With fromBeginning, only a topic that starts with the space-joined fragments
                // counts; otherwise a topic matching the fragments counts.
                if (fromBeginning) {
                    topicStartsWith(topic, fragments.joinToString(" "), ignoreAccents = true)
                } else {
                    commentaryHtmlRowIgnoringAccentsMatches(fragments, listOf(topic))
                }
            } else {
                // Here a row matches if either its topic or its definition alone holds every
                // fragment; the two texts are not joined.
                commentaryHtmlRowIgnoringAccentsMatches(fragments, listOf(topic, definition))
            }
            if (matches) {
                hits += DictionaryEntrySearchHit(
                    topic = topic,
                    definition = if (includeDefinition) definition else "",
                )
                // The callback returns false (stop) only here, once the budget is full and
                // exhausted is cleared; every other row returns true.
                if (hits.size >= maxHits) {
                    exhausted = false
                    return@forEachRow false
                }
            }
            true
        }

        return DictionaryEntrySearchBatch(
            hits = hits,
            nextRowOffset = rowOffset + consumedRows,
            exhausted = exhausted,
        )
    }

    /**
     * Returns SQL text only; the placeholder count it makes must match the argument list from
     * buildDictionarySearchLikeArgs for the same flags.
     */
    private fun buildDictionarySearchWhereClause(
        fragments: List<String>,
        topicsOnly: Boolean,
        fromBeginning: Boolean,
    ): String {
        if (fragments.isEmpty()) return ""
        return when {
            // The prefix is written into the SQL as a literal, not bound. So the args builder
            // returns nothing for this case, and the literal has to be escaped for both LIKE and
            // SQL quoting. For example, ["Abr", "ah"] gives "LOWER(topic) LIKE 'abr ah%' ESCAPE
            // '\'".
            topicsOnly && fromBeginning -> {
                val lowerPrefix = fragments.joinToString(" ")
                    .lowercase()
                    .escapeLikeLiteral()
                "LOWER(topic) LIKE '$lowerPrefix%' ESCAPE '\\'"
            }
            // Every fragment must occur in the topic.
            topicsOnly -> dictionaryLikeClauses(fragments, "topic")
            else -> {
                // A row matches when all fragments occur in the topic or all occur in the
                // definition. Fragments split across the two fields do not match.
                val topicClauses = dictionaryLikeClauses(fragments, "topic")
                val definitionClauses = dictionaryLikeClauses(fragments, "definition")
                "($topicClauses) OR ($definitionClauses)"
            }
        }
    }

    private fun buildDictionarySearchLikeArgs(
        fragments: List<String>,
        topicsOnly: Boolean,
        fromBeginning: Boolean,
    ): List<String> {
        // The cases mirror buildDictionarySearchWhereClause: none for empty fragments or an
        // inlined prefix, one needle per fragment for topic-only search, and the full list twice,
        // topic clauses first, when definitions are searched too.
        if (fragments.isEmpty()) return emptyList()
        if (topicsOnly && fromBeginning) return emptyList()
        return if (topicsOnly) {
            fragments.map { CommentaryHtmlSearchMatcher.likeNeedle(it) }
        } else {
            fragments.map { CommentaryHtmlSearchMatcher.likeNeedle(it) } +
                fragments.map { CommentaryHtmlSearchMatcher.likeNeedle(it) }
        }
    }

    /**
     * The accent-folding counterpart of the LIKE clauses: a row matches when one of [texts], read
     * as plain text, holds every fragment.
     */
    private fun commentaryHtmlRowIgnoringAccentsMatches(fragments: List<String>, texts: List<String>): Boolean =
        texts.any { text ->
            CommentaryHtmlSearchMatcher.matches(
                CommentaryHtmlSearchMatcher.articlePlainText(text),
                fragments,
                ignoreAccents = true,
            )
        }

    /**
     * Makes one bound placeholder per fragment, joined with AND. For example, two fragments on
     * topic give "LOWER(topic) LIKE ? ESCAPE '\' AND LOWER(topic) LIKE ? ESCAPE '\'". The fragment
     * text itself arrives only through the bound arguments.
     */
    private fun dictionaryLikeClauses(
        fragments: List<String>,
        fieldName: String,
    ): String = fragments.joinToString(" AND ") { fragment ->
        "LOWER($fieldName) LIKE ? ESCAPE '\\'"
    }

    /**
     * Escapes LIKE wildcards and the escape character itself with a backslash, to match the ESCAPE
     * '\' clause. For example, 50%_o'k becomes 50\%\_o''k.
     */
    private fun String.escapeLikeLiteral(): String =
        buildString(length) {
            this@escapeLikeLiteral.forEach { ch ->
                when (ch) {
                    '%', '_', '\\' -> {
                        append('\\')
                        append(ch)
                    }
                    // The result is embedded in a quoted SQL string literal.
                    '\'' -> append("''")
                    else -> append(ch)
                }
            }
        }

    /**
     * An empty prefix matches every topic. Without accent folding the comparison only ignores
     * case.
     */
    internal fun topicStartsWith(
        topic: String,
        prefix: String,
        ignoreAccents: Boolean,
    ): Boolean {
        if (prefix.isEmpty()) return true
        val haystack = if (ignoreAccents) foldForSearch(topic) else topic.lowercase()
        val needle = if (ignoreAccents) foldForSearch(prefix) else prefix.lowercase()
        return haystack.startsWith(needle)
    }

    /**
     * Lowercases and passes the text through decomposeToNfd. It then removes all combining marks
     * (\p{M}) and the two spacing characters U+00B4 and U+1FBF, which are not combining marks and
     * would otherwise survive. For example, "é" becomes "e" plus a combining acute, then "e".
     */
    private fun foldForSearch(text: String): String =
        text.lowercase()
            .decomposeToNfd()
            .replace("\\p{M}".toRegex(), "")
            .replace("[\u00b4\u1fbf]".toRegex(), "")

    /**
     * Expects topic at column 0 and definition at column 1, as both search queries select them.
     */
    private fun toSearchEntry(
        row: ua.fenvovan.mp.data.sqlite.SqliteRow,
        includeDefinition: Boolean,
    ): DictionaryEntrySearchHit = DictionaryEntrySearchHit(
        topic = row.stringAt(0),
        definition = if (includeDefinition) row.stringAt(1) else "",
    )

    override suspend fun loadCognateStrongNumbers(
        abbreviation: String,
        strongNumber: String,
    ): List<String> = loadRelatedStrongNumbers(abbreviation, strongNumber, TABLE_COGNATE_STRONG_NUMBERS)

    override suspend fun loadSynonymousStrongNumbers(
        abbreviation: String,
        strongNumber: String,
    ): List<String> = loadRelatedStrongNumbers(abbreviation, strongNumber, TABLE_SYNONYMOUS_STRONG_NUMBERS)

    override suspend fun loadMorphologyModuleData(abbreviation: String): MorphologyModuleData {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return MorphologyModuleData.EMPTY
        return withDatabase(ModuleStorageSchema.dictionaryDatabasePath(trimmed)) { db ->
            loadMorphologyModuleData(db)
        } ?: MorphologyModuleData.EMPTY
    }

    /**
     * The self-join on group_id returns every number that shares a group with the given one, and
     * that includes the number itself when it is present. DISTINCT removes repeats from numbers
     * that belong to several groups. Input and output are both trimmed and uppercased, so "g25 "
     * looks up G25.
     */
    private suspend fun loadRelatedStrongNumbers(
        abbreviation: String,
        strongNumber: String,
        tableName: String,
    ): List<String> {
        val trimmed = abbreviation.trim()
        val normalizedStrong = strongNumber.trim().uppercase()
        if (trimmed.isEmpty() || normalizedStrong.isEmpty()) return emptyList()
        val path = ModuleStorageSchema.dictionaryDatabasePath(trimmed)
        return withDatabase(path) { db ->
            if (!tableExists(db, tableName)) return@withDatabase emptyList()
            val rows = db.query(
                """
                SELECT DISTINCT n1.strong_number
                FROM $tableName AS n1
                INNER JOIN $tableName AS n2
                    ON n1.group_id = n2.group_id
                WHERE n2.strong_number = ?
                ORDER BY 1
            """.trimIndent(),
                listOf(normalizedStrong),
            )
            rows.map { it.stringAt(0).trim().uppercase() }.filter { it.isNotEmpty() }
        } ?: emptyList()
    }

    /**
     * A module without an info table still gets an info object that carries only its abbreviation.
     */
    private suspend fun readInfo(
        db: SqliteDatabase,
        abbreviation: String,
    ): DictionaryModuleInfo {
        if (!tableExists(db, TABLE_INFO)) {
            return DictionaryModuleInfo(CommonModuleInfo(abbreviation = abbreviation))
        }
        // Blank names are skipped; if a name appears twice, the later row replaces the earlier
        // value while keeping the first position.
        val info = linkedMapOf<String, String>()
        db.query("SELECT name, value FROM $TABLE_INFO").forEach { row ->
            val key = row.stringAt(0)
            if (key.isNotBlank()) {
                info[key] = row.stringAt(1)
            }
        }
        // A failure while writing the metadata cache is swallowed, so reading the module info
        // still succeeds.
        runCatching {
            modulesMetadataCache?.putInfoValues(ModuleKind.DICTIONARY, abbreviation, info)
        }
        return DictionaryModuleInfo.fromInfoValues(abbreviation, info)
    }

    /**
     * The gate hold covers the whole time the database is open, tagged "module_read". A failed
     * open returns null, which callers turn into their defaults, and the handle is closed even
     * when the block throws.
     */
    private suspend fun <T> withDatabase(path: String, block: suspend (SqliteDatabase) -> T): T? =
        syncApplyGate.withSyncApplyHold(path, "module_read") {
            val db = databaseProvider.openReadOnlyDatabase(path) ?: return@withSyncApplyHold null
            try {
                block(db)
            } finally {
                db.close()
            }
        }

    /**
     * Table names are compared case-insensitively through sqlite_master, so a table written as
     * "Dictionary" also counts.
     */
    private suspend fun tableExists(db: SqliteDatabase, tableName: String): Boolean =
        db.query(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
            listOf(tableName),
        ).isNotEmpty()

    /**
     * The count arrives as text and is parsed; an empty result or unparsable value gives 0.
     */
    private suspend fun countRows(db: SqliteDatabase, tableName: String): Long =
        db.query("SELECT COUNT(*) FROM $tableName").firstOrNull()?.stringAt(0)?.toLongOrNull() ?: 0L

    private suspend fun tableColumns(db: SqliteDatabase, tableName: String): Set<String> =
        db.query("PRAGMA table_info($tableName)")
            .map { it.stringAt(1).lowercase() }
            .filter { it.isNotBlank() }
            .toSet()

    /**
     * topic and definition are always at positions 0 and 1. The optional columns that follow must
     * keep the order in which dictionaryEntryFromRow reads them.
     */
    private fun dictionarySelectColumns(columns: Set<String>): List<String> = buildList {
        add("topic")
        add("definition")
        if (columns.contains(COLUMN_SHORT_DEFINITION)) add(COLUMN_SHORT_DEFINITION)
        if (columns.contains(COLUMN_LEXEME)) add(COLUMN_LEXEME)
        if (columns.contains(COLUMN_TRANSLITERATION)) add(COLUMN_TRANSLITERATION)
        if (columns.contains(COLUMN_PRONUNCIATION)) add(COLUMN_PRONUNCIATION)
    }

    private fun dictionaryEntryFromRow(
        row: ua.fenvovan.mp.data.sqlite.SqliteRow,
        columns: Set<String>,
        requestedTopic: String,
    ): DictionaryEntry? {
        // A row with no definition does not count as an entry.
        val definition = row.stringAt(1)
        if (definition.isEmpty()) return null
        // Optional columns follow topic and definition in dictionarySelectColumns order.
        var index = 2
        // Each present optional column takes the next position; an absent one gives an empty
        // string and uses no position.
        fun nextIfPresent(column: String): String {
            if (!columns.contains(column)) return ""
            return row.stringAt(index++)
        }
        val topic = row.stringAt(0).ifEmpty { requestedTopic }
        return DictionaryEntry(
            topic = topic,
            definition = definition,
            shortDefinition = nextIfPresent(COLUMN_SHORT_DEFINITION),
            lexeme = nextIfPresent(COLUMN_LEXEME),
            transliteration = nextIfPresent(COLUMN_TRANSLITERATION),
            pronunciation = nextIfPresent(COLUMN_PRONUNCIATION),
        )
    }

    private companion object {
        const val TABLE_INFO = "info"
        const val TABLE_DICTIONARY = "dictionary"
        const val TABLE_WORDS = "words"
        const val TABLE_CONTENT_FRAGMENTS = "content_fragments"
        const val TABLE_COGNATE_STRONG_NUMBERS = "cognate_strong_numbers"
        const val TABLE_SYNONYMOUS_STRONG_NUMBERS = "synonymous_strong_numbers"
        const val COLUMN_SHORT_DEFINITION = "short_definition"
        const val COLUMN_LEXEME = "lexeme"
        const val COLUMN_TRANSLITERATION = "transliteration"
        const val COLUMN_PRONUNCIATION = "pronunciation"
        const val COLUMN_FRAGMENT = "fragment"
        const val COLUMN_TEXT = "text"
        /**
         * Also limits the number of ids bound per query in loadContentFragments.
         */
        const val LOAD_ENTRIES_CHUNK_SIZE = 200
    }
}
