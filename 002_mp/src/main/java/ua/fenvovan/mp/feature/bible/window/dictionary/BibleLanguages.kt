/*
 * Reads a Bible module's language value and turns it into a list of language codes through
 * moduleLanguageCodes.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

internal suspend fun loadBibleLanguages(
    catalogRepository: ModuleCatalogRepository,
    languageModuleAbbreviation: String,
): List<String> =
    moduleLanguageCodes(
        runCatching { catalogRepository.bibleModuleLanguage(languageModuleAbbreviation) }
            .getOrNull()
            .orEmpty(),
    )
