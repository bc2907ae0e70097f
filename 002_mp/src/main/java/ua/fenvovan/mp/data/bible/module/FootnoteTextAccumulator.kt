package ua.fenvovan.mp.data.bible.module

import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.domain.bible.content.BibleWordKey

/**
 * Accumulates note text and assigns it to footnote markers.
 *
 * Note text is buffered per verse; pending text is dropped when a different verse begins,
 * and the buffered text is joined and trimmed when a footnote marker is reached.
 */
internal class FootnoteTextAccumulator(
    private val spaceSeparated: Boolean,
) {
    private val footnotes = LinkedHashMap<BibleWordKey, String>()
    private val pendingParts = mutableListOf<String>()
    private var currentVerseKey: Pair<Int, Int>? = null

    val footnotesByMarkerKey: Map<BibleWordKey, String>
        get() = footnotes

    fun beginVerse(chapterNumber: Int, verseNumber: Int) {
        val verseKey = chapterNumber to verseNumber
        // Repeating the same verse keeps its pending text; only a change of chapter or verse drops
        // it.
        if (currentVerseKey != verseKey) {
            pendingParts.clear()
            currentVerseKey = verseKey
        }
    }

    fun onNoteText(text: String) {
        if (text.isNotEmpty()) {
            pendingParts += text
        }
    }

    /**
     * A marker reached with no pending text gets an empty string. A repeated marker key replaces
     * its earlier text but keeps its first position in the map.
     */
    fun onFootnoteMarker(markerKey: BibleWordKey) {
        footnotes[markerKey] = (if (spaceSeparated) {
            pendingParts.joinToString(" ")
        } else {
            pendingParts.joinToString("")
        }).trim()
        pendingParts.clear()
    }
}
