package ua.fenvovan.mp.domain.tts

import kotlin.ranges.IntRange

/**
 * One speakable unit of plain text.
 * [plainTextRange] maps into the plain-text coordinate space.
 */
data class SpeakableUnit(
    val text: String,
    val id: String,
    val plainTextRange: IntRange,
) {
    /**
     * plainTextRange is dropped; versePin and pitch stay null.
     */
    fun toSpeakUnit(subtitle: String = ""): SpeakUnit =
        SpeakUnit(
            text = text,
            id = id,
            subtitle = subtitle,
        )
}
