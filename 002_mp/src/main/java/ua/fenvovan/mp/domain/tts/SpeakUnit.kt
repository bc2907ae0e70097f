package ua.fenvovan.mp.domain.tts

import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

/**
 * One spoken unit: plain text plus optional UI/sync metadata.
 */
data class SpeakUnit(
    val text: String,
    val id: String = "",
    val subtitle: String = "",
    val versePin: PronunciationVersePin? = null,
    /** Optional playback pitch for this unit. */
    val pitch: Float? = null,
)
