/*
 * Holds a substitution's editable word and replacement, plus optional previous values.
 */
package ua.fenvovan.mp.feature.memorize

data class MemorizeSpeechSubstitutionDraft(
    val previousRecognizedWord: String? = null,
    val previousSubstitution: String? = null,
    val recognizedWord: String = "",
    val substitution: String = "",
) {
    /**
     * Whitespace-only input counts as empty, so "  " in either field blocks saving.
     */
    val canSave: Boolean
        get() = recognizedWord.trim().isNotEmpty() && substitution.trim().isNotEmpty()
}
