/*
 * Captures an arrangement, group and item so that a later call with a direction gets a new
 * arrangement from withGroupItemMoved and passes it, with the change callback, to
 * updateArrangement.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement

internal class WorkspaceDrawerMoveGroupItem(
    private val arrangement: MainMenuArrangement,
    private val group: WorkspaceMenuGroupDefinition,
    private val item: WorkspaceMenuItemDefinition,
    private val onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit
) : (Int) -> Unit {

    override fun invoke(direction: Int) {
        updateArrangement(
            onMainMenuArrangementChanged,
            WorkspaceMainMenuArrangements.withGroupItemMoved(arrangement, group.id, item.id, direction)
        )
    }
}
