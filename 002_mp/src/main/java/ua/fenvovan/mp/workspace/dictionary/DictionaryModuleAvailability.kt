/*
 * Reports whether the repository returns module info for the content's abbreviation, treating any
 * thrown failure as unavailable.
 */
package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.workspace.model.DictionaryWindowContent

internal suspend fun isDictionaryModuleAvailable(
    controller: WorkspaceDictionaryWindowController,
    content: DictionaryWindowContent,
): Boolean =
    runCatching {
        controller.dictionaryRepository.readModuleInfo(content.moduleAbbreviation) != null
    }.getOrDefault(false)
