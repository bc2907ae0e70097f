/*
 * Move-resize mode exits once idle time reaches 5000 ms; at 4999 ms it stays.
 */
package ua.fenvovan.mp.workspace.ui

internal const val FreeformMoveResizeIdleTimeoutMs: Long = 5_000

internal fun shouldExitFreeformMoveResizeMode(idleElapsedMs: Long): Boolean {
    return idleElapsedMs >= FreeformMoveResizeIdleTimeoutMs
}
