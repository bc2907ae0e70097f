package ua.fenvovan.mp.domain.tts

/** One chapter verse suitable for TTS / phrase grouping. */
data class BibleSpeakVerse(
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val text: String,
    val subtitle: String,
)
