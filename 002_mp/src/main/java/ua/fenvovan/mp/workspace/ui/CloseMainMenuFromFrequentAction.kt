package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.DrawerState

/** Closes the main drawer after a frequent action is selected. */
internal suspend fun closeMainMenuFromFrequentAction(drawerState: DrawerState) {
    // Delegates to closeMainMenu and returns only after that call does.
    closeMainMenu(drawerState)
}
