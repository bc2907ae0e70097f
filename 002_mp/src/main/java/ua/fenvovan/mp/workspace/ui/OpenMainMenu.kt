/*
 * Suspends while the drawer animates open, returning once it is open.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.DrawerState

internal suspend fun openMainMenu(drawerState: DrawerState) {
    drawerState.open()
}
