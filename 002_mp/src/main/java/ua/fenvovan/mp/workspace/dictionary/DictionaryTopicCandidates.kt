/*
 * Lists the installed dictionary modules through the controller's module catalog and dictionary
 * repositories; any exception while listing is logged and turned into an empty list, so callers
 * never see it.
 */
package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryModuleCatalog
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule

/** Loads installed dictionary modules for exact-topic resolution; listing failures become empty. */
internal class DictionaryTopicCandidates(
    private val controller: WorkspaceDictionaryLookupController,
) {
    suspend fun load(): List<InstalledDictionaryModule> =
        runCatching {
            DictionaryModuleCatalog.listInstalledDictionaries(
                controller.moduleCatalogRepository,
                controller.dictionaryRepository,
            )
        }.onFailure {
            // A null exception message is logged as an empty string rather than the text "null".
            controller.logger.log("Dictionary topic resolve listing failed: ${it.message.orEmpty()}")
        }.getOrElse { emptyList() }
}
