package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.DrawerState

/** Opens the given drawer. */
internal suspend fun openDrawerSecond(drawerState: DrawerState) = drawerState.open()
