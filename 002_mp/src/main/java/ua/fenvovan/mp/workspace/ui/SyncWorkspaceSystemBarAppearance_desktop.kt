/*
 * Takes a bar color and a hide flag but does nothing with either.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun SyncWorkspaceSystemBarAppearance(
    navigationBarColor: Color,
    hideSystemBars: Boolean = false,
) {
}
