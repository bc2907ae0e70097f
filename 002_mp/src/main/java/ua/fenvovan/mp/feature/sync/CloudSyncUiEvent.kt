package ua.fenvovan.mp.feature.sync

import ua.fenvovan.mp.domain.sync.CloudProviderType
import ua.fenvovan.mp.domain.sync.SyncDirection

/**
 * Inputs to the cloud sync screen. [Open] carries an optional preferred provider, an optional
 * bootstrap provider and an optional OAuth error message.
 */
sealed interface CloudSyncUiEvent {
    /**
     * Only the two provider ids must be given; an Open built without the rest starts two-way,
     * unpaused and with no OAuth error.
     */
    data class Open(
        val preferredProviderId: String?,
        val bootstrapProviderId: String?,
        val direction: SyncDirection = SyncDirection.TWO_WAY,
        val paused: Boolean = false,
        val oauthErrorMessage: String? = null,
    ) : CloudSyncUiEvent

    data object Close : CloudSyncUiEvent

    data class ProviderSelected(val type: CloudProviderType) : CloudSyncUiEvent
    data object BackToProviderSelection : CloudSyncUiEvent

    data object ConnectClicked : CloudSyncUiEvent
    data object DisconnectClicked : CloudSyncUiEvent
    data object CancelConnectClicked : CloudSyncUiEvent

    data object SyncNowClicked : CloudSyncUiEvent
    data object StopSyncClicked : CloudSyncUiEvent

    /**
     * Changes made on the screen, kept apart from the Host*Synced events below, which carry the
     * same settings as the host reports them.
     */
    data class DirectionChanged(val direction: SyncDirection) : CloudSyncUiEvent
    data class PauseChanged(val enabled: Boolean) : CloudSyncUiEvent

    /** Sync direction as reported by the host. */
    data class HostDirectionSynced(val direction: SyncDirection) : CloudSyncUiEvent
    /** Pause state as reported by the host. */
    data class HostPausedSynced(val enabled: Boolean) : CloudSyncUiEvent

    /** Request to copy the given error text. */
    data class CopyErrorText(val text: String) : CloudSyncUiEvent
}
