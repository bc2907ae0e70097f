/*
 * Reduces text to the dictionary normalizer's nf2 form so that first letters can be compared, and
 * returns an empty string for blank text.
 */
package ua.fenvovan.mp.domain.memorize.exercise

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer

object MemorizeFirstLetterNormalizer {
    fun normalize(
        text: String,
        language: String?,
        normalizer: DictionaryWordNormalizer = DictionaryWordNormalizer()
    ): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return ""
        }
        // A blank language is passed on as null.
        normalizer.setWord(trimmed, language?.takeIf { it.isNotBlank() })
        return normalizer.nf2()
    }

    /**
     * Gives the first character of the normalized text, or an empty string when nothing remains.
     */
    fun firstComparableLetter(
        text: String,
        language: String?,
        normalizer: DictionaryWordNormalizer = DictionaryWordNormalizer()
    ): String = normalize(text, language, normalizer).firstOrNull()?.toString().orEmpty()
}
