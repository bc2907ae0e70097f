/*
 * Private handler that takes a profile cloud update and does nothing.
 */
package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.domain.sync.ActiveProfileCloudUpdate

private suspend fun SyncRepositoryImpl.onProfileCloudUpdate(update: ActiveProfileCloudUpdate) {
    // Intentionally does nothing.
}
