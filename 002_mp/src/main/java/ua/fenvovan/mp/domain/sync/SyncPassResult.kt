package ua.fenvovan.mp.domain.sync

/**
 * By default no remote deltas were seen, so an empty result reports none.
 */
data class SyncPassResult(
    val observedRemoteDeltas: Boolean = false,
)
