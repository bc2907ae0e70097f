/*
 * Pairs an item key with a loading flag and its candidate groups, which default to empty.
 */
package ua.fenvovan.mp.feature.bible.wordusage

import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidateGroup

data class WordUsageTopicCandidates(
    val itemKey: String,
    val loading: Boolean,
    val groups: List<DictionaryTopicCandidateGroup> = emptyList(),
)
