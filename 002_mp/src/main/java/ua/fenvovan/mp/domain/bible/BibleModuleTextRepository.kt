/*
 * Declares the contract for reading text out of a Bible module, either a whole book as a stream or
 * selected chapters or verses on demand. loadBibleBook returns a Flow of BibleBookLoadEvent, while
 * the other loaders suspend and return a List of BibleChapterContent. Every loader accepts the
 * same optional display inputs: shown features, word action settings, subheading and commentary
 * hyperlink loaders, a book abbreviation map and a Strong number context.
 */
package ua.fenvovan.mp.domain.bible

import kotlinx.coroutines.flow.Flow
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadEvent
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadRequest
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.loading.BibleChapterRetrievalPrioritizer
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.commentary.BibleChapterCommentaryHyperlinksLoader
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.subheading.BibleChapterExternalSubheadingsLoader

/**
 * Only loadBibleBook is abstract. The chapter and verse loaders fall back to an empty list, and
 * moduleContentFeatures falls back to null, so an implementation that overrides just the book
 * loader still compiles and returns nothing from the others.
 */
interface BibleModuleTextRepository {
    /**
     * Loads a Bible book, emitting load events as its content becomes available.
     */
    fun loadBibleBook(
        request: BibleBookLoadRequest,
        shownFeatures: BibleShownFeatures,
        wordLinkingSettings: BibleWordActionSettings = BibleWordActionSettings.DEFAULT,
        beforeBackgroundChapterLoad: suspend () -> Unit = {},
        retrievalPrioritizer: BibleChapterRetrievalPrioritizer? = null,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader? = null,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader? = null,
        bookAbbreviationByNumber: Map<Int, String> = emptyMap(),
        strongNumberDisplay: BibleStrongNumberDisplayContext? = null,
    ): Flow<BibleBookLoadEvent>

    /**
     * Loads the contents of the selected chapters of a book.
     */
    suspend fun loadChapterContents(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: Collection<Int>,
        shownFeatures: BibleShownFeatures = BibleShownFeatures.DEFAULT,
        wordLinkingSettings: BibleWordActionSettings = BibleWordActionSettings.DEFAULT,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader? = null,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader? = null,
        bookAbbreviationByNumber: Map<Int, String> = emptyMap(),
        strongNumberDisplay: BibleStrongNumberDisplayContext? = null,
    ): List<BibleChapterContent> = emptyList()

    /**
     * Loads the contents of just the requested verses of a book.
     */
    suspend fun loadNativeVerseContents(
        moduleAbbreviation: String,
        bookNumber: Int,
        keys: Collection<NativeVerseKey>,
        shownFeatures: BibleShownFeatures = BibleShownFeatures.DEFAULT,
        wordLinkingSettings: BibleWordActionSettings = BibleWordActionSettings.DEFAULT,
        externalSubheadingsLoader: BibleChapterExternalSubheadingsLoader? = null,
        commentaryHyperlinksLoader: BibleChapterCommentaryHyperlinksLoader? = null,
        bookAbbreviationByNumber: Map<Int, String> = emptyMap(),
        strongNumberDisplay: BibleStrongNumberDisplayContext? = null,
    ): List<BibleChapterContent> = emptyList()

    /**
     * The default body yields null, so callers must accept a null result for any module
     * abbreviation.
     */
    suspend fun moduleContentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures? = null
}
