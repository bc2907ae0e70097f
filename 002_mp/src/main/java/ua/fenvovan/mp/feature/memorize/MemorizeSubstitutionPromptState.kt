/*
 * Immutable value holding the recognized and expected words, their language and a draft
 * substitution.
 */
package ua.fenvovan.mp.feature.memorize

data class MemorizeSubstitutionPromptState(
    val recognizedWord: String,
    val expectedWord: String,
    val language: String,
    val draftSubstitution: String,
)
