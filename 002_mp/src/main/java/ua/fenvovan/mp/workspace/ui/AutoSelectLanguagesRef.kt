/*
 * Exposes the controller's loading of auto-select languages as a suspend function value taking no
 * arguments.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController

internal class AutoSelectLanguagesRef(private val receiver: WorkspaceAppearanceStyleController) : suspend () -> List<String> {
	override suspend fun invoke() = receiver.loadAppearanceStyleAutoSelectLanguages()
}
