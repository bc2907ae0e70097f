/*
 * Forwards each Boolean, unchanged, to the sync coordinator's setPaused, so callers toggle pausing
 * through a plain function.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.data.sync.SyncCoordinator

private class WorkspacePausedSetter(private val coordinator: SyncCoordinator) : (Boolean) -> Unit {
    override fun invoke(paused: Boolean) {
        coordinator.setPaused(paused)
    }
}
