/*
 * Suspending wrapper that only delegates to closeMainMenu with the drawer state.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.DrawerState

private suspend fun closeMainMenuFromHandler(drawerState: DrawerState) {
    closeMainMenu(drawerState)
}
