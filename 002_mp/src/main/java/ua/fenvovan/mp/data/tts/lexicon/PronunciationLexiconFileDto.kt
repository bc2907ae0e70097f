package ua.fenvovan.mp.data.tts.lexicon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Top-level shape of a pronunciation lexicon file. */
@Serializable
data class PronunciationLexiconFileDto(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    val language: String,
    val entries: List<PronunciationLexiconEntryDto> = emptyList(),
)
