/*
 * Converts a Bible module's stored language into codes, turning a missing language into an empty
 * string first.
 */
package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes

internal suspend fun WorkspaceDictionaryLookupController.moduleHtmlBibleLanguages(
    bibleAbbr: String,
): List<String> = moduleLanguageCodes(appearance.bibleModuleLanguage(bibleAbbr).orEmpty())
