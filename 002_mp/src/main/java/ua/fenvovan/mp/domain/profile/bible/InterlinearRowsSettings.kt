/*
 * Flags for which rows an interlinear view shows, which can be turned into
 * StrongNumberShowingSettings.
 */
package ua.fenvovan.mp.domain.profile.bible

data class InterlinearRowsSettings(
    val showExplanation: Boolean = false,
    val showLexeme: Boolean = true,
    val showTransliteration: Boolean = true,
    val showPronunciation: Boolean = false,
    val showShortDefinition: Boolean = false,
    val showStrongNumber: Boolean = true,
    val showMorphology: Boolean = true
) {

    companion object {
        val DEFAULT = InterlinearRowsSettings()
    }

    /**
     * The first six flags go into copy by position, so their order must match
     * StrongNumberShowingSettings' leading parameters; showExplanation is not passed.
     */
    fun lexiconShowingSettings(replacementLexiconAbbreviation: String) =
        StrongNumberShowingSettings.DEFAULT.copy(
            showStrongNumber, showMorphology,
            showLexeme, showTransliteration, showPronunciation, showShortDefinition,
            replacementLexiconAbbreviation = replacementLexiconAbbreviation
        )
}
