/*
 * Pairs a recognized speech word with its replacement text, with no checks on either.
 */
package ua.fenvovan.mp.feature.memorize

data class MemorizeSpeechSubstitutionRow(
    val recognizedWord: String,
    val substitution: String,
)
