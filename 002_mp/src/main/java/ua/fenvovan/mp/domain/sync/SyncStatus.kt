/*
 * Represents the sync state as a sealed set of cases, so a `when` over them can be exhaustive.
 */
package ua.fenvovan.mp.domain.sync

sealed interface SyncStatus {
    data object LocalOnly : SyncStatus

    data class Syncing(
        val direction: SyncDirection,
        val activity: SyncActivity? = null,
    ) : SyncStatus

    data object Synced : SyncStatus

    data class Error(val userMessage: String) : SyncStatus
}
