/*
 * Holds the full exercise text, its language and its paragraphs.
 */
package ua.fenvovan.mp.domain.memorize.exercise

data class MemorizeExerciseText(
    val fullText: String,
    val language: String,
    val paragraphs: List<MemorizeParagraph>
)
