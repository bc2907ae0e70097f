/*
 * Exposes closing the main menu as a suspending extension on the drawer state, delegating to
 * closeMainMenu.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.DrawerState

internal suspend fun DrawerState.closeMainMenuAction() {
    closeMainMenu(this)
}
