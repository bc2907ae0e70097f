/*
 * Extends the controller's continuous TTS queue from start's book and chapter at startVerse. It
 * treats the chapter contents held in the current window state as already built.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.feature.bible.window.BibleWindowState

internal class ContinuousTtsQueueStarter(
    private val controller: BibleWindowTtsController,
    private val start: BibleReference,
    private val bookAbbreviation: String,
    private val current: BibleWindowState,
    private val startVerse: Int,
) {
    /**
     * The queue receives whatever current.chapterContents holds at the moment extend runs.
     */
    suspend fun extend() {
        controller.ttsQueue.extendContinuousTtsQueueAfterStart(
            bookNumber = start.bookNumber,
            bookAbbreviation = bookAbbreviation,
            moduleAbbreviation = current.moduleAbbreviation,
            startChapter = start.chapterNumber,
            startVerse = startVerse,
            alreadyBuiltFromContents = current.chapterContents,
        )
    }
}
