/*
 * Declares the commands that steer sync: direction, pause, cancelling a running sync, and an
 * immediate run.
 */
package ua.fenvovan.mp.domain.sync

interface SyncController {
    fun setDirection(direction: SyncDirection)
    fun setPaused(enabled: Boolean)
    fun cancelOngoingSync()
    fun syncNow()
}
