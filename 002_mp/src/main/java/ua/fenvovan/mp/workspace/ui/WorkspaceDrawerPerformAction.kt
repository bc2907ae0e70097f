/*
 * Binds an item, action handlers and Bible reference into a no-argument callback that hands all
 * three to performAction on each call.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.bible.BibleReference

internal class WorkspaceDrawerPerformAction(
    private val item: WorkspaceMenuItemDefinition,
    private val menuActions: WorkspaceMenuActionHandlers,
    private val currentBibleReference: BibleReference
) : () -> Unit {

    override fun invoke() {
        performAction(menuActions, currentBibleReference, item)
    }
}
