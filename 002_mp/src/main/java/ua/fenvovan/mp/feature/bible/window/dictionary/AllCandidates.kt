/*
 * Lists the installed dictionary modules through DictionaryModuleCatalog. Any thrown failure
 * becomes an empty list, so callers see no candidates instead of an exception.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryModuleCatalog
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

internal suspend fun loadAllCandidates(
    catalogRepository: ModuleCatalogRepository,
    repository: DictionaryRepository,
    controller: BibleWindowDictionaryTopicController? = null,
): List<InstalledDictionaryModule> =
    runCatching {
        DictionaryModuleCatalog.listInstalledDictionaries(
            catalogRepository,
            repository,
        )
    }.getOrElse { error ->
        controller?.logger?.log("Dictionary topic resolve listing failed: ${error.message.orEmpty()}")
        emptyList()
    }
