package ua.fenvovan.mp.domain.bible.versification

/**
 * Native verse coordinate with an optional [segmentNumber].
 */
data class NativeVerseKey(
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val segmentNumber: Int? = null,
) {
    /** The same coordinate without its segment number. */
    fun forStorageLookup(): NativeVerseKey =
        if (segmentNumber == null) this else copy(segmentNumber = null)
}
