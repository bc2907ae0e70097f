/*
 * Builds the cross-reference session for one verse, reusing cached module info and per-chapter
 * rows. Info comes from the caller's cache or from the database and is stored in infoCache. The
 * verse is then mapped to the module's native numbering, and its chapter rows are taken from
 * chapterCache or loaded and cached. Those rows are filtered down to the verse. Loading a chapter
 * leaves only that book's chapters cached for the module.
 */
package ua.fenvovan.mp.data.crossreference

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.crossreference.CrossReferencesModuleInfo
import ua.fenvovan.mp.domain.crossreference.CrossReferencesVerseSession
import ua.fenvovan.mp.domain.crossreference.filterCrossReferencesForVerse

internal suspend fun CrossReferencesRepositorySqlite.loadCrossReferencesForVerseSession(
    database: SqliteDatabase,
    cachedInfo: CrossReferencesModuleInfo?,
    trimmed: String,
    resolved: CrossReferencesRepositorySqlite.ResolvedPath,
    infoKey: CrossReferencesRepositorySqlite.InfoCacheKey,
    nativeSourceFor: (CrossReferencesModuleInfo) -> BibleReferenceNative,
    forAllVersesInSourceRange: Boolean,
): CrossReferencesVerseSession? {
    // If nothing is cached and readInfo finds no info, the function returns null and no session is
    // built.
    val info = cachedInfo ?: readInfo(database, trimmed, resolved.userDefined) ?: return null
    infoCache.put(infoKey, info)
    val nativeSource = nativeSourceFor(info)
    val chapterKey = CrossReferencesRepositorySqlite.ChapterCacheKey(
        trimmed,
        resolved.userDefined,
        nativeSource.bookNumber,
        nativeSource.chapterNumber,
    )
    val chapterReferences = chapterCache[chapterKey] ?: run {
        // A module without a cross_references table gives an empty list, which is still cached, so
        // later calls for that chapter skip the table check.
        val rows = if (database.hasTable("cross_references")) {
            loadChapterRows(
                database = database,
                info = info,
                bookNumber = nativeSource.bookNumber,
                chapterNumber = nativeSource.chapterNumber,
            )
        } else {
            emptyList()
        }
        chapterCache.put(chapterKey, rows)
        // Drop cached chapters of other books of the same module.
        chapterCache.keys
            .filter {
                it.abbreviation == trimmed &&
                    it.userDefined == resolved.userDefined &&
                    it.nativeBookNumber != nativeSource.bookNumber
            }
            .forEach { chapterCache.remove(it) }
        rows
    }

    return CrossReferencesVerseSession(
        info = info,
        references = filterCrossReferencesForVerse(
            chapterCrossReferences = chapterReferences,
            nativeSource = nativeSource,
            forAllVersesInSourceRange = forAllVersesInSourceRange,
        ),
    )
}
