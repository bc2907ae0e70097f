/*
 * Serves cross references from SQLite files, either an installed module or a user's own set, and
 * edits the user sets. A read trims the abbreviation and picks a path. It then reads the info
 * table and a whole chapter of rows, stores both in two maps keyed by the abbreviation and whether
 * the set is user-defined, and narrows a chapter down to a verse with
 * filterCrossReferencesForVerse. Reads go through ModuleSqliteReadCache when one is given;
 * otherwise a database is opened and closed under a "module_read" hold. Writes first evict the
 * cached read handle, then work under a "sqlite_write" hold and clear both maps afterwards. The
 * maps are plain mutable maps with no locking of their own.
 */
package ua.fenvovan.mp.data.crossreference

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.module.catalog.InstalledModulesMetadataCache
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceRangeNative
import ua.fenvovan.mp.domain.crossreference.CrossReference
import ua.fenvovan.mp.domain.crossreference.CrossReferencesModuleInfo
import ua.fenvovan.mp.domain.crossreference.CrossReferencesRepository
import ua.fenvovan.mp.domain.crossreference.CrossReferencesVerseSession
import ua.fenvovan.mp.domain.crossreference.filterCrossReferencesForVerse
import ua.fenvovan.mp.domain.module.CommonModuleInfo
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/**
 * Cross references from installed modules and from the user's sets, read from the
 * cross_references table. Info and whole chapters are cached until [invalidateQueryCaches].
 */
class CrossReferencesRepositorySqlite(
    private val databaseProvider: SqliteDatabaseProvider,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val fileSystem: FileSystem? = null,
    private val cache: ModuleSqliteReadCache? = null,
    private val metadataCache: InstalledModulesMetadataCache? = null,
) : CrossReferencesRepository {

    /**
     * userDefined is part of both cache keys, so an installed module and a user set that share an
     * abbreviation are cached apart.
     */
    internal data class ResolvedPath(val path: String, val userDefined: Boolean)

    internal data class InfoCacheKey(val abbreviation: String, val userDefined: Boolean)

    /**
     * One entry holds all rows for one native book and chapter of one set.
     */
    internal data class ChapterCacheKey(
        val abbreviation: String,
        val userDefined: Boolean,
        val nativeBookNumber: Int,
        val nativeChapterNumber: Int,
    )

    /**
     * Entries are added only after a successful read and are removed only by
     * invalidateQueryCaches. A null info is never stored, so a missing one is read again on each
     * call.
     */
    internal val infoCache = mutableMapOf<InfoCacheKey, CrossReferencesModuleInfo>()
    internal val chapterCache = mutableMapOf<ChapterCacheKey, List<CrossReference>>()

    /**
     * Called after every rename, delete and write in this class. An external change to the files
     * needs an explicit call.
     */
    fun invalidateQueryCaches() {
        infoCache.clear()
        chapterCache.clear()
    }

    /**
     * A cache hit returns without opening any database.
     */
    override suspend fun readModuleInfo(abbreviation: String, loadDescription: Boolean): CrossReferencesModuleInfo? {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return null
        val resolved = resolvePath(trimmed) ?: return null
        val key = InfoCacheKey(trimmed, resolved.userDefined)
        infoCache[key]?.let { return it }
        // withDatabase gives null when the file cannot be opened, and ?.also then stores nothing.
        return withDatabase(resolved.path) { database ->
            readInfo(database, trimmed, resolved.userDefined)
        }?.also { infoCache[key] = it }
    }

    /**
     * resolvePath prefers the installed module, so a chapter load reads the user set only when no
     * module file exists.
     */
    override suspend fun loadCrossReferencesForChapter(
        abbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumber: Int,
    ): List<CrossReference> {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return emptyList()
        val resolved = resolvePath(trimmed) ?: return emptyList()
        return loadChapter(trimmed, resolved, nativeBookNumber, nativeChapterNumber)
    }

    /**
     * No path resolution happens here. The path comes straight from the caller's userDefined flag.
     */
    override suspend fun loadCrossReferencesForVerse(
        abbreviation: String,
        nativeSource: BibleReferenceNative,
        forAllVersesInSourceRange: Boolean,
        userDefined: Boolean,
    ): List<CrossReference> {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return emptyList()
        // For example, with userDefined = true, the abbreviation " X " is trimmed to "X" and
        // mapped to the user-set database path for "X".
        val resolved = ResolvedPath(ModuleStorageSchema.crossReferencesDatabasePath(trimmed, userDefined), userDefined)
        // The whole chapter is loaded, or taken from the cache, and then narrowed down. Several
        // verses of one chapter therefore share a single query.
        val chapterReferences = loadChapter(trimmed, resolved, nativeSource.bookNumber, nativeSource.chapterNumber)
        // The rows arrive sorted by loadChapterRows, which the filter's binary search needs.
        return filterCrossReferencesForVerse(chapterReferences, nativeSource, forAllVersesInSourceRange)
    }

    /**
     * keepOpen becomes useCache, so a true value routes through the read cache, and a false one
     * opens the database and closes it after the call. Any cached info is passed in so the session
     * can skip reading it again.
     */
    override suspend fun loadCrossReferencesForVerseSession(
        abbreviation: String,
        keepOpen: Boolean,
        nativeSourceFor: (CrossReferencesModuleInfo) -> BibleReferenceNative,
    ): CrossReferencesVerseSession? {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return null
        val resolved = resolvePath(trimmed) ?: return null
        val infoKey = InfoCacheKey(trimmed, resolved.userDefined)
        return withDatabase(resolved.path, useCache = keepOpen) { database ->
            loadCrossReferencesForVerseSession(
                database = database,
                cachedInfo = infoCache[infoKey],
                trimmed = trimmed,
                resolved = resolved,
                infoKey = infoKey,
                nativeSourceFor = nativeSourceFor,
                forAllVersesInSourceRange = false,
            )
        }
    }

    /**
     * readModuleInfo resolves the path first. Its userDefined flag then points the verse lookup at
     * the same file that resolvePath chose.
     */
    override suspend fun listForVerse(abbreviation: String, current: BibleReference): List<CrossReference> {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return emptyList()
        val info = readModuleInfo(trimmed) ?: return emptyList()
        // A reference without a verse is read as verse 1. For example, chapter 3 with a null verse
        // becomes 3:1. The versification comes from the module's info.
        val nativeSource = BibleReferenceNative(
            bookNumber = current.bookNumber,
            chapterNumber = current.chapterNumber,
            verseNumber = current.verseNumber ?: 1,
            versificationId = info.versificationId,
            moduleAbbreviation = trimmed,
        )
        // forAllVersesInSourceRange = true is passed here, whereas the session call passes false.
        return loadCrossReferencesForVerse(trimmed, nativeSource, forAllVersesInSourceRange = true, userDefined = info.userDefined)
    }

    /**
     * The file name built for an empty abbreviation serves as the common suffix. Each name is
     * taken as an abbreviation followed by that suffix.
     */
    override suspend fun listUserDefinedAbbreviations(): List<String> {
        val suffix = ModuleStorageSchema.crossReferencesDatabaseFileName("")
        // The fileSystem listing is used when present. Otherwise the database provider lists the
        // user directory.
        val paths = fileSystem?.listFiles(ModuleStorageSchema.CROSS_REFERENCES_USER_DIRECTORY)?.map { it.path }
            ?: databaseProvider.listDatabaseFilePaths(ModuleStorageSchema.CROSS_REFERENCES_USER_DIRECTORY)
        // Only the last path segment is kept. The suffix match ignores case, and the length check
        // drops a name that is only the suffix. Duplicates are removed case-sensitively before the
        // comparator sorts the result.
        return paths
            .map { it.substringAfterLast('/') }
            .filter { it.endsWith(suffix, ignoreCase = true) && it.length > suffix.length }
            .map { it.dropLast(suffix.length) }
            .distinct()
            .sortedWith(ListUserDefinedAbbreviationsComparator<String>())
    }

    /**
     * Always counts the user-set file. An empty abbreviation, or a file that cannot be opened,
     * gives 0.
     */
    override suspend fun getNumberOfEntries(abbreviation: String): Int {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return 0
        return withDatabase(ModuleStorageSchema.crossReferencesDatabasePath(trimmed, userDefined = true)) { database ->
            database.getNumberOfEntries()
        } ?: 0
    }

    /**
     * Returns false when the user set does not exist; otherwise the result of addCrossReferenceOk
     * is returned.
     */
    override suspend fun addCrossReference(
        abbreviation: String,
        from: BibleReferenceRangeNative,
        to: BibleReferenceRangeNative,
    ): Boolean = withUserDefinedWritable(abbreviation) { database ->
        database.addCrossReferenceOk(from, to)
    }

    /**
     * A row is deleted only when all eight columns match, and the values are bound as strings.
     * Once the set is open, this returns true even if no row matched.
     */
    override suspend fun deleteCrossReference(
        abbreviation: String,
        from: BibleReferenceRangeNative,
        to: BibleReferenceRangeNative,
    ): Boolean = withUserDefinedWritable(abbreviation) { database ->
        database.execute(
            """
                DELETE FROM cross_references
                WHERE book = ? AND chapter = ? AND verse = ? AND verse_end = ?
                    AND book_to = ? AND chapter_to = ? AND verse_to_start = ? AND verse_to_end = ?
            """.trimIndent(),
            listOf(
                from.start.bookNumber.toString(),
                from.start.chapterNumber.toString(),
                from.start.verseNumber.toString(),
                from.verseNumberEnd.toString(),
                to.start.bookNumber.toString(),
                to.start.chapterNumber.toString(),
                to.start.verseNumber.toString(),
                to.verseNumberEnd.toString(),
            ),
        )
        true
    }

    /**
     * Same as createUserDefined with no description.
     */
    override suspend fun addUserDefined(abbreviation: String, versificationId: String?): Boolean =
        createUserDefined(abbreviation, null, versificationId)

    /**
     * Refuses an existing set, so creating never overwrites one. The setup runs inside a single
     * transaction.
     */
    override suspend fun createUserDefined(abbreviation: String, description: String?, versificationId: String?): Boolean {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return false
        val path = ModuleStorageSchema.crossReferencesDatabasePath(trimmed, userDefined = true)
        if (userDefinedExists(path)) return false
        return withWritable(path) { database ->
            database.transaction { database.createUserDefinedOk(description, versificationId) }
        }
    }

    /**
     * The description is replaced inside a transaction. The result is false when the set does not
     * exist or cannot be opened.
     */
    override suspend fun setUserDefinedInfo(abbreviation: String, description: String): Boolean =
        withUserDefinedWritable(abbreviation) { database ->
            database.transaction { replaceUserDefinedDescription(database, description) }
        }

    /**
     * Renames a user set by moving its file. Identical trimmed names return true without touching
     * anything, and without a fileSystem nothing can be moved.
     */
    override suspend fun setUserDefinedOtherAbbreviationInDebug(oldAbbreviation: String, newAbbreviation: String): Boolean {
        val oldTrimmed = oldAbbreviation.trim()
        val newTrimmed = newAbbreviation.trim()
        if (oldTrimmed.isEmpty() || newTrimmed.isEmpty()) return false
        if (oldTrimmed == newTrimmed) return true
        val files = fileSystem ?: return false
        val oldPath = ModuleStorageSchema.crossReferencesDatabasePath(oldTrimmed, userDefined = true)
        val newPath = ModuleStorageSchema.crossReferencesDatabasePath(newTrimmed, userDefined = true)
        if (!files.exists(oldPath)) return false
        // A case-only rename keeps the same file on case-insensitive file systems, so only a
        // different name counts as taken.
        if (!oldTrimmed.equals(newTrimmed, ignoreCase = true) && files.exists(newPath)) return false
        // The cached read handle for the old file is released before the move.
        cache?.awaitEvictForWritableAccess(oldPath)
        // Both paths are held, the old one outside the new one, so no sync apply touches either
        // file during the move. A move that throws yields false.
        val moved = syncApplyGate.withSyncApplyHold(oldPath, "sqlite_write") {
            syncApplyGate.withSyncApplyHold(newPath, "sqlite_write") {
                runCatching { files.move(oldPath, newPath) }.isSuccess
            }
        }
        // Cleared even when the move failed.
        invalidateQueryCaches()
        return moved
    }

    /**
     * The description is written under the new name, and only after the rename succeeds. Equal
     * names skip the rename and set only the description.
     */
    override suspend fun updateUserDefined(oldAbbreviation: String, newAbbreviation: String, description: String): Boolean {
        if (!setUserDefinedOtherAbbreviationInDebug(oldAbbreviation, newAbbreviation)) return false
        return setUserDefinedInfo(newAbbreviation, description)
    }

    /**
     * Returns true once the set was found, whatever the delete calls then do. An exception from
     * the file-system delete is caught and dropped.
     */
    override suspend fun deleteUserDefined(abbreviation: String): Boolean {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return false
        val path = ModuleStorageSchema.crossReferencesDatabasePath(trimmed, userDefined = true)
        if (!userDefinedExists(path)) return false
        // The cached read handle is released before the files are deleted.
        cache?.awaitEvictForWritableAccess(path)
        syncApplyGate.withSyncApplyHold(path, "sqlite_write") {
            // The provider deletes first. The file-system delete then removes the path if it still
            // exists.
            databaseProvider.deleteDatabaseFiles(path)
            fileSystem?.let { files -> runCatching { if (files.exists(path)) files.delete(path) } }
        }
        invalidateQueryCaches()
        return true
    }

    /**
     * Always builds an info object, even from an empty map when the info table is missing.
     */
    internal suspend fun readInfo(
        database: SqliteDatabase,
        abbreviation: String,
        userDefined: Boolean,
    ): CrossReferencesModuleInfo? {
        val values = if (database.hasTable("info")) {
            buildMap {
                database.query("SELECT name, value FROM info").forEach { row ->
                    val name = row.stringAt(0)
                    // Blank names are skipped; for a repeated name the later row wins.
                    if (name.isNotBlank()) put(name, row.stringAt(1))
                }
            }
        } else {
            emptyMap()
        }
        // Only installed modules are written to the metadata cache; user sets are not.
        if (!userDefined) {
            // A failed metadata write is ignored; the info just read is still returned.
            runCatching { metadataCache?.putInfoValues(ModuleKind.CROSS_REFERENCES, abbreviation, values) }
        }
        // A missing requires_reverse_processing key passes null to toInfoBoolean.
        return CrossReferencesModuleInfo(
            common = CommonModuleInfo.fromInfoValues(abbreviation, values),
            requiresReverseProcessing = values["requires_reverse_processing"].toInfoBoolean(),
            userDefined = userDefined,
        )
    }

    /**
     * Rows whose source is in the chapter; with reverse processing, rows whose target is in the
     * chapter are added with source and target swapped.
     */
    internal suspend fun loadChapterRows(
        database: SqliteDatabase,
        info: CrossReferencesModuleInfo,
        bookNumber: Int,
        chapterNumber: Int,
    ): List<CrossReference> {
        // Both queries bind the same book and chapter.
        val args = listOf(bookNumber.toString(), chapterNumber.toString())
        // The column order matches the parameter order of CrossReference.of, so row.intAt(0..8)
        // maps directly.
        val forward = database.query(
            """
                SELECT book, chapter, verse, verse_end, book_to, chapter_to, verse_to_start, verse_to_end, votes
                FROM cross_references
                WHERE book = ? AND chapter = ?
            """.trimIndent(),
            args,
        ).map { row ->
            CrossReference.of(
                sourceModuleAbbreviation = info.abbreviation,
                bookNumberFrom = row.intAt(0),
                chapterNumberFrom = row.intAt(1),
                verseNumberFromStart = row.intAt(2),
                verseNumberFromEnd = row.intAt(3),
                bookNumberTo = row.intAt(4),
                chapterNumberTo = row.intAt(5),
                verseNumberToStart = row.intAt(6),
                verseNumberToEnd = row.intAt(7),
                votes = row.intAt(8),
                versificationId = info.versificationId,
                userDefined = info.userDefined,
            )
        }
        // filterCrossReferencesForVerse binary-searches the rows, so they leave here sorted as
        // compareSourceTo orders them.
        if (!info.requiresReverseProcessing) return forward.sorted()
        // The target columns are selected first, so a stored row A→B becomes B→A with the same
        // votes. For example, a row from 1:2:3 to 43:1:1 appears, when book 43 chapter 1 is
        // loaded, as 43:1:1 → 1:2:3.
        val reverse = database.query(
            """
                SELECT book_to, chapter_to, verse_to_start, verse_to_end, book, chapter, verse, verse_end, votes
                FROM cross_references
                WHERE book_to = ? AND chapter_to = ?
            """.trimIndent(),
            args,
        ).map { row ->
            CrossReference.of(
                sourceModuleAbbreviation = info.abbreviation,
                bookNumberFrom = row.intAt(0),
                chapterNumberFrom = row.intAt(1),
                verseNumberFromStart = row.intAt(2),
                verseNumberFromEnd = row.intAt(3),
                bookNumberTo = row.intAt(4),
                chapterNumberTo = row.intAt(5),
                verseNumberToStart = row.intAt(6),
                verseNumberToEnd = row.intAt(7),
                votes = row.intAt(8),
                versificationId = info.versificationId,
                userDefined = info.userDefined,
            )
        }
        // A row whose source and target both lie in this chapter appears twice, once in each
        // direction.
        return (forward + reverse).sorted()
    }

    private suspend fun loadChapter(
        abbreviation: String,
        resolved: ResolvedPath,
        bookNumber: Int,
        chapterNumber: Int,
    ): List<CrossReference> {
        // A non-positive book or chapter returns an empty list before any cache lookup or file
        // access, and that result is not cached.
        if (bookNumber <= 0 || chapterNumber <= 0) return emptyList()
        val chapterKey = ChapterCacheKey(abbreviation, resolved.userDefined, bookNumber, chapterNumber)
        chapterCache[chapterKey]?.let { return it }
        val infoKey = InfoCacheKey(abbreviation, resolved.userDefined)
        // The info is taken from its cache or read and stored. A null info returns an empty list
        // without caching the chapter.
        return withDatabase(resolved.path) { database ->
            val info = infoCache[infoKey]
                ?: readInfo(database, abbreviation, resolved.userDefined)?.also { infoCache[infoKey] = it }
                ?: return@withDatabase emptyList()
            // A database without the cross_references table yields an empty chapter, which is
            // still cached.
            val rows = if (database.hasTable("cross_references")) {
                loadChapterRows(database, info, bookNumber, chapterNumber)
            } else {
                emptyList()
            }
            // Empty chapters are cached too, so repeat lookups don't reopen the file. When the
            // file can't be opened, the outer ?: gives an empty list and nothing is cached.
            chapterCache[chapterKey] = rows
            rows
        } ?: emptyList()
    }

    /** The installed module's database when present, otherwise the user's set. */
    private suspend fun resolvePath(abbreviation: String): ResolvedPath? {
        // Both paths come from ModuleStorageSchema.
        val modulePath = ModuleStorageSchema.crossReferencesDatabasePath(abbreviation, userDefined = false)
        val userPath = ModuleStorageSchema.crossReferencesDatabasePath(abbreviation, userDefined = true)
        // Without a fileSystem nothing is checked, and the installed-module path is always
        // assumed.
        val files = fileSystem ?: return ResolvedPath(modulePath, userDefined = false)
        return when {
            // The installed module wins when both files exist. The result is null when neither
            // exists.
            files.exists(modulePath) -> ResolvedPath(modulePath, userDefined = false)
            files.exists(userPath) -> ResolvedPath(userPath, userDefined = true)
            else -> null
        }
    }

    /**
     * Without a fileSystem, the set counts as existing if its database can be opened. That check
     * bypasses the read cache.
     */
    private suspend fun userDefinedExists(path: String): Boolean {
        fileSystem?.let { return it.exists(path) }
        return withDatabase(path, useCache = false) { true } ?: false
    }

    /**
     * A cached read runs through readCache.use. Otherwise the database is opened read-only under a
     * "module_read" hold and closed in finally, even if the block throws. A file that cannot be
     * opened gives null.
     */
    private suspend fun <T> withDatabase(
        path: String,
        useCache: Boolean = true,
        block: suspend (SqliteDatabase) -> T,
    ): T? {
        val readCache = cache
        if (useCache && readCache != null) return readCache.use(path, block)
        return syncApplyGate.withSyncApplyHold(path, "module_read") {
            val database = databaseProvider.openReadOnlyDatabase(path) ?: return@withSyncApplyHold null
            try {
                block(database)
            } finally {
                database.close()
            }
        }
    }

    /**
     * Trims the abbreviation and gives false for a blank one or a set that does not exist. Only
     * then is the block run through withWritable.
     */
    private suspend fun withUserDefinedWritable(
        abbreviation: String,
        block: suspend (WritableSqliteDatabase) -> Boolean,
    ): Boolean {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return false
        val path = ModuleStorageSchema.crossReferencesDatabasePath(trimmed, userDefined = true)
        if (!userDefinedExists(path)) return false
        return withWritable(path, block)
    }

    /**
     * Releases the cached read handle, then opens the file for writing under a "sqlite_write"
     * hold. An open failure gives false. The database is closed in finally.
     */
    private suspend fun withWritable(
        path: String,
        block: suspend (WritableSqliteDatabase) -> Boolean,
    ): Boolean {
        // The cached read handle is released before the file is written.
        cache?.awaitEvictForWritableAccess(path)
        val written = syncApplyGate.withSyncApplyHold(path, "sqlite_write") {
            val database = databaseProvider.openWritableDatabase(path) ?: return@withSyncApplyHold false
            try {
                block(database)
            } finally {
                database.close()
            }
        }
        // Run after every write returns, including one that returned false, so no stale info or
        // chapter rows remain.
        invalidateQueryCaches()
        return written
    }
}
