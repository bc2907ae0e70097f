/*
 * Decides which lookup side, word or Strong number, is queried first and whether the other side
 * follows. from trims both topics and picks a preferred side from the action. It returns null for
 * NO_ACTION, for two empty topics, or when a restricted action's own side is empty.
 */
package ua.fenvovan.mp.domain.dictionary

import ua.fenvovan.mp.domain.profile.bible.BibleWordAction

data class DualDictionaryLookupOrder(
    val primary: DualDictionaryLookupSide,
    val secondary: DualDictionaryLookupSide?
) {
    companion object {
        fun from(
            action: BibleWordAction,
            wordTopic: String,
            strongTopic: String
        ): DualDictionaryLookupOrder? {
            val word = wordTopic.trim()
            val strong = strongTopic.trim()

            if (action == BibleWordAction.NO_ACTION || (word.isEmpty() && strong.isEmpty())) {
                return null
            }

            val dictionaryOnly = action == BibleWordAction.DICTIONARIES_ONLY
            val strongLexiconOnly = action == BibleWordAction.STRONG_LEXICONS_ONLY
            // Restricted actions force their side, while other actions follow the action's own
            // Strong-first setting.
            val preferStrongFirst = when {
                dictionaryOnly -> false
                strongLexiconOnly -> true
                else -> action.isLookingUpStrongNumberFirst
            }
            val preferred = if (preferStrongFirst) {
                DualDictionaryLookupSide.STRONG
            } else {
                DualDictionaryLookupSide.WORD
            }
            // Only mixed actions may fall back to the other side when the preferred topic is empty.
            val allowPreferredMiss = !dictionaryOnly && !strongLexiconOnly
            // Example: STRONG_LEXICONS_ONLY with strong empty and word "logos" matches no branch
            // and returns null, while a mixed Strong-first action would fall back to WORD.
            val primary = when {
                preferred == DualDictionaryLookupSide.WORD && word.isNotEmpty() -> DualDictionaryLookupSide.WORD
                preferred == DualDictionaryLookupSide.STRONG && strong.isNotEmpty() -> DualDictionaryLookupSide.STRONG
                allowPreferredMiss && word.isNotEmpty() -> DualDictionaryLookupSide.WORD
                allowPreferredMiss && strong.isNotEmpty() -> DualDictionaryLookupSide.STRONG
                else -> return null
            }
            // The secondary is simply the other side whenever its topic is non-empty, so it is set
            // even for restricted actions.
            val secondary = when (primary) {
                DualDictionaryLookupSide.WORD -> strong.takeIf { it.isNotEmpty() }?.let { DualDictionaryLookupSide.STRONG }
                DualDictionaryLookupSide.STRONG -> word.takeIf { it.isNotEmpty() }?.let { DualDictionaryLookupSide.WORD }
            }

            return DualDictionaryLookupOrder(primary = primary, secondary = secondary)
        }
    }
}
