/*
 * Holds one raw lookup result row: the topic and its language, the dictionary's name, type and
 * matching type, and the verse position.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

import ua.fenvovan.mp.domain.dictionary.DictionaryStandardFormMatchingType
import ua.fenvovan.mp.domain.dictionary.DictionaryType

data class LookupQueryRow(
    val topic: String,
    val language: String,
    val dictionaryName: String,
    val dictionaryType: DictionaryType,
    val dictionaryMatchingType: DictionaryStandardFormMatchingType,
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
)
