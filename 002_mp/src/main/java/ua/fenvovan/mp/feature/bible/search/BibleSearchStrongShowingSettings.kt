/*
 * Describes which Strong number details Bible search results show. It combines the search-level
 * all-words flag with the general Strong number display settings into one flat value.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.profile.bible.BibleSearchSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings

/**
 * With the defaults, only the number itself is shown. Every other detail stays hidden until it is
 * set.
 */
data class BibleSearchStrongShowingSettings(
    val showInAllWords: Boolean = false,
    val showNumberItself: Boolean = true,
    val showMorphology: Boolean = false,
    val showLexeme: Boolean = false,
    val showTransliteration: Boolean = false,
    val showPronunciation: Boolean = false,
    val showShortDefinition: Boolean = false,
)

/**
 * showInAllWords is the only value taken from the search settings. The rest are copied field by
 * field from strongNumberShowing, so a new flag needs a field here and a line in this mapping.
 */
fun BibleSearchSettings.toStrongShowingSettings(
    strongNumberShowing: StrongNumberShowingSettings,
) = BibleSearchStrongShowingSettings(
    showInAllWords = showStrongNumbersInAllWords,
    showNumberItself = strongNumberShowing.showNumberItself,
    showMorphology = strongNumberShowing.showMorphology,
    showLexeme = strongNumberShowing.showLexeme,
    showTransliteration = strongNumberShowing.showTransliteration,
    showPronunciation = strongNumberShowing.showPronunciation,
    showShortDefinition = strongNumberShowing.showShortDefinition,
)
