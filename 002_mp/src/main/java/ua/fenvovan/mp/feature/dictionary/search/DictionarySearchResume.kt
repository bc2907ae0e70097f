package ua.fenvovan.mp.feature.dictionary.search

/**
 * Position to continue a search from: a module index and a row offset within that module.
 */
data class DictionarySearchResume(
    val moduleIndex: Int = 0,
    val rowOffset: Int = 0,
)
