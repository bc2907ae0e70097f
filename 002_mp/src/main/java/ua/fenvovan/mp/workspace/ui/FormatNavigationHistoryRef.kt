/*
 * Formats a window's navigation history for copying through the controller, without suspending;
 * the result may be null.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.bible.WorkspaceBibleNavigationHistoryController

internal class FormatNavigationHistoryRef(private val receiver: WorkspaceBibleNavigationHistoryController) : (String) -> String? {
	override fun invoke(windowId: String) = receiver.formatNavigationHistoryForCopy(windowId)
}
