package ua.fenvovan.mp.domain.sync

/**
 * What the sync is currently doing.
 */
sealed interface SyncActivity {

    /** Sync is preparing before any path operation. */
    data object Preparing : SyncActivity

    /** Sync is waiting for the network. */
    data object WaitingForNetwork : SyncActivity

    /** An [operation] running on [path]. */
    data class PathOp(
        val path: String,
        val operation: SyncPathOperation,
    ) : SyncActivity
}
