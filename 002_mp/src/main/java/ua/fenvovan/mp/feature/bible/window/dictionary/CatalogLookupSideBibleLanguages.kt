/*
 * Maps the language of the Bible module named at construction to a list of codes through
 * moduleLanguageCodes.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

internal class CatalogLookupSideBibleLanguages(
    private val catalogRepository: ModuleCatalogRepository,
    private val languageModuleAbbreviation: String,
) {
    suspend operator fun invoke(): List<String> {
        // A thrown exception and a null language both become an empty string, and that string is
        // still passed on to moduleLanguageCodes.
        val bibleLanguage = runCatching {
            catalogRepository.bibleModuleLanguage(languageModuleAbbreviation)
        }.getOrNull().orEmpty()
        return bibleLanguage.let(::moduleLanguageCodes)
    }
}
