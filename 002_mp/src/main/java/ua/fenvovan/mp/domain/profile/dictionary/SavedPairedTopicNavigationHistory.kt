/*
 * Holds one navigation history of DictionaryTopicPair entries with a cursor, where -1 means no
 * position, and builds it from LegacyTopicHistoryItem lists. fromDualStacks pairs two lists by
 * index into word and strong sides. fromLegacyActiveFace puts each item on one side of its own
 * pair. Both return EMPTY for empty input.
 */
package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryTopicPair
import ua.fenvovan.mp.domain.dictionary.isStrongShapedDictionaryTopic

data class SavedPairedTopicNavigationHistory(
    val currentIndex: Int = -1,
    val items: List<DictionaryTopicPair> = emptyList(),
) {
    companion object {
        val EMPTY = SavedPairedTopicNavigationHistory()

        /**
         * Reconstructs one shared cursor history from the former word and strong lists.
         * Strong entries on the same cursor are matched by stack position, not by module order.
         */
        fun fromDualStacks(
            dictionaryItems: List<LegacyTopicHistoryItem>,
            lexiconItems: List<LegacyTopicHistoryItem>,
            dictionaryIndex: Int = -1,
            lexiconIndex: Int = -1,
            preferredIndex: Int = dictionaryIndex,
        ): SavedPairedTopicNavigationHistory {
            // The pair count follows the longer list, and the shorter list leaves blank fields on
            // its side. For example, 3 dictionary items and 1 lexicon item give 3 pairs, and the
            // last two have empty strong fields.
            val count = maxOf(dictionaryItems.size, lexiconItems.size)
            if (count == 0) return EMPTY
            // The first index that falls in 0 until count wins. If none fits, the cursor goes to
            // the last pair, so count 3 with all indices at -1 gives 2.
            val normalizedIndex = when {
                preferredIndex in 0 until count -> preferredIndex
                dictionaryIndex in 0 until count -> dictionaryIndex
                lexiconIndex in 0 until count -> lexiconIndex
                else -> count - 1
            }
            return SavedPairedTopicNavigationHistory(
                currentIndex = normalizedIndex,
                items = List(count) { index ->
                    val word = dictionaryItems.getOrNull(index)
                    val strong = lexiconItems.getOrNull(index)
                    DictionaryTopicPair(
                        wordTopic = word?.topic.orEmpty(),
                        strongTopic = strong?.topic.orEmpty(),
                        wordModuleAbbreviation = word?.moduleAbbreviation.orEmpty(),
                        strongModuleAbbreviation = strong?.moduleAbbreviation.orEmpty(),
                    )
                },
            )
        }

        /** Converts old one-list storage by placing each topic on the face it originally represented. */
        fun fromLegacyActiveFace(
            items: List<LegacyTopicHistoryItem>,
            currentIndex: Int,
            strongLexiconMode: Boolean,
        ): SavedPairedTopicNavigationHistory {
            if (items.isEmpty()) return EMPTY
            val pairs = items.map { item ->
                val topic = item.topic.trim()
                val module = item.moduleAbbreviation.trim()
                // strongLexiconMode puts every item on the strong side. Otherwise,
                // isStrongShapedDictionaryTopic decides for each trimmed topic.
                if (strongLexiconMode || isStrongShapedDictionaryTopic(topic)) {
                    DictionaryTopicPair(
                        strongTopic = topic,
                        strongModuleAbbreviation = module,
                    )
                } else {
                    DictionaryTopicPair(
                        wordTopic = topic,
                        wordModuleAbbreviation = module,
                    )
                }
            }
            // A negative cursor stays -1, and any other cursor is clamped to the list, so 7 with 4
            // items becomes 3. Items is non-empty here, so lastIndex is at least 0.
            return SavedPairedTopicNavigationHistory(
                currentIndex = if (currentIndex < 0) -1 else currentIndex.coerceIn(0, pairs.lastIndex),
                items = pairs,
            )
        }
    }
}
