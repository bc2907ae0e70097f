/*
 * Builds the domain Strong-number display settings from the Strong-number flags kept in
 * BibleSearchSettingsDto.
 */
@file:JvmName("StrongNumberShowingSettingsDtoKt")

package ua.fenvovan.mp.data.profile.bible

import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings

/**
 * Starts from DEFAULT, so cognates, synonyms and the replacement lexicon, which are not set here,
 * keep DEFAULT's values.
 */
fun BibleSearchSettingsDto.toStrongNumberShowingSettingsLegacy(): StrongNumberShowingSettings =
        StrongNumberShowingSettings.DEFAULT.copy(
            showNumberItself = showStrongNumberItself,
            showMorphology = showStrongNumberMorphology,
            showLexeme = showStrongNumberLexeme,
            showTransliteration = showStrongNumberTransliteration,
            showPronunciation = showStrongNumberPronunciation,
            showShortDefinition = showStrongNumberShortDefinition
        )
