/*
 * Lexeme kinds; FirstLetterExercise's selection predicate matches only WORD.
 */
package ua.fenvovan.mp.domain.memorize.exercise

enum class LexemeType {
    WORD, SYMBOL, SPACE, TITLE, LABEL,
}
