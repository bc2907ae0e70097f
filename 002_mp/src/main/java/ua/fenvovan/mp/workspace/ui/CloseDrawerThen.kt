package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.DrawerState

/** Closes the drawer then runs [action] once the close has finished. */
internal suspend fun closeDrawerThen(
    drawerState: DrawerState,
    action: () -> Unit,
) {
    // action runs only after closeMainMenu returns, never alongside it.
    closeMainMenu(drawerState)
    action()
}
