/*
 * Gives language codes for the active shown Bible module, computing them from an empty string when
 * no module or stored language is set.
 */
package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes

internal suspend fun WorkspaceDictionaryLookupController.openTopicBibleLanguages() =
    dictionaryPreferences.activeShownBibleModuleAbbreviation()
        ?.let { appearance.bibleModuleLanguage(it) }
        .orEmpty()
        .let(::moduleLanguageCodes)
