/*
 * One module where a topic was found, without repeating the topic.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind

data class DictionaryTopicLookupModuleRef(
    val moduleAbbreviation: String,
    val moduleDescription: String,
    val windowKind: DictionaryWindowKind,
)
