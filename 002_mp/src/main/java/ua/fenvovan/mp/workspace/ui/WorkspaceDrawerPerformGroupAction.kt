/*
 * Its body matches WorkspaceDrawerPerformAction: each call passes the stored handlers, Bible
 * reference and item to performAction, and it stores no group.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.bible.BibleReference

internal class WorkspaceDrawerPerformGroupAction(
    private val item: WorkspaceMenuItemDefinition,
    private val menuActions: WorkspaceMenuActionHandlers,
    private val currentBibleReference: BibleReference
) : () -> Unit {

    override fun invoke() {
        performAction(menuActions, currentBibleReference, item)
    }
}
