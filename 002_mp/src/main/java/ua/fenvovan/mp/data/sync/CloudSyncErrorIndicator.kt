package ua.fenvovan.mp.data.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStatus

/**
 * Exposes whether a sync error indicator should be shown to the user,
 * based on the sync status reported by the repository.
 */
class CloudSyncErrorIndicator(
    private val syncRepository: SyncRepository,
    private val scope: CoroutineScope,
) {

    private val _visible = MutableStateFlow(false)

    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    fun start() {
        scope.launch {
            // Equal consecutive errors are collapsed, so after dismiss the indicator returns only
            // for a different error or one following a non-error status.
            syncRepository.syncStatus
                .map { it as? SyncStatus.Error }
                .distinctUntilChanged()
                .collect { error -> _visible.value = error != null }
        }
    }

    /** Hides the indicator after the user acknowledged it. */
    fun dismiss() {
        // Stays hidden until the status changes again.
        _visible.value = false
    }
}
