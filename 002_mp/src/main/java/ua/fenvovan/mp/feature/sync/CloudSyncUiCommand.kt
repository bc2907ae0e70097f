/*
 * A closed set of commands, each carrying one sync preference value, so a `when` over them can be
 * exhaustive.
 */
package ua.fenvovan.mp.feature.sync

import ua.fenvovan.mp.domain.sync.SyncDirection

sealed interface CloudSyncUiCommand {
    /**
     * The provider id is nullable, so null is an allowed value.
     */
    data class PersistProviderPreference(val providerId: String?) : CloudSyncUiCommand
    data class PersistDirectionPreference(val direction: SyncDirection) : CloudSyncUiCommand
    data class PersistPausedPreference(val enabled: Boolean) : CloudSyncUiCommand
}
