package ua.fenvovan.mp.domain.dictionary.lookup

/**
 * Bible place (book, chapter, verse) used as lookup context.
 */
data class LookupBiblePlace(
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
) {
    companion object {
        /**
         * Any LookupBiblePlace(0, 0, 0) equals this, since data class equality is by value.
         */
        val NONE = LookupBiblePlace(
            bookNumber = 0,
            chapterNumber = 0,
            verseNumber = 0,
        )
    }
}
