/*
 * Holds one selectable Strong lexicon: its abbreviation, display description and articles
 * language.
 */
package ua.fenvovan.mp.domain.dictionary

data class StrongReplacementLexicon(
    val abbreviation: String,
    val description: String,
    val language: String,
)
