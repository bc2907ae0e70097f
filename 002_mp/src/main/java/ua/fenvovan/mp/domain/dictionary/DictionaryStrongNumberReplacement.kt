/*
 * Carries a topic with optional lexeme, transliteration, pronunciation and short definition, each
 * null by default.
 */
package ua.fenvovan.mp.domain.dictionary

data class DictionaryStrongNumberReplacement(
    val topic: String,
    val lexeme: String? = null,
    val transliteration: String? = null,
    val pronunciation: String? = null,
    val shortDefinition: String? = null,
)
