/*
 * A no-argument callback that calls withMainItemSelection for the stored item with a fixed false
 * flag, then passes the new arrangement and the change callback to updateArrangement.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement

internal class WorkspaceDrawerSelectMainItemAction(
    private val arrangement: MainMenuArrangement,
    private val item: WorkspaceMenuItemDefinition,
    private val onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit
) : () -> Unit {

    override fun invoke() {
        updateArrangement(
            onMainMenuArrangementChanged,
            WorkspaceMainMenuArrangements.withMainItemSelection(arrangement, item.id, false)
        )
    }
}
