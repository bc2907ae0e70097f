/*
 * Exposes the appearance style controller's lookup as a suspend function value, passing window id,
 * module abbreviation and nullable book number through unchanged.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController

internal class AppearanceStyleForWindowModuleRef(private val receiver: WorkspaceAppearanceStyleController) : suspend (String, String, Int?) -> AppearanceStyle? {
	override suspend fun invoke(windowId: String, moduleAbbreviation: String, bookNumber: Int?) = receiver.appearanceStyleForWindowModule(windowId, moduleAbbreviation, bookNumber)
}
