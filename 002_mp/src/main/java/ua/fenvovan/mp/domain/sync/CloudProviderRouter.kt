package ua.fenvovan.mp.domain.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.CloudStorageProvider

/**
 * Combines storage access with provider selection; the account-state and session members concern
 * the currently selected provider.
 */
interface CloudProviderRouter :
    CloudStorageProvider,
    ProviderSelectable {

    /** Account state of the selected provider. */
    val selectedAccountState: Flow<CloudAccountState>

    /**
     * Stored [CloudSyncPreferenceKeys.SELECTED_PROVIDER] as a hot [StateFlow], updated by
     * [ProviderSelectable.selectProvider].
     */
    val connectedProviderTypeFlow: StateFlow<CloudProviderType?>

    /** Synchronous UI snapshot of the account state of the current [connectedProviderType]. */
    fun snapshotUiAccountState(): CloudAccountState

    /** After auth or on Cloud screen attach; emits session for selected if any. */
    fun reconcileConnectedSession()

    suspend fun restoreSessionsIfNeeded()

    /**
     * Null when no provider is selected.
     */
    fun connectedProviderType(): CloudProviderType?
}
