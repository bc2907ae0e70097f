/*
 * Describes which books, chapters and verse counts a reading plan covers, built either from
 * maximum chapter and verse numbers or as one book with equal chapters. Totals are computed once,
 * at construction. fromMaxCounts keeps the order of bookNumbers, skips books absent from the map
 * or with a non-positive maximum chapter, drops chapters whose maximum verse is not positive, and
 * drops books left with no chapters.
 */
package ua.fenvovan.mp.domain.readingplan

data class ReadingPlanBibleOutline(
    val books: List<Book>
) {
    data class Book(
        val bookNumber: Int,
        val chapters: List<Chapter>
    )

    data class Chapter(
        val chapterNumber: Int,
        val verseCount: Int
    )

    val totalChapters: Int = books.sumOf { it.chapters.size }
    /**
     * Negative verse counts add nothing, so chapters with 31 and -2 verses give a total of 31.
     */
    val totalVerses: Int = books.sumOf { book -> book.chapters.sumOf { it.verseCount.coerceAtLeast(0) } }

    fun sortedBookNumbers(): List<Int> = books.map { it.bookNumber }

    companion object {
        fun fromMaxCounts(
            bookNumbers: List<Int>,
            maxChapterNumberByBook: Map<Int, Int>,
            maxVerseNumberByBookAndChapter: (bookNumber: Int, chapterNumber: Int) -> Int
        ): ReadingPlanBibleOutline {
            val books = buildList(bookNumbers.size) {
                bookNumbers.forEach { bookNumber ->
                    val maxChapter = maxChapterNumberByBook[bookNumber] ?: return@forEach
                    if (maxChapter <= 0) return@forEach

                    val chapters = buildList(maxChapter) {
                        for (chapterNumber in 1..maxChapter) {
                            // The callback runs once for each chapter from 1 to maxChapter, and
                            // chapters without verses are skipped, so numbering can have gaps:
                            // with maxChapter 3 and chapter 2 returning 0, only chapters 1 and 3
                            // remain.
                            val maxVerse = maxVerseNumberByBookAndChapter(bookNumber, chapterNumber)
                            if (maxVerse > 0) {
                                add(Chapter(chapterNumber, maxVerse))
                            }
                        }
                    }
                    if (chapters.isNotEmpty()) {
                        add(Book(bookNumber, chapters))
                    }
                }
            }
            return ReadingPlanBibleOutline(books)
        }

        fun uniformBook(bookNumber: Int, chapterCount: Int, versesPerChapter: Int): ReadingPlanBibleOutline {
            return ReadingPlanBibleOutline(
                books = listOf(
                    Book(
                        bookNumber = bookNumber,
                        chapters = (1..chapterCount).map { chapter ->
                            Chapter(chapter, versesPerChapter)
                        }
                    )
                )
            )
        }
    }
}
