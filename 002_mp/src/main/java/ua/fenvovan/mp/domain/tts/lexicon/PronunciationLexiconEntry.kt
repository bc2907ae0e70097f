/*
 * Holds one word-to-pronunciation mapping and normalizes it so lexicon maps key on trimmed words.
 */
package ua.fenvovan.mp.domain.tts.lexicon

/**
 * One pronunciation mapping.
 */
data class PronunciationLexiconEntry(
    val word: String,
    val respelling: String? = null,
    val ipa: String? = null,
    val pin: PronunciationVersePin? = null,
) {
    /**
     * A blank respelling or ipa becomes null after trimming, while an empty word is kept so
     * callers can skip the entry.
     */
    fun normalized(): PronunciationLexiconEntry {
        val w = word.trim()
        val resp = respelling?.trim()?.takeIf { it.isNotEmpty() }
        val ipaNorm = ipa?.trim()?.takeIf { it.isNotEmpty() }
        return copy(
            word = w,
            respelling = resp,
            ipa = ipaNorm,
            pin = pin?.normalized(),
        )
    }

    companion object {
        const val ACCENT_MARK = '\u0301'
    }
}
