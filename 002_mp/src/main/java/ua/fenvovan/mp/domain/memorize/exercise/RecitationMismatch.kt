/*
 * Records one recitation mismatch: the heard word, the expected word and the language.
 */
package ua.fenvovan.mp.domain.memorize.exercise

internal data class RecitationMismatch(
    val recognizedWord: String,
    val expectedWord: String,
    val language: String,
)
