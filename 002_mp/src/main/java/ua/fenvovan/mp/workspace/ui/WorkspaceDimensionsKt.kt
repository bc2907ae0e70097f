@file:JvmName("WorkspaceDimensionsKt")

package ua.fenvovan.mp.workspace.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

/**
 * Width of the drawer sheet: a fraction of the host width, capped by the maximum width and by
 * the width that leaves [WorkspaceDimensions.drawerMinUncoveredWidth] of the host visible, but
 * never below the minimum width. A non-positive host width gives the maximum width.
 */
fun WorkspaceDimensions.drawerSheetWidth(hostWidth: Dp): Dp {
    // Without this guard, a zero width would give 240dp instead of 300dp.
    if (hostWidth <= 0.dp) return drawerMaxWidth

    val fractionWidth = hostWidth * drawerWidthFraction
    val minimumWorkspaceWidth = hostWidth - drawerMinUncoveredWidth
    val availableSheetWidth = minOf(fractionWidth, drawerMaxWidth, minimumWorkspaceWidth)

    // Applied after the caps, so narrow hosts keep less than drawerMinUncoveredWidth visible: a
    // 280dp host gives 218.4dp, raised to 240dp, leaving 40dp.
    return availableSheetWidth.coerceAtLeast(drawerMinWidth)
}
