/*
 * Each call forwards the stored handlers, Bible reference and item to performLongAction, with the
 * same body as WorkspaceDrawerCheckedLongAction.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.bible.BibleReference

internal class WorkspaceDrawerPerformLongAction(
    private val item: WorkspaceMenuItemDefinition,
    private val menuActions: WorkspaceMenuActionHandlers,
    private val currentBibleReference: BibleReference
) : () -> Unit {

    override fun invoke() {
        performLongAction(menuActions, currentBibleReference, item)
    }
}
