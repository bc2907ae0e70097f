/*
 * One batch of hits, an optional resume point and module progress counts.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

data class DictionaryTopicLookupPage(
    val hits: List<DictionaryTopicLookupHit>,
    val resume: DictionaryTopicLookupResume?,
    val modulesSearched: Int,
    val modulesTotal: Int,
)
