package ua.fenvovan.mp.domain.memorize.exercise

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer
import java.util.Locale

/**
 * Compares a heard word against the verse word it is expected to match.
 *
 * Match logic, in order:
 *  1. Identical after lowercasing and [DictionaryWordNormalizer] normalization.
 *  2. The lowercased heardWord is listed in [substitutionsProvider]'s map AND
 *     any of its listed substitutions matches expectedWord (case-insensitive or
 *     normalized-equal).
 */
class RecitationWordMatcher(
    private val substitutionsProvider: () -> Map<String, List<String>>,
    private val normalizer: DictionaryWordNormalizer = DictionaryWordNormalizer()
) {
    fun matches(heardWord: String, expectedWord: String): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val heard = heardWord.lowercase(Locale.ROOT)
        val expected = expectedWord.lowercase(Locale.ROOT)

        if (normalize(heard) == normalize(expected)) return true

        // Map keys must be lowercase, because lookup uses the lowercased heard word; a heard word
        // with no entry yields an empty list, so the match fails.
        val substitutes = substitutionsProvider()[heard].orEmpty()
        return substitutes.any { substitute ->
            substitute.equals(expected, ignoreCase = true) || normalize(substitute) == normalize(expected)
        }
    }

    private fun normalize(word: String): String {
        // setWord stores the word in the shared normalizer and nf1 reads it back, so these two
        // calls must stay paired.
        normalizer.setWord(word, null)
        return normalizer.nf1()
    }
}
