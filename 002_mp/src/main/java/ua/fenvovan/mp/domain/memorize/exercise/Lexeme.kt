/*
 * Immutable text token holding its position span, value, type, and neighbouring types.
 */
package ua.fenvovan.mp.domain.memorize.exercise

data class Lexeme(
    val startPosition: Int,
    val endPosition: Int,
    val value: String,
    val type: LexemeType,
    val previousType: LexemeType? = null,
    val nextType: LexemeType? = null,
)
