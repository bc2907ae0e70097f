/*
 * Wraps the catalog's listing of installed dictionaries in a suspend callable object that returns
 * an empty list when the listing throws.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryModuleCatalog
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

internal class CatalogLookupSideAllCandidates(
    private val catalogRepository: ModuleCatalogRepository,
    private val repository: DictionaryRepository,
) {
    /**
     * Any exception from the listing becomes emptyList(), so callers cannot tell a failed lookup
     * from having no installed dictionaries.
     */
    suspend operator fun invoke(): List<InstalledDictionaryModule> = runCatching {
        DictionaryModuleCatalog.listInstalledDictionaries(
            catalogRepository = catalogRepository,
            dictionaryRepository = repository,
        )
    }.getOrDefault(emptyList())
}
