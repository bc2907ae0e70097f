/*
 * Shield that returns the modifier unchanged, adding no system-gesture handling.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.ui.Modifier

internal object NoOpMenuPullTabSystemGestureShield : MenuPullTabSystemGestureShield {
    override fun Modifier.applyMenuPullTabSystemGestureShield(): Modifier = this
}
