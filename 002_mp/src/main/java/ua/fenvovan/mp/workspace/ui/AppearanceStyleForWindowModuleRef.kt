package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController

internal class AppearanceStyleForWindowModuleRef(private val receiver: WorkspaceAppearanceStyleController) : suspend (String, String, Int?) -> AppearanceStyle? {
	/**
	 * Both String arguments share a type, so only position keeps them from being swapped.
	 */
	override suspend fun invoke(p1: String, p2: String, p3: Int?) = receiver.appearanceStyleForWindowModule(p1, p2, p3)
}
