/*
 * Works like the select action, except the caller supplies the Boolean: invoke passes checked to
 * withMainItemSelection for the stored item, and updateArrangement gets the new arrangement with
 * the callback.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement

internal class WorkspaceDrawerSetMainItemChecked(
    private val arrangement: MainMenuArrangement,
    private val item: WorkspaceMenuItemDefinition,
    private val onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        updateArrangement(
            onMainMenuArrangementChanged,
            WorkspaceMainMenuArrangements.withMainItemSelection(arrangement, item.id, checked)
        )
    }
}
