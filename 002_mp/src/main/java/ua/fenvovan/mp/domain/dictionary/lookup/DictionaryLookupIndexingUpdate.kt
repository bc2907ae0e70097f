package ua.fenvovan.mp.domain.dictionary.lookup

/** One progress update from the indexing pipeline. */
data class DictionaryLookupIndexingUpdate(
    val percent: Int,
    val currentAbbreviation: String = "",
)
