/*
 * Holds drag start, drag and end callbacks; by default these do nothing, and onDrag returns
 * Offset.Zero.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.ui.geometry.Offset

class PlatformScrollDragHandlers(
    val onDragStart: () -> Unit = {},
    val onDrag: (dragAmount: Offset) -> Offset = { Offset.Zero },
    val onDragEnd: () -> Unit = {},
)
