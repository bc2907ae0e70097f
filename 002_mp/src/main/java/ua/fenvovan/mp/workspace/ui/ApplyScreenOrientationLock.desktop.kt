/*
 * Desktop version that accepts an orientation lock but applies nothing.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock

@Composable
internal fun ApplyScreenOrientationLock(lock: ScreenOrientationLock) {
}
