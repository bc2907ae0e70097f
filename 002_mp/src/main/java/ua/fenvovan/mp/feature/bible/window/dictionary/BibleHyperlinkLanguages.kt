/*
 * Fetches a Bible module's hyperlink languages; a thrown failure yields an empty list,
 * indistinguishable from a module that lists none.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

internal suspend fun loadBibleHyperlinkLanguages(
    catalogRepository: ModuleCatalogRepository,
    languageModuleAbbreviation: String,
): List<String> =
    runCatching { catalogRepository.bibleModuleHyperlinkLanguages(languageModuleAbbreviation) }
        .getOrElse { emptyList() }
