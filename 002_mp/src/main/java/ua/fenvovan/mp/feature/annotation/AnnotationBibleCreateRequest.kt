/*
 * Builds a request to create an annotation over a span of Bible verses. The companion factory
 * takes the selection's first and last references and converts each one with the supplied
 * `toNative` mapper. It then stamps both ends with the caller's versification id. If the mapper
 * yields a verse number that is not positive, the original number is kept.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative

/**
 * `start` and `end` hold the two ends of the annotated span in the version-native scheme.
 */
data class AnnotationBibleCreateRequest(
    val windowId: String,
    val bibleModuleAbbreviation: String,
    val bookAbbreviation: String,
    val bookTitle: String,
    val collectionId: String,
    val start: BibleReferenceNative,
    val end: BibleReferenceNative,
    val forceEditor: Boolean = false,
) {

    companion object {
        /**
         * Maps a raw domain [BibleVerseSelection] to [AnnotationBibleCreateRequest].
         * [toNative] converts global references to the version-native scheme.
         * Returns null when the selection contains no valid verse references.
         */
        fun fromVerseSelection(
            windowId: String = "",
            bibleModuleAbbreviation: String,
            bookAbbreviation: String,
            bookTitle: String,
            collectionId: String,
            bookNumber: Int,
            selection: BibleVerseSelection,
            toNative: (bookNumber: Int, chapterNumber: Int, globalVerseNumber: Int) -> BibleReferenceNative,
            versificationId: String?,
            forceEditor: Boolean = false,
        ): AnnotationBibleCreateRequest? {
            // Null is returned if the selection has no extent, or if either end has no verse
            // number, such as a chapter-only reference.
            val (startRef, endRef) = selection.selectedExtent() ?: return null
            val startNumber = startRef.verseNumber ?: return null
            val endNumber = endRef.verseNumber ?: return null

            // Convert global plain references to the version-native scheme
            val startNative = toNative(bookNumber, startRef.chapterNumber, startNumber).copy(versificationId = versificationId)
            // `copy` overwrites any versification id the mapper set, including with null.
            val endNative = toNative(bookNumber, endRef.chapterNumber, endNumber).copy(versificationId = versificationId)

            // For example, if `toNative` maps global verse 5 to verse 0, `end.verseNumber` falls
            // back to 5.
            return AnnotationBibleCreateRequest(
                windowId = windowId,
                bibleModuleAbbreviation = bibleModuleAbbreviation,
                bookAbbreviation = bookAbbreviation,
                bookTitle = bookTitle,
                collectionId = collectionId,
                start = startNative.copy(
                    verseNumber = startNative.verseNumber.takeIf { it > 0 } ?: startNumber
                ),
                end = endNative.copy(
                    verseNumber = endNative.verseNumber.takeIf { it > 0 } ?: endNumber
                ),
                forceEditor = forceEditor,
            )
        }
    }
}
