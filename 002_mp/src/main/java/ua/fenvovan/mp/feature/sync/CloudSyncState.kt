/*
 * Holds the immutable UI state of the cloud sync screen and derives from it which provider can be
 * picked and which actions are enabled. Locking hinges on account state: the selection is frozen
 * while the account is connecting or connected, or while a provider is marked connected. Each
 * action flag also checks busy, paused or sync status.
 */
package ua.fenvovan.mp.feature.sync

import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.domain.sync.CloudProviderRegistration
import ua.fenvovan.mp.domain.sync.CloudProviderSupport
import ua.fenvovan.mp.domain.sync.CloudProviderType
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.domain.sync.SyncStatus

data class CloudSyncState(
    val providers: List<CloudProviderRegistration> = emptyList(),
    val selectedProvider: CloudProviderType? = null,
    val connectedProvider: CloudProviderType? = null,
    val accountState: CloudAccountState = CloudAccountState.Disconnected,
    val syncStatus: SyncStatus = SyncStatus.LocalOnly,
    val lastSuccessfulSyncAtMillis: Long? = null,
    val busy: Boolean = false,
    val actionMessage: String? = null,
    val direction: SyncDirection = SyncDirection.TWO_WAY,
    val mechanicsDirection: SyncDirection = SyncDirection.TWO_WAY,
    val paused: Boolean = false,
    val page: Page = Page.PROVIDER_SELECTION,
) {
    /**
     * Null when no provider is selected or when the selected type has no entry in providers; if
     * types repeat, the first match wins.
     */
    val selectedRegistration: CloudProviderRegistration?
        get() = providers.firstOrNull { it.type == selectedProvider }

    val providerSelectionLocked: Boolean
        get() = connectedProvider != null ||
            accountState is CloudAccountState.Connected ||
            accountState is CloudAccountState.Connecting

    val canReturnToProviderSelection: Boolean
        get() = !providerSelectionLocked

    val isConnecting: Boolean
        get() = accountState is CloudAccountState.Connecting

    val isSyncing: Boolean
        get() = syncStatus is SyncStatus.Syncing

    val showsDisconnectAction: Boolean
        get() = accountState is CloudAccountState.Connected

    val showsCancelConnectAction: Boolean
        get() = isConnecting

    /**
     * Connect needs a selected, implemented provider and no connection that exists or is in
     * progress; for example, a Connected account yields false even when not busy.
     */
    val canConnect: Boolean
        get() = !busy &&
            selectedProvider != null &&
            !selectedIsNotImplemented &&
            !showsDisconnectAction &&
            !showsCancelConnectAction

    val canDisconnect: Boolean
        get() = !busy && showsDisconnectAction

    /**
     * Unlike the other actions, cancelling ignores busy, so a connection attempt can still be
     * cancelled while another action is running.
     */
    val canCancelConnect: Boolean
        get() = showsCancelConnectAction

    val canSyncNow: Boolean
        get() = !busy && !paused && accountState is CloudAccountState.Connected

    val canStopSync: Boolean
        get() = !busy && isSyncing

    val canTogglePause: Boolean
        get() = !busy && accountState is CloudAccountState.Connected

    val selectedIsNotImplemented: Boolean
        get() = selectedRegistration?.support == CloudProviderSupport.NOT_IMPLEMENTED

    fun isProviderSelectable(type: CloudProviderType): Boolean {
        // A type that is missing from providers or marked NOT_IMPLEMENTED is never selectable,
        // even when it is the locked provider.
        val provider = providers.firstOrNull { it.type == type } ?: return false
        if (provider.support == CloudProviderSupport.NOT_IMPLEMENTED) return false
        if (!providerSelectionLocked) return true
        // While locked, only the connected (or else the selected) provider stays selectable
        val lockedProvider = connectedProvider ?: selectedProvider
        return lockedProvider == type
    }

    enum class Page {
        PROVIDER_SELECTION,
        PROVIDER,
    }
}
