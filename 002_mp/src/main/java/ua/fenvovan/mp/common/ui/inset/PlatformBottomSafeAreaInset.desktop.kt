/*
 * Supplies the bottom safe-area inset in pixels.
 */
package ua.fenvovan.mp.common.ui.inset

import androidx.compose.runtime.Composable

/**
 * Always zero, so no bottom space is reserved.
 */
@Composable
internal fun platformBottomSafeAreaInsetPx(): Int = 0
