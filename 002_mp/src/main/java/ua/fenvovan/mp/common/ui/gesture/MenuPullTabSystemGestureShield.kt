/*
 * Hook that transforms the tab's modifier before the gesture detector is attached.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.ui.Modifier

fun interface MenuPullTabSystemGestureShield {
    fun Modifier.applyMenuPullTabSystemGestureShield(): Modifier
}
