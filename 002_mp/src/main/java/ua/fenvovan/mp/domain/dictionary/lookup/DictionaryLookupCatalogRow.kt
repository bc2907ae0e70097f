/*
 * Immutable catalog entry for one dictionary: identity, display name, type, language, matching
 * mode, row counts, modification time, and change and indexing flags, the last defaulting to true.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

import ua.fenvovan.mp.domain.dictionary.DictionaryStandardFormMatchingType
import ua.fenvovan.mp.domain.dictionary.DictionaryType

data class DictionaryLookupCatalogRow(
    val id: Int,
    val name: String,
    val type: DictionaryType,
    val language: String,
    val matchingType: DictionaryStandardFormMatchingType,
    val dictionaryRows: Int,
    val wordsRows: Int,
    val lastModified: Long,
    val isChanged: Boolean,
    val indexedSuccessfully: Boolean = true,
)
