/*
 * Stores a single cross-reference row that links a source verse range to a target verse range,
 * with its vote count starting at zero.
 */
package ua.fenvovan.mp.data.crossreference

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceRangeNative

internal suspend fun WritableSqliteDatabase.addCrossReferenceOk(fromNative: BibleReferenceRangeNative, toNative: BibleReferenceRangeNative): Boolean {
    // Every value is passed as a string parameter. A range's end contributes only its verse
    // number, so a row cannot hold an end in another chapter or book.
    execute(
        """
            INSERT INTO cross_references (
                book, chapter, verse, verse_end,
                book_to, chapter_to, verse_to_start, verse_to_end, votes
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)
        """.trimIndent(),
        listOf(
            fromNative.start.bookNumber.toString(),
            fromNative.start.chapterNumber.toString(),
            fromNative.start.verseNumber.toString(),
            fromNative.verseNumberEnd.toString(),
            toNative.start.bookNumber.toString(),
            toNative.start.chapterNumber.toString(),
            toNative.start.verseNumber.toString(),
            toNative.verseNumberEnd.toString()
        )
    )

    // Always returns true. A failing execute leaves through its exception, never as false.
    return true
}
