package ua.fenvovan.mp.feature.dictionary.search

/** One page of results plus progress through the searched modules. */
data class DictionarySearchPage(
    val hits: List<DictionarySearchHit>,
    val resume: DictionarySearchResume?,
    val modulesSearched: Int,
    val modulesTotal: Int,
)
