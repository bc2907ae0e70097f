package ua.fenvovan.mp.data.tts.lexicon

import kotlinx.serialization.Serializable

/**
 * One pronunciation-lexicon entry.
 *
 * `word` is required; `respelling`, `ipa` and `pin` are optional.
 */
@Serializable
data class PronunciationLexiconEntryDto(
    val word: String,
    val respelling: String? = null,
    val ipa: String? = null,
    /** Optional verse pin. */
    val pin: PronunciationVersePinDto? = null,
)
