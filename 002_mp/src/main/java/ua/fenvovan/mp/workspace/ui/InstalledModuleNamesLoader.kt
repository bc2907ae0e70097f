/*
 * Loads installed modules of one kind through the view model's bibleWindows and maps each to an
 * (abbreviation, description) pair, keeping their order.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.workspace.WorkspaceViewModel

internal class InstalledModuleNamesLoader(private val viewModel: WorkspaceViewModel) : suspend (ModuleKind) -> List<Pair<String, String>> {
	override suspend fun invoke(kind: ModuleKind) = viewModel.bibleWindows.loadInstalledModules(kind).map { module -> module.abbreviation to module.description }
}
