package ua.fenvovan.mp.data.tts.lexicon

import kotlinx.serialization.Serializable

/** Verse pin: a single verse, optionally a specific occurrence on it. */
@Serializable
data class PronunciationVersePinDto(
    val book: Int,
    val chapter: Int,
    val verse: Int,
    val occurrence: Int? = null,
)
