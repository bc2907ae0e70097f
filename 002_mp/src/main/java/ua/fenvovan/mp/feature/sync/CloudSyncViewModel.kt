package ua.fenvovan.mp.feature.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.domain.sync.CloudProviderRegistration
import ua.fenvovan.mp.domain.sync.CloudProviderRouter
import ua.fenvovan.mp.domain.sync.CloudProviderType
import ua.fenvovan.mp.domain.sync.SyncStatus

/**
 * Sync screen state holder. With no provider registrations, a restored connection is never
 * selected or shown as connected.
 */
internal class CloudSyncViewModel(
    private val cloudStorageProvider: CloudStorageProvider,
    private val syncEngine: SyncEngine,
    private val providerRegistrations: List<CloudProviderRegistration> = emptyList(),
) {
    private val stateFlow = MutableStateFlow(CloudSyncState())
    val state: StateFlow<CloudSyncState> = stateFlow.asStateFlow()

    // While a provider is connected its account is shown, otherwise the selected provider's one.
    private fun observeUiAccountState(
        selectedAccountState: Flow<CloudAccountState>,
        connectedAccountState: Flow<CloudAccountState>,
        connectedProviderType: Flow<CloudProviderType?>,
    ): Flow<CloudAccountState> =
        combine(
            selectedAccountState,
            connectedAccountState,
            connectedProviderType,
        ) { selectedAccount, connectedAccount, connectedType ->
            if (connectedType != null) connectedAccount else selectedAccount
        }

    private suspend fun restoreSessionsAndApplyState() {
        // Only a CloudProviderRouter has sessions to restore. Other providers go straight to the
        // account snapshot.
        val router = cloudStorageProvider as? CloudProviderRouter
        router?.restoreSessionsIfNeeded()
        applyAccountState(snapshotUiAccountState())
    }

    private suspend fun restoreOpenedSession(router: CloudProviderRouter?) {
        router?.restoreSessionsIfNeeded()
        // Reconciled before the connected type is read below, so the selection reflects the
        // reconciled session.
        router?.reconcileConnectedSession()
        // Only a connected provider that is still registered gets selected.
        val selectedProvider = router?.connectedProviderType()
            ?.takeIf { provider -> providerRegistrations.any { registration -> registration.type == provider } }
        if (selectedProvider != null) {
            router?.selectProvider(selectedProvider)
        }
        applyAccountState(snapshotUiAccountState())
        // A connected type that is not registered leaves connectedProvider null, while
        // selectedProvider and page keep their current values.
        stateFlow.update { state ->
            state.copy(
                selectedProvider = selectedProvider ?: state.selectedProvider,
                connectedProvider = selectedProvider,
                page = if (selectedProvider != null) {
                    CloudSyncState.Page.PROVIDER
                } else {
                    state.page
                },
            )
        }
    }

    private suspend fun collectSyncStatus() {
        // Suspends while the flows emit. combine emits nothing until both status and lastSyncAt
        // have emitted at least once.
        syncEngine.status
            .combine(syncEngine.lastSyncAt) { status, lastSyncAt -> status to lastSyncAt }
            .collect(OpenStatusCollector())
    }

    private inner class AccountStateCollector : FlowCollector<CloudAccountState> {
        override suspend fun emit(value: CloudAccountState) {
            applyAccountState(value)
        }
    }

    private inner class OpenStatusCollector : FlowCollector<Pair<SyncStatus, Long?>> {
        override suspend fun emit(value: Pair<SyncStatus, Long?>) {
            val status = value.first
            val lastSyncAt = value.second
            // accountState is read when each status arrives. A later account change does not
            // re-check an error already mapped.
            stateFlow.update { state ->
                state.copy(
                    // Sync errors are shown as local-only while no account is connected.
                    syncStatus = status.takeUnless {
                        it is SyncStatus.Error && state.accountState !is CloudAccountState.Connected
                    } ?: SyncStatus.LocalOnly,
                    lastSyncAt = lastSyncAt,
                )
            }
        }
    }
}
