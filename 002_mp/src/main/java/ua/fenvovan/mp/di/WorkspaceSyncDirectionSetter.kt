/*
 * Passes each chosen sync direction straight to the sync coordinator, so callers can change it
 * through a plain function.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.data.sync.SyncCoordinator
import ua.fenvovan.mp.domain.sync.SyncDirection

private class WorkspaceSyncDirectionSetter(private val coordinator: SyncCoordinator) : (SyncDirection) -> Unit {
    override fun invoke(direction: SyncDirection) {
        coordinator.setDirection(direction)
    }
}
