/*
 * Reads commentary modules, each stored as its own SQLite database whose path is derived from the
 * trimmed abbreviation. Every query runs inside withDatabase, which either borrows a connection
 * from the read cache or opens a read-only database under the sync-apply hold and closes it
 * afterwards. Module info is memoized in infoCache and can be filled from the installed-modules
 * metadata cache, from the database's info table, or as a side effect of loading a book's
 * articles. Searches return batches with a row offset that callers pass back to page further.
 * Databases lacking a table or an optional column produce empty results or constant placeholder
 * columns instead of failing.
 */
package ua.fenvovan.mp.data.commentary

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.module.catalog.InstalledModulesMetadataCache
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.domain.commentary.CommentaryArticleNative
import ua.fenvovan.mp.domain.commentary.CommentaryArticleSearchBatch
import ua.fenvovan.mp.domain.commentary.CommentaryHtmlSearchMatcher
import ua.fenvovan.mp.domain.commentary.CommentaryModuleInfo
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.module.CommonModuleInfo
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import java.util.Locale

/**
 * When readCache is given it replaces both the sync gate and the provider for reads; fileSystem is
 * consulted only by exists.
 */
class CommentaryRepositorySqlite(
    private val databaseProvider: SqliteDatabaseProvider,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val fileSystem: FileSystem? = null,
    private val readCache: ModuleSqliteReadCache? = null,
    private val modulesMetadataCache: InstalledModulesMetadataCache? = null,
) : CommentaryRepository {
    /**
     * Keyed by the trimmed abbreviation; entries stay until invalidateInfoCache clears the whole
     * map.
     */
    private val infoCache = mutableMapOf<String, CommentaryModuleInfo>()

    /** Invalidates cached module info. */
    fun invalidateInfoCache() {
        infoCache.clear()
    }

    override suspend fun exists(abbreviation: String): Boolean {
        val normalized = abbreviation.trim()
        if (normalized.isEmpty()) return false
        val path = ModuleStorageSchema.commentaryDatabasePath(normalized)
        // With a file system the check is only file presence, so a corrupt file still counts as
        // existing.
        fileSystem?.let { return it.exists(path) }
        // close() returns Unit, so the expression is non-null exactly when a database was opened
        // (and then closed), turning a successful open into true.
        return databaseProvider.openReadOnlyDatabase(path)?.close() != null
    }

    override suspend fun readModuleInfo(abbreviation: String): CommentaryModuleInfo? {
        val normalized = abbreviation.trim()
        if (normalized.isEmpty()) return null
        infoCache[normalized]?.let { return it }
        // An installed-metadata entry with an empty info map is ignored and the database is read
        // instead.
        modulesMetadataCache
            ?.find(normalized, ModuleKind.COMMENTARY)
            ?.info
            ?.takeIf { it.isNotEmpty() }
            ?.let { values ->
                val info = CommentaryModuleInfo(
                    common = CommonModuleInfo.fromInfoValues(normalized, values),
                    footnotes = values["is_footnotes"].toInfoBoolean(),
                )
                infoCache[normalized] = info
                return info
            }
        val path = ModuleStorageSchema.commentaryDatabasePath(normalized)
        // If the database cannot be opened, withDatabase yields null, so null is returned and
        // nothing is cached.
        return withDatabase(path) { database ->
            readInfo(database, normalized).also { infoCache[normalized] = it }
        }
    }

    override suspend fun loadArticlesForBook(
        abbreviation: String,
        nativeBookNumber: Int,
        includeText: Boolean,
    ): List<CommentaryArticleNative> {
        val normalized = abbreviation.trim()
        // Book numbers of zero or below return an empty list without opening the database.
        if (normalized.isEmpty() || nativeBookNumber <= 0) return emptyList()
        val path = ModuleStorageSchema.commentaryDatabasePath(normalized)
        return withDatabase(path) { database ->
            if (infoCache[normalized] == null) {
                infoCache[normalized] = readInfo(database, normalized)
            }
            if (!database.hasTable("commentaries")) return@withDatabase emptyList()
            loadArticleRows(
                database = database,
                nativeBookNumber = nativeBookNumber,
                includeText = includeText,
            )
        } ?: emptyList()
    }

    override suspend fun loadContentFragments(
        abbreviation: String,
        fragmentIds: Set<String>,
    ): Map<String, String> {
        val normalized = abbreviation.trim()
        // Ids missing from the table are simply absent from the returned map.
        if (normalized.isEmpty() || fragmentIds.isEmpty()) return emptyMap()
        val path = ModuleStorageSchema.commentaryDatabasePath(normalized)
        return withDatabase(path) { database ->
            if (!database.hasTable("content_fragments")) return@withDatabase emptyMap()
            buildMap {
                // The IN list is split so one statement never binds more than
                // LOAD_FRAGMENTS_CHUNK_SIZE ids; for example 450 ids run as three queries of 200,
                // 200 and 50.
                fragmentIds.chunked(LOAD_FRAGMENTS_CHUNK_SIZE).forEach { chunk ->
                    val placeholders = chunk.joinToString(", ") { "?" }
                    database.query(
                        sql = "SELECT id, text FROM content_fragments WHERE id IN ($placeholders)",
                        bindArgs = chunk,
                    ).forEach { row ->
                        put(row.stringAt(0), row.stringAt(1))
                    }
                }
            }
        } ?: emptyMap()
    }

    override suspend fun searchArticles(
        abbreviation: String,
        fragments: List<String>,
        ignoreAccents: Boolean,
        rowOffset: Int,
        maxHits: Int,
    ): CommentaryArticleSearchBatch {
        val normalized = abbreviation.trim()
        // Negative offsets and limits are clamped, so maxHits = -5 becomes 0 and yields an
        // exhausted empty batch at the given offset.
        val safeOffset = rowOffset.coerceAtLeast(0)
        val safeMaxHits = maxHits.coerceAtLeast(0)
        if (normalized.isEmpty() || fragments.isEmpty() || safeMaxHits == 0) {
            return CommentaryArticleSearchBatch(
                hits = emptyList(),
                nextRowOffset = safeOffset,
                exhausted = true,
            )
        }
        val path = ModuleStorageSchema.commentaryDatabasePath(normalized)
        return withDatabase(path) { database ->
            if (!database.hasTable("commentaries")) {
                return@withDatabase CommentaryArticleSearchBatch(
                    hits = emptyList(),
                    nextRowOffset = safeOffset,
                    exhausted = true,
                )
            }
            // The LIKE path pages over matching rows, while the accent-insensitive path scans
            // every row in Kotlin, so the meaning of the offset differs between them.
            if (!ignoreAccents) {
                queryArticlesWithLike(database, fragments, safeOffset, safeMaxHits)
            } else {
                scanArticlesIgnoringAccents(database, fragments, safeOffset, safeMaxHits)
            }
        } ?: CommentaryArticleSearchBatch(
            hits = emptyList(),
            nextRowOffset = safeOffset,
            exhausted = true,
        )
    }

    /**
     * Each fragment adds its own LIKE clause joined with AND, so an article must contain all
     * fragments in its lowercased text, with backslash as the escape character.
     */
    private suspend fun queryArticlesWithLike(
        database: SqliteDatabase,
        fragments: List<String>,
        rowOffset: Int,
        maxHits: Int,
    ): CommentaryArticleSearchBatch {
        val selectSql = commentarySearchSelectSql(database)
        val whereClauses = fragments.joinToString(" AND ") {
            "LOWER(text) LIKE ? ESCAPE '\\'"
        }
        val sql = """
                $selectSql
                WHERE $whereClauses
                ORDER BY book_number, chapter_number_from, verse_number_from, chapter_number_to, verse_number_to
                LIMIT ? OFFSET ?
            """.trimIndent()
        // Bind order must follow the placeholders: one needle per fragment, then LIMIT, then
        // OFFSET.
        val args = fragments.map { CommentaryHtmlSearchMatcher.likeNeedle(it) } +
            listOf(maxHits.toString(), rowOffset.toString())
        val hits = database.query(sql, args).map { it.toSearchArticle() }
        // Here the offset counts matching rows; a full batch (for example 20 hits for maxHits 20)
        // is never marked exhausted, so the next call may return zero hits and only then report
        // exhaustion.
        return CommentaryArticleSearchBatch(
            hits = hits,
            nextRowOffset = rowOffset + hits.size,
            exhausted = hits.size < maxHits,
        )
    }

    /**
     * The offset counts scanned rows, not hits: from offset 0 with maxHits 2 and matches at rows 3
     * and 7, the scan stops after 7 rows, returning nextRowOffset 7 and exhausted false.
     */
    private suspend fun scanArticlesIgnoringAccents(
        database: SqliteDatabase,
        fragments: List<String>,
        rowOffset: Int,
        maxHits: Int,
    ): CommentaryArticleSearchBatch {
        val selectSql = commentarySearchSelectSql(database)
        val hits = ArrayList<CommentaryArticleNative>()
        var scanned = 0
        var exhausted = true
        // SQLite accepts OFFSET only together with LIMIT, so the largest Int is used as the limit.
        val sql = """
                $selectSql
                ORDER BY book_number, chapter_number_from, verse_number_from, chapter_number_to, verse_number_to
                LIMIT 2147483647 OFFSET ?
            """.trimIndent()
        database.forEachRow(
            sql = sql,
            bindArgs = listOf(rowOffset.toString()),
        ) { row ->
            scanned++
            val article = row.toSearchArticle()
            val plainText = CommentaryHtmlSearchMatcher.articlePlainText(article.text)
            if (CommentaryHtmlSearchMatcher.matches(plainText, fragments, ignoreAccents = true)) {
                hits += article
                if (hits.size >= maxHits) {
                    exhausted = false
                    // Returning false stops forEachRow once the batch is full; returning true
                    // continues to the next row.
                    return@forEachRow false
                }
            }
            true
        }
        // Exhausted stays true only when the rows ran out before the batch filled.
        return CommentaryArticleSearchBatch(
            hits = hits,
            nextRowOffset = rowOffset + scanned,
            exhausted = exhausted && hits.size < maxHits,
        )
    }

    /**
     * The column order must match the indexes read by toSearchArticle; missing optional columns
     * are replaced by NULL or 0 so positions 6 and 7 stay stable.
     */
    private suspend fun commentarySearchSelectSql(database: SqliteDatabase): String {
        val columns = database.tableColumns("commentaries")
        val markerExpr = if ("marker" in columns) "marker" else "NULL"
        val precedingExpr = if ("is_preceding" in columns) "is_preceding" else "0"
        return """
            SELECT
                book_number,
                chapter_number_from,
                verse_number_from,
                chapter_number_to,
                verse_number_to,
                text,
                $precedingExpr,
                $markerExpr
            FROM commentaries
        """.trimIndent()
    }

    /**
     * Blank markers become null, so callers see either a real marker or none.
     */
    private fun SqliteRow.toSearchArticle(): CommentaryArticleNative =
        CommentaryArticleNative(
            bookNumber = intAt(0),
            chapterNumberFrom = intAt(1),
            verseNumberFrom = intAt(2),
            chapterNumberTo = intAt(3),
            verseNumberTo = intAt(4),
            text = stringAt(5),
            preceding = intAt(6) != 0,
            footnoteMarker = stringAt(7).takeIf { it.isNotBlank() },
        )

    /**
     * Unlike the search select, book_number is not selected because the caller already knows it,
     * so every index here is one lower than in toSearchArticle.
     */
    private suspend fun loadArticleRows(
        database: SqliteDatabase,
        nativeBookNumber: Int,
        includeText: Boolean,
    ): List<CommentaryArticleNative> {
        val columns = database.tableColumns("commentaries")
        val hasMarker = "marker" in columns
        val hasPreceding = "is_preceding" in columns
        val markerExpr = if (hasMarker) "marker" else "NULL"
        val precedingExpr = if (hasPreceding) "is_preceding" else "0"
        // When text is not wanted, an empty literal is selected so the article bodies are not
        // read.
        val textExpr = if (includeText) "text" else "''"
        return database.query(
            sql = """
                SELECT
                    chapter_number_from,
                    verse_number_from,
                    chapter_number_to,
                    verse_number_to,
                    $textExpr,
                    $precedingExpr,
                    $markerExpr
                FROM commentaries
                WHERE book_number = ?
                ORDER BY chapter_number_from, verse_number_from, chapter_number_to, verse_number_to
            """.trimIndent(),
            bindArgs = listOf(nativeBookNumber.toString()),
        ).map { row ->
            CommentaryArticleNative(
                bookNumber = nativeBookNumber,
                chapterNumberFrom = row.intAt(0),
                verseNumberFrom = row.intAt(1),
                chapterNumberTo = row.intAt(2),
                verseNumberTo = row.intAt(3),
                text = if (includeText) row.stringAt(4) else "",
                preceding = row.intAt(5) != 0,
                footnoteMarker = row.stringAt(6).takeIf { it.isNotBlank() },
            )
        }
    }

    private suspend fun readInfo(
        database: SqliteDatabase,
        abbreviation: String,
    ): CommentaryModuleInfo {
        // Without an info table, only the abbreviation is filled in and the metadata cache is left
        // untouched.
        if (!database.hasTable("info")) {
            return CommentaryModuleInfo(common = CommonModuleInfo(abbreviation = abbreviation))
        }
        val values = mutableMapOf<String, String>()
        database.query("SELECT name, value FROM info").forEach { row ->
            val name = row.stringAt(0)
            // Rows with blank names are skipped; for repeated names the value read last wins.
            if (name.isNotBlank()) {
                values[name] = row.stringAt(1)
            }
        }
        return CommentaryModuleInfo(
            common = CommonModuleInfo.fromInfoValues(abbreviation, values),
            footnotes = values["is_footnotes"].toInfoBoolean(),
        ).also {
            // Best-effort: failures to update the metadata cache are ignored.
            runCatching {
                modulesMetadataCache?.putInfoValues(ModuleKind.COMMENTARY, abbreviation, values)
            }
        }
    }

    /**
     * Without a read cache, the database is opened under the sync-apply hold tagged "module_read"
     * for this path, and it is closed in finally even when the block throws.
     */
    private suspend fun <T> withDatabase(
        path: String,
        block: suspend (SqliteDatabase) -> T,
    ): T? {
        val cache = readCache
        if (cache != null) return cache.use(path, block)
        return syncApplyGate.withSyncApplyHold(path, "module_read") {
            val database = databaseProvider.openReadOnlyDatabase(path) ?: return@withSyncApplyHold null
            try {
                block(database)
            } finally {
                database.close()
            }
        }
    }

    private companion object {
        /**
         * Upper bound on the ids bound into a single IN list by loadContentFragments.
         */
        const val LOAD_FRAGMENTS_CHUNK_SIZE = 200

        /**
         * "TRUE", "true" and "1" give true; null, "0" and any other text give false.
         */
        fun String?.toInfoBoolean(): Boolean =
            this.equals("true", ignoreCase = true) || this == "1"
    }
}

/**
 * The table name is compared case-insensitively against sqlite_master, so "Commentaries" also
 * counts.
 */
private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean {
    return query(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        listOf(tableName),
    ).isNotEmpty()
}

// Column 1 of PRAGMA table_info is the column name; the table name is quoted as an identifier.
private suspend fun SqliteDatabase.tableColumns(tableName: String): Set<String> {
    // Names are lowercased with the root locale so checks like "marker" in columns ignore case; a
    // missing table yields no rows and hence an empty set, which makes every optional column fall
    // back to its placeholder.
    return query("PRAGMA table_info(\"${tableName.replace("\"", "\"\"")}\")")
        .map { row -> row.stringAt(1).lowercase(Locale.ROOT) }
        .filter { it.isNotBlank() }
        .toSet()
}
