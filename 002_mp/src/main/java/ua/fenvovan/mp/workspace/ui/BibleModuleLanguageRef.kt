/*
 * Exposes the controller's Bible module language lookup as a suspend function value; book number
 * and result are both nullable.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController

internal class BibleModuleLanguageRef(private val receiver: WorkspaceAppearanceStyleController) : suspend (String, Int?) -> String? {
	override suspend fun invoke(moduleAbbreviation: String, bookNumber: Int?) = receiver.bibleModuleLanguage(moduleAbbreviation, bookNumber)
}
