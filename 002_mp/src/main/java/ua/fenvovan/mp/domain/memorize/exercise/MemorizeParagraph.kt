/*
 * Pairs a paragraph's text with its lexemes and an integer offset.
 */
package ua.fenvovan.mp.domain.memorize.exercise

data class MemorizeParagraph(
    val value: String,
    val lexemes: List<Lexeme>,
    val offset: Int
)
