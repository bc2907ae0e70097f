/*
 * Bundles the move-resize active state, its optional toggle, and the window move callbacks.
 */
package ua.fenvovan.mp.workspace.ui

internal data class FreeformMoveResizeChrome(
    val isActive: Boolean,
    val onToggleMoveResizeMode: (() -> Unit)?,
    val move: FreeformWindowMoveCallbacks,
)
