/*
 * Stands in for a Bible module repository when no module can be served. Every lookup answers
 * "nothing here" with an empty list, null, empty bounds maps or an empty chapter flow, so callers
 * follow their normal no-data paths instead of failing. The object holds no state, and its calls
 * can be made in any order.
 */
package ua.fenvovan.mp.domain.bible.module

import kotlinx.coroutines.flow.emptyFlow
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.loading.BibleChapterRetrievalPrioritizer
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.dictionary.MorphologyModuleData

internal object UnavailableBibleModuleRepository : BibleModuleRepository {
    override suspend fun listModuleAbbreviations(): List<String> = emptyList()

    override suspend fun loadInfo(moduleAbbreviation: String): BibleModuleInfo? = null

    override suspend fun loadContentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures? = null

    override suspend fun listBookDescriptors(moduleAbbreviation: String): List<BibleModuleBookDescriptor> = emptyList()

    override suspend fun loadBookDescriptor(moduleAbbreviation: String, bookNumber: Int): BibleModuleBookDescriptor? = null

    override suspend fun loadChapterNumbers(moduleAbbreviation: String, bookNumber: Int): List<Int> = emptyList()

    override suspend fun loadVerseNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int
    ): List<Int> = emptyList()

    override suspend fun loadVersesByNativeRange(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumberStart: Int,
        verseNumberEnd: Int
    ): List<BibleModuleVerse> = emptyList()

    /**
     * The return type is non-null, so the bounds come back as an object whose two maps are empty,
     * and every book and chapter lookup in them misses.
     */
    override suspend fun loadReferenceBounds(moduleAbbreviation: String): BibleModuleReferenceBounds =
        BibleModuleReferenceBounds(
            maxChapterNumberByBook = emptyMap(),
            maxVerseNumberByBookAndChapter = emptyMap()
        )

    /**
     * Neither beforeChapterLoad nor retrievalPrioritizer is used. The returned flow completes at
     * once without emitting, matching the empty chapter list.
     */
    override suspend fun loadChaptersAround(
        moduleAbbreviation: String,
        bookNumber: Int,
        currentChapterNumber: Int,
        beforeChapterLoad: suspend (Int) -> Unit,
        retrievalPrioritizer: BibleChapterRetrievalPrioritizer?
    ): BibleModuleChapterLoad =
        BibleModuleChapterLoad(
            chapterNumbers = emptyList(),
            chapters = emptyFlow()
        )
}
