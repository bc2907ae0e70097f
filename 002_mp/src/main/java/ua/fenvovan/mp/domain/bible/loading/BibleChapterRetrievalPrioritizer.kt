/*
 * Keeps one pending chapter request and removes it from the remaining queue only while that
 * chapter is still queued.
 */
package ua.fenvovan.mp.domain.bible.loading

class BibleChapterRetrievalPrioritizer {
    private var requestedChapter: Int? = null

    fun request(chapterNumber: Int) {
        requestedChapter = chapterNumber
    }

    fun hasRequest(): Boolean = requestedChapter != null

    fun pollFrom(remaining: MutableList<Int>): Int? {
        val chapterNumber = requestedChapter ?: return null
        // A request for a chapter that is not in the list stays pending.
        if (!remaining.contains(chapterNumber)) return null
        remaining.remove(chapterNumber)
        requestedChapter = null
        return chapterNumber
    }
}
