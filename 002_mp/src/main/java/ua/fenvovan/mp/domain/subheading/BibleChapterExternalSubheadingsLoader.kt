package ua.fenvovan.mp.domain.subheading

/**
 * Loads external subheadings for the given verses of a chapter, keyed by verse number.
 */
interface BibleChapterExternalSubheadingsLoader {
    /**
     * Each verse maps to a list, so one verse can carry several subheadings.
     */
    suspend fun load(
        chapterNumber: Int,
        verseNumbers: Collection<Int>,
    ): Map<Int, List<BibleExternalSubheading>>?
}
