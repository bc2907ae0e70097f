/*
 * Paragraph with its lexeme states and a mutable selection flag, initially selected.
 */
package ua.fenvovan.mp.domain.memorize.exercise

data class ParagraphState(
    val source: MemorizeParagraph,
    val lexemeStates: List<LexemeState>,
    var isSelected: Boolean = true
)
