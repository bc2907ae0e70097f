/*
 * Asks the catalog repository for the hyperlink languages of the Bible module named by the
 * constructor's abbreviation, and returns an empty list if that call throws.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

internal class CatalogLookupSideBibleHyperlinkLanguages(
    private val catalogRepository: ModuleCatalogRepository,
    private val languageModuleAbbreviation: String,
) {
    suspend operator fun invoke(): List<String> = runCatching {
        catalogRepository.bibleModuleHyperlinkLanguages(
            moduleAbbreviation = languageModuleAbbreviation,
        )
    }.getOrDefault(emptyList())
}
