/*
 * Holds what the footnote viewer shows for one activated word, and decides whether a new
 * activation targets that same word.
 */
package ua.fenvovan.mp.feature.bible.footnote

import kotlin.ranges.IntRange
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation

data class BibleFootnoteViewerState(
    val wordKey: BibleWordKey,
    val html: String,
    val highlightPlainTextRange: IntRange? = null,
    val scrollWordLocation: BibleScrollWordLocation? = null,
    val isBibleText: Boolean = false,
    val crossReferences: Boolean = false,
) {
    fun matchesActivation(
        wordKey: BibleWordKey,
        scrollWordLocation: BibleScrollWordLocation? = null,
    ): Boolean = if (this.scrollWordLocation != null) {
        // When a scroll location is stored, only an equal non-null location matches and the word
        // key is ignored.
        scrollWordLocation != null && this.scrollWordLocation == scrollWordLocation
    } else {
        this.wordKey == wordKey
    }
}
