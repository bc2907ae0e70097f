/*
 * Pairs a Density with a Float multiplier as one equality-comparable value.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.ui.unit.Density

internal data class CapturedInterfaceScaleLocals(
    val density: Density,
    val multiplier: Float,
)
