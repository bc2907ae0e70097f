/*
 * Exposes loading of dictionary modules for a given dictionary window kind as a suspend function
 * value that delegates directly to the dictionary window controller.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.workspace.dictionary.WorkspaceDictionaryWindowController

internal class DictionaryModulesRef(private val receiver: WorkspaceDictionaryWindowController) : suspend (DictionaryWindowKind) -> List<InstalledModule> {
	override suspend fun invoke(windowKind: DictionaryWindowKind) = receiver.loadDictionaryModules(windowKind)
}
