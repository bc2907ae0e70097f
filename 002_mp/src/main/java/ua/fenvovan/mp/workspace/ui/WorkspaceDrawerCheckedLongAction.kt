/*
 * Binds a menu item, action handlers and Bible reference into a no-argument callback that hands
 * all three to performLongAction.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.bible.BibleReference

internal class WorkspaceDrawerCheckedLongAction(
    private val item: WorkspaceMenuItemDefinition,
    private val menuActions: WorkspaceMenuActionHandlers,
    private val currentBibleReference: BibleReference
) : () -> Unit {

    override fun invoke() {
        performLongAction(menuActions, currentBibleReference, item)
    }
}
