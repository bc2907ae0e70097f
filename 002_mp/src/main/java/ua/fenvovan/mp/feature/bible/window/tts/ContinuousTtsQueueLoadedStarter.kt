package ua.fenvovan.mp.feature.bible.window.tts

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

internal class ContinuousTtsQueueLoadedStarter(
    private val controller: BibleWindowTtsController,
    private val start: BibleReference,
    private val bookAbbreviation: String,
    private val current: BibleWindowState,
    private val startVerse: Int,
    private val loaded: List<BibleChapterContent>,
) {
    /**
     * Book and chapter come from start. Only the module abbreviation is read from current.
     */
    suspend fun extend() {
        controller.ttsQueue.extendContinuousTtsQueueAfterStart(
            bookNumber = start.bookNumber,
            bookAbbreviation = bookAbbreviation,
            moduleAbbreviation = current.moduleAbbreviation,
            startChapter = start.chapterNumber,
            startVerse = startVerse,
            alreadyBuiltFromContents = loaded,
        )
    }
}
