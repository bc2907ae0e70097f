/*
 * Turns a Strong number into lexicon-based text by looking up the trimmed number in a topic map
 * and composing the result with the showing settings. When composing gives an empty string, the
 * default provider's digit-only form is returned instead.
 */
package ua.fenvovan.mp.domain.bible.strong

import ua.fenvovan.mp.domain.dictionary.DictionaryStrongNumberReplacement
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings

class LexiconStrongNumberReplacementProvider(
    private val replacementsByTopic: Map<String, DictionaryStrongNumberReplacement>,
    private val settings: StrongNumberShowingSettings,
) : StrongNumberReplacementProvider {
    /**
     * Supplies the prefix-stripped fallback used when compose returns nothing.
     */
    private val fallback = DefaultStrongNumberReplacementProvider()

    override fun getReplacement(strongNumber: String, withoutStrongNumberItself: Boolean): String {
        val key = strongNumber.trim()
        if (key.isEmpty()) {
            return key
        }
        // A missing entry is passed to compose as null, not skipped, so compose decides the text.
        val row = replacementsByTopic[key]
        val composed = StrongNumberReplacementText.compose(
            strongNumber = key,
            replacement = row,
            settings = settings,
            withoutStrongNumberItself = withoutStrongNumberItself,
        )
        return composed.ifEmpty { fallback.getReplacement(key, withoutStrongNumberItself) }
    }

    /**
     * Uses the same trimmed key as getReplacement, so padded input finds the same entry.
     */
    override fun replacementFor(strongNumber: String): DictionaryStrongNumberReplacement? =
        replacementsByTopic[strongNumber.trim()]
}
