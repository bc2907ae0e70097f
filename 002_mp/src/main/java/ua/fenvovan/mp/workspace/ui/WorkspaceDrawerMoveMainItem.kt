/*
 * Captures an arrangement and an item, so each call with a direction gets a new arrangement from
 * withMainItemMoved and passes it, with the change callback, to updateArrangement.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement

internal class WorkspaceDrawerMoveMainItem(
    private val arrangement: MainMenuArrangement,
    private val item: WorkspaceMenuItemDefinition,
    private val onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit
) : (Int) -> Unit {

    override fun invoke(direction: Int) {
        updateArrangement(
            onMainMenuArrangementChanged,
            WorkspaceMainMenuArrangements.withMainItemMoved(arrangement, item.id, direction)
        )
    }
}
