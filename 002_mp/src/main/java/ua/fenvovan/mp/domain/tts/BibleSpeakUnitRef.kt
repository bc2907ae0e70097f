package ua.fenvovan.mp.domain.tts

/** A speech unit id decoded by [BibleSpeakQueueBuilder.parseUnitId]: where in the Bible it came from. */
data class BibleSpeakUnitRef(
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
)
