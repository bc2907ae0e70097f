/*
 * Opens the Material 3 navigation drawer, suspending until its open animation ends.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.DrawerState

private suspend fun openNavigationDrawer(drawerState: DrawerState) {
    drawerState.open()
}
