/*
 * Holds per-detail flags for showing Strong numbers, plus a replacement lexicon abbreviation that
 * defaults to an empty string. DEFAULT reads the profile defaults on each access.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class StrongNumberShowingSettings(
    val showNumberItself: Boolean,
    val showMorphology: Boolean,
    val showLexeme: Boolean,
    val showTransliteration: Boolean,
    val showPronunciation: Boolean,
    val showShortDefinition: Boolean,
    val showCognates: Boolean,
    val showSynonyms: Boolean,
    val replacementLexiconAbbreviation: String = "",
) {
    companion object {
        val DEFAULT: StrongNumberShowingSettings
            get() = ProfilePrefsDefaults.common.bible.strongShowing
    }

    /**
     * Only these four flags count; number, morphology, cognates and synonyms never make this true.
     */
    fun hasLexiconBackedExtrasEnabled(): Boolean =
        showLexeme || showTransliteration || showPronunciation || showShortDefinition
}
