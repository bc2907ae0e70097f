package ua.fenvovan.mp.data.bible.module

import kotlinx.coroutines.flow.FlowCollector

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.loading.BibleBookLoadEvent
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent

/**
 * One content per loaded chapter in ascending number order, e.g. keys 3, 1, 2 give chapters 1, 2,
 * 3. A chapter without footnotes gets an empty map; footnotes for chapters absent from
 * loadedBlocks are dropped.
 */
private fun chapterContents(
    loadedBlocks: Map<Int, List<BibleContentBlock>>,
    loadedFootnotes: Map<Int, Map<BibleWordKey, String>>,
    leftDoubleQuoteIsClosing: Boolean,
    leftGuillemetOnTheRight: Boolean,
    language: String,
): List<BibleChapterContent> = loadedBlocks
    .entries
    .sortedBy { it.key }
    .map { (number, blocks) ->
        BibleChapterContent(
            chapterNumber = number,
            blocks = blocks,
            footnotes = loadedFootnotes[number].orEmpty(),
            leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
            leftGuillemetOnTheRight = leftGuillemetOnTheRight,
            language = language,
        )
    }

internal suspend fun FlowCollector<BibleBookLoadEvent>.emitContent(
    loadedBlocks: Map<Int, List<BibleContentBlock>>,
    loadedFootnotes: Map<Int, Map<BibleWordKey, String>>,
    leftDoubleQuoteIsClosing: Boolean,
    leftGuillemetOnTheRight: Boolean,
    language: String,
) {
    // Emits a single Content event holding all chapters; empty loadedBlocks still emits one, with
    // no chapters.
    emit(
        BibleBookLoadEvent.Content(
            chapters = chapterContents(
                loadedBlocks = loadedBlocks,
                loadedFootnotes = loadedFootnotes,
                leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                leftGuillemetOnTheRight = leftGuillemetOnTheRight,
                language = language,
            ),
        ),
    )
}
