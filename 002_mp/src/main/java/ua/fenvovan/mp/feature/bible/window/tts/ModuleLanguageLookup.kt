/*
 * Looks up the language of a Bible module for one book through the catalog repository.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

internal class ModuleLanguageLookup(
    private val catalogRepository: ModuleCatalogRepository,
    private val languageModuleAbbreviation: String,
    private val bookNumber: Int,
) {
    /**
     * Any exception from the lookup is caught and turned into an empty string.
     */
    suspend fun resolve(): String =
        runCatching {
            catalogRepository.bibleModuleLanguage(
                languageModuleAbbreviation,
                bookNumber,
            )
        }.getOrDefault("")
}
