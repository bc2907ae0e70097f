/*
 * Suspending contract that builds a chapter's commentary hyperlinks for the given verses.
 */
package ua.fenvovan.mp.domain.commentary

interface BibleChapterCommentaryHyperlinksLoader {
    suspend fun load(
        chapterNumber: Int,
        verseNumbers: Collection<Int>,
    ): CommentariesInBibleTextChapter
}
