/*
 * Holds one dictionary record: a topic and definition, with other text fields defaulting to empty.
 */
package ua.fenvovan.mp.domain.dictionary

data class DictionaryEntry(
    val topic: String,
    val definition: String,
    val shortDefinition: String = "",
    val lexeme: String = "",
    val transliteration: String = "",
    val pronunciation: String = "",
)
