/*
 * Optional callbacks for move start, each drag Offset, and move end.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.ui.geometry.Offset

internal data class FreeformWindowMoveCallbacks(
    val onMoveStart: (() -> Unit)?,
    val onMove: ((Offset) -> Unit)?,
    val onMoveEnd: (() -> Unit)?,
)
