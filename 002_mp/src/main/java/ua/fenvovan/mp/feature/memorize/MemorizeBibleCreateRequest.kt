/*
 * Builds a request to memorize a verse range from a verse selection, mapping both ends to native
 * references that carry the same versification id. Returns null when the selection has no extent
 * or either end lacks a verse number.
 */
package ua.fenvovan.mp.feature.memorize

import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative

data class MemorizeBibleCreateRequest(
    val windowId: String,
    val bibleModuleAbbreviation: String,
    val start: BibleReferenceNative,
    val end: BibleReferenceNative,
) {
    companion object {
        /**
         * The one bookNumber is used for both ends, so the range never spans books; windowId
         * defaults to empty.
         */
        fun fromVerseSelection(
            windowId: String = "",
            bibleModuleAbbreviation: String,
            bookNumber: Int,
            selection: BibleVerseSelection,
            toNative: (bookNumber: Int, chapterNumber: Int, verseNumber: Int) -> BibleReferenceNative,
            versificationId: String?,
        ): MemorizeBibleCreateRequest? {
            // The extent is destructured into its start and end positions; without an extent no
            // request is built.
            val extent = selection.selectedExtent() ?: return null
            val (s, e) = extent
            // An end with no verse number also yields null rather than a whole-chapter range.
            val sv = s.verseNumber ?: return null
            val ev = e.verseNumber ?: return null
            // The copy overwrites any versificationId set by toNative with the given one, which
            // may be null.
            val startNative = toNative(bookNumber, s.chapterNumber, sv)
                .copy(versificationId = versificationId)
            val endNative = toNative(bookNumber, e.chapterNumber, ev)
                .copy(versificationId = versificationId)
            // A non-positive native verse number falls back to the selected verse number
            return MemorizeBibleCreateRequest(
                windowId = windowId,
                bibleModuleAbbreviation = bibleModuleAbbreviation,
                start = startNative.copy(
                    verseNumber = startNative.verseNumber.takeIf { it > 0 } ?: sv,
                ),
                end = endNative.copy(
                    verseNumber = endNative.verseNumber.takeIf { it > 0 } ?: ev,
                ),
            )
        }
    }
}
