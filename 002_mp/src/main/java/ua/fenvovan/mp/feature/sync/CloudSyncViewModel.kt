/*
 * Drives the cloud sync screen. UI events come in through onEvent, and each handler updates one
 * MutableStateFlow of CloudSyncState, published as state. Persistence requests go out as one-shot
 * commands through a buffered channel. Opening the screen picks a provider, merges the port's
 * account snapshot with what the screen already showed, and starts coroutines that keep account
 * and sync status current until close cancels them. Connect, disconnect and cancel run in a
 * supervisor scope on the main dispatcher and raise busy while they work. When the storage
 * provider is a CloudProviderRouter, its connected session outranks the selected provider.
 */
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpLogger
import ua.fenvovan.mp.domain.sync.CloudProviderSupport
import ua.fenvovan.mp.domain.sync.ProviderSelectable
import ua.fenvovan.mp.domain.sync.SyncController
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.domain.sync.SyncRepository

/**
 * The two message strings become actionMessage when an operation fails. The persist callbacks are
 * called synchronously, unlike the commands channel. A non-null initialOpen is handled in init
 * through the same open path as an Open event.
 */
class CloudSyncViewModel(
    private val cloudStorageProvider: CloudStorageProvider,
    private val syncRepository: SyncRepository,
    private val syncCoordinator: SyncController,
    private val providerRegistrations: List<CloudProviderRegistration>,
    private val notImplementedMessage: String,
    private val connectFailedMessage: String,
    private val dispatcherProvider: DispatcherProvider,
    private val clipboard: Clipboard = NoOpClipboard,
    private val logger: Logger = NoOpLogger,
    private val directionDebounceMillis: Long = DIRECTION_DEBOUNCE_MILLIS,
    private val persistProviderPreferenceNow: (String) -> Unit = {},
    private val persistDirectionPreferenceNow: (SyncDirection) -> Unit = {},
    initialOpen: CloudSyncUiEvent.Open? = null,
) {
    // SupervisorJob keeps one failed launch from cancelling the other jobs started in this scope.
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    // Starts with only the registrations set; every other field keeps its CloudSyncState default
    // until open rebuilds the state.
    private val stateFlow = MutableStateFlow(
        CloudSyncState(
            providers = providerRegistrations,
        )
    )

    val state: StateFlow<CloudSyncState> = stateFlow.asStateFlow()

    // With a buffered channel, sends made while nobody collects wait in the buffer instead of
    // being dropped.
    private val commandsChannel = Channel<CloudSyncUiCommand>(Channel.BUFFERED)

    // receiveAsFlow hands each command to a single collector, so two collectors would split the
    // commands between them.
    val commands: Flow<CloudSyncUiCommand> = commandsChannel.receiveAsFlow()

    private var accountCollectJob: Job? = null

    private var syncStatusCollectJob: Job? = null

    // While this job is active, state.direction already shows the user's choice but
    // mechanicsDirection and the controller still hold the old one.
    private var directionDebounceJob: Job? = null

    private var sessionRestoreJob: Job? = null

    // Set while a connect attempt runs and nulled in that attempt's finally block; connect, open,
    // cancelConnect and disconnect read it to detect an attempt in flight.
    private var connectJob: Job? = null

    // Handlers run synchronously on the caller's thread; only the parts they launch move into
    // scope.
    fun onEvent(event: CloudSyncUiEvent) {
        when (event) {
            is CloudSyncUiEvent.Open -> open(event)
            CloudSyncUiEvent.Close -> close()
            is CloudSyncUiEvent.ProviderSelected -> selectProvider(event.type)
            CloudSyncUiEvent.BackToProviderSelection -> backToProviderSelection()
            CloudSyncUiEvent.ConnectClicked -> connect()
            CloudSyncUiEvent.DisconnectClicked -> disconnect()
            CloudSyncUiEvent.CancelConnectClicked -> cancelConnect()
            CloudSyncUiEvent.SyncNowClicked -> syncNow()
            CloudSyncUiEvent.StopSyncClicked -> stopSync()
            is CloudSyncUiEvent.DirectionChanged -> setDirection(event.direction)
            is CloudSyncUiEvent.PauseChanged -> setPaused(event.enabled)
            is CloudSyncUiEvent.HostDirectionSynced -> applyHostDirection(event.direction)
            is CloudSyncUiEvent.HostPausedSynced -> applyHostPaused(event.enabled)
            is CloudSyncUiEvent.CopyErrorText -> copyErrorText(event.text)
        }
    }

    // Placed after every property so the channel, job fields and state exist before open touches
    // them.
    init {
        initialOpen?.let(::open)
    }

    private fun open(event: CloudSyncUiEvent.Open) {
        // A pending debounced direction is dropped; event.direction replaces it a few lines below.
        directionDebounceJob?.cancel()
        directionDebounceJob = null
        val router = cloudStorageProvider as? CloudProviderRouter
        // Reconciled before connectedProviderType is read, so the selection below sees the
        // router's current session.
        router?.reconcileConnectedSession()
        val connectedFromRouter = router?.connectedProviderType()
            ?.takeIf { connected -> providerRegistrations.any { it.type == connected } }
        // A bootstrap or profile id counts only if it parses, is registered and is not
        // NOT_IMPLEMENTED.
        val bootstrapProvider = CloudProviderType.fromStorageId(event.bootstrapProviderId)
            ?.takeIf { bootstrap ->
                providerRegistrations.any {
                    it.type == bootstrap && it.support != CloudProviderSupport.NOT_IMPLEMENTED
                }
            }
        val preferredFromProfile = CloudProviderType.fromStorageId(event.preferredProviderId)
            ?.takeIf { preferredId ->
                providerRegistrations.any {
                    it.type == preferredId && it.support != CloudProviderSupport.NOT_IMPLEMENTED
                }
            }
        // Precedence goes router session, bootstrap id, profile preference, first implemented
        // registration, then any registration; null only when providerRegistrations is empty. For
        // example, with no session, an unknown bootstrap id and a NOT_IMPLEMENTED preference, the
        // first implemented registration wins.
        val selected = connectedFromRouter
            ?: bootstrapProvider
            ?: preferredFromProfile
            ?: providerRegistrations.firstOrNull { it.support != CloudProviderSupport.NOT_IMPLEMENTED }?.type
            ?: providerRegistrations.firstOrNull()?.type
        if (selected != null) {
            if (router != null) {
                router.selectProvider(selected)
            } else {
                (cloudStorageProvider as? ProviderSelectable)?.selectProvider(selected)
            }
        }
        // Applied directly rather than debounced, because the debounce was cancelled above.
        syncCoordinator.setDirection(event.direction)
        syncCoordinator.setPaused(event.paused)
        val accountFromPort = snapshotUiAccountState()
        val connectJobActive = connectJob?.isActive == true
        val hasSessionHint = connectedFromRouter != null || bootstrapProvider != null
        // A disconnected snapshot may only mean the session is not restored yet.
        val mergedAccount = when {
            // For example, if the port reports Disconnected while the screen last showed
            // Connected, Connected is kept. With a router session or bootstrap hint, Connecting is
            // shown until the restore job below applies the real snapshot.
            accountFromPort is CloudAccountState.Connected -> accountFromPort
            connectJobActive -> CloudAccountState.Connecting
            accountFromPort is CloudAccountState.Disconnected -> {
                when {
                    stateFlow.value.accountState is CloudAccountState.Connected ->
                        stateFlow.value.accountState
                    hasSessionHint -> CloudAccountState.Connecting
                    else -> CloudAccountState.Disconnected
                }
            }
            else -> accountFromPort
        }
        // An OAuth error alone is enough to open the PROVIDER page, so the message is visible
        // where it applies.
        val hasConnectedSessionHint = connectedFromRouter != null ||
            mergedAccount is CloudAccountState.Connected ||
            mergedAccount is CloudAccountState.Connecting ||
            event.oauthErrorMessage != null
        val initialPage = when {
            hasConnectedSessionHint -> CloudSyncState.Page.PROVIDER
            else -> stateFlow.value.page
        }
        // The state is rebuilt rather than copied, so fields not listed return to defaults. Sync
        // status and last sync time are carried over, and busy reflects a connect already in
        // flight.
        stateFlow.value = CloudSyncState(
            providers = providerRegistrations,
            selectedProvider = selected,
            connectedProvider = connectedFromRouter,
            accountState = mergedAccount,
            syncStatus = stateFlow.value.syncStatus,
            lastSuccessfulSyncAtMillis = stateFlow.value.lastSuccessfulSyncAtMillis,
            busy = connectJobActive,
            actionMessage = event.oauthErrorMessage,
            direction = event.direction,
            mechanicsDirection = event.direction,
            paused = event.paused,
            page = initialPage,
        )
        // Collection starts before the restore, so router changes made during the restore reach
        // state.
        startAccountCollection()
        sessionRestoreJob?.cancel()
        // The snapshot is applied explicitly after the restore because distinctUntilChanged may
        // suppress an unchanged emission, which would leave the provisional Connecting from above
        // in place.
        sessionRestoreJob = scope.launch {
            router?.restoreSessionsIfNeeded()
            applyAccountState(snapshotUiAccountState())
        }
        syncStatusCollectJob?.cancel()
        // Each open cancels the previous collectors first, so repeated Open events never stack
        // collectors. combine emits only once both flows have produced a value.
        syncStatusCollectJob = scope.launch {
            combine(
                syncRepository.syncStatus,
                syncRepository.lastSuccessfulSyncAtMillis,
            ) { status, lastSuccessfulAt -> status to lastSuccessfulAt }
                .collect { (syncStatus, lastSuccessfulAt) ->
                    stateFlow.update {
                        it.copy(
                            syncStatus = syncStatus,
                            lastSuccessfulSyncAtMillis = lastSuccessfulAt,
                        )
                    }
                }
        }
    }

    // distinctUntilChanged skips equal consecutive states, so applyAccountState and its provider
    // reselection run only on real changes.
    private fun startAccountCollection() {
        accountCollectJob?.cancel()
        accountCollectJob = scope.launch {
            observeUiAccountState()
                .distinctUntilChanged()
                .collect { accountState ->
                    applyAccountState(accountState)
                }
        }
    }

    // Without a router, the port's own accountState is used; with one, three router flows are
    // combined through uiAccountStateOf.
    private fun observeUiAccountState(): Flow<CloudAccountState> {
        val router = cloudStorageProvider as? CloudProviderRouter
            ?: return cloudStorageProvider.accountState
        return combine(
            router.selectedAccountState,
            router.accountState,
            router.connectedProviderTypeFlow,
        ) { selectedState, connectionState, connectedType ->
            uiAccountStateOf(
                selectedState = selectedState,
                connectionState = connectionState,
                connectedType = connectedType,
            )
        }
    }

    // Non-suspending counterpart of observeUiAccountState, used wherever a one-off current value
    // is needed.
    private fun snapshotUiAccountState(): CloudAccountState {
        val router = cloudStorageProvider as? CloudProviderRouter
        if (router != null) {
            return router.snapshotUiAccountState()
        }
        return cloudStorageProvider.currentAccountState()
    }

    // The connected provider is the router's connected type if it is registered. Failing that, the
    // selected provider is used while the state is Connected or Connecting. For example, with no
    // router, Connecting and selection X give connectedProvider X, and X is reselected on the
    // port. When Disconnected, it is null and the selection is kept.
    private fun applyAccountState(accountState: CloudAccountState) {
        val router = cloudStorageProvider as? CloudProviderRouter
        val connectedProvider = router?.connectedProviderType()
            ?.takeIf { providerRegistrations.any { provider -> provider.type == it } }
            ?: accountState.takeIf {
                it is CloudAccountState.Connected || it == CloudAccountState.Connecting
            }?.let { stateFlow.value.selectedProvider }
        if (connectedProvider != null) {
            if (router != null) {
                router.selectProvider(connectedProvider)
            } else {
                (cloudStorageProvider as? ProviderSelectable)?.selectProvider(connectedProvider)
            }
        }
        stateFlow.update {
            it.copy(
                accountState = accountState,
                connectedProvider = connectedProvider,
                selectedProvider = connectedProvider ?: it.selectedProvider,
                actionMessage = if (accountState is CloudAccountState.Connected) {
                    null
                } else {
                    it.actionMessage
                },
            )
        }
    }

    private fun close() {
        // Read before the cancel below, because after cancelling, isActive is false and the
        // pending direction would be lost.
        val pendingDirection = stateFlow.value.direction.takeIf { directionDebounceJob?.isActive == true }
        directionDebounceJob?.cancel()
        directionDebounceJob = null
        if (pendingDirection != null) {
            syncCoordinator.setDirection(pendingDirection)
            stateFlow.update { it.copy(mechanicsDirection = pendingDirection) }
            // Persisted directly: the host stops collecting commands when it closes the view model.
            persistDirectionPreferenceNow(pendingDirection)
        }
        // These observers are restarted only by the next open.
        sessionRestoreJob?.cancel()
        sessionRestoreJob = null
        accountCollectJob?.cancel()
        accountCollectJob = null
        syncStatusCollectJob?.cancel()
        syncStatusCollectJob = null
    }

    private fun selectProvider(type: CloudProviderType) {
        // Unregistered types and types the state marks as not selectable are ignored without any
        // change.
        if (providerRegistrations.none { it.type == type }) return
        if (!stateFlow.value.isProviderSelectable(type)) return
        (cloudStorageProvider as? ProviderSelectable)?.selectProvider(type)
        stateFlow.update {
            it.copy(
                selectedProvider = type,
                accountState = snapshotUiAccountState(),
                actionMessage = null,
                page = CloudSyncState.Page.PROVIDER,
            )
        }
        persistSelectedProvider(type)
    }

    private fun backToProviderSelection() {
        stateFlow.update { current ->
            if (!current.canReturnToProviderSelection) {
                current
            } else {
                current.copy(
                    page = CloudSyncState.Page.PROVIDER_SELECTION,
                    actionMessage = null,
                )
            }
        }
    }

    private fun persistSelectedProvider(type: CloudProviderType) {
        val providerId = type.toStorageId()
        persistProviderPreferenceNow(providerId)
    }

    private fun setDirection(direction: SyncDirection) {
        // The UI shows the choice at once; the controller sees it only after the delay. With the
        // 400 ms default, changes at 0 ms and 300 ms apply only the second, at 700 ms.
        stateFlow.update { it.copy(direction = direction) }
        directionDebounceJob?.cancel()
        directionDebounceJob = scope.launch {
            delay(directionDebounceMillis)
            syncCoordinator.setDirection(direction)
            stateFlow.update { it.copy(mechanicsDirection = direction) }
            emitCommand(CloudSyncUiCommand.PersistDirectionPreference(direction))
        }
    }

    // Host values are already persisted, so no command is sent. Cancelling the debounce keeps an
    // older user change from overwriting the host's direction.
    private fun applyHostDirection(direction: SyncDirection) {
        directionDebounceJob?.cancel()
        directionDebounceJob = null
        syncCoordinator.setDirection(direction)
        stateFlow.update {
            it.copy(
                direction = direction,
                mechanicsDirection = direction,
            )
        }
    }

    private fun setPaused(enabled: Boolean) {
        // Not debounced: the controller, state and persistence command all follow immediately.
        syncCoordinator.setPaused(enabled)
        stateFlow.update { it.copy(paused = enabled) }
        emitCommand(CloudSyncUiCommand.PersistPausedPreference(enabled))
    }

    private fun applyHostPaused(enabled: Boolean) {
        syncCoordinator.setPaused(enabled)
        stateFlow.update { it.copy(paused = enabled) }
    }

    private fun connect() {
        val current = stateFlow.value
        // A second click while busy or mid-connect is ignored.
        if (current.busy || connectJob?.isActive == true) {
            return
        }
        val selected = current.selectedProvider ?: return
        val registration = current.providers.firstOrNull { it.type == selected } ?: return
        // NOT_IMPLEMENTED shows its message and starts no job.
        if (registration.support == CloudProviderSupport.NOT_IMPLEMENTED) {
            stateFlow.update { it.copy(actionMessage = notImplementedMessage) }
            return
        }
        // The choice is persisted before the attempt, so it survives even a failed connect.
        persistSelectedProvider(selected)
        logger.log("Cloud sync connect clicked: provider=${selected.toStorageId()}")
        connectJob?.cancel()
        connectJob = scope.launch {
            stateFlow.update {
                it.copy(
                    busy = true,
                    accountState = CloudAccountState.Connecting,
                    actionMessage = null,
                )
            }
            try {
                // If stopping the sync or clearing history throws, the port's connect is skipped
                // and the error branch shows the message.
                syncCoordinator.cancelOngoingSync()
                syncRepository.clearLocalSyncHistory()
                cloudStorageProvider.connect()
                logger.log("Cloud sync connect finished: provider=${selected.toStorageId()}")
            } catch (cancelled: CancellationException) {
                logger.log("Cloud sync connect cancelled: provider=${selected.toStorageId()}")
                withContext(NonCancellable) {
                    cloudStorageProvider.disconnect()
                }
                throw cancelled
            } catch (error: Exception) {
                logger.log(
                    "Cloud sync connect failed: provider=${selected.toStorageId()}, " +
                        "error=${error::class.simpleName}: ${error.message.orEmpty()}"
                )
                stateFlow.update {
                    it.copy(
                        actionMessage = error.message?.takeIf { message ->
                            message.isNotBlank()
                        } ?: connectFailedMessage
                    )
                }
            } finally {
                // Runs after success, failure and cancellation. connectJob is nulled first so
                // later open calls do not treat this attempt as active. busy is cleared last.
                connectJob = null
                applyAccountState(snapshotUiAccountState())
                val router = cloudStorageProvider as? CloudProviderRouter
                // The router's connected type is preferred; without a router, the selected
                // provider is persisted only if the final state is Connected.
                val connectedProvider = router?.connectedProviderType() ?: stateFlow.value.selectedProvider
                if (stateFlow.value.accountState is CloudAccountState.Connected && connectedProvider != null) {
                    persistSelectedProvider(connectedProvider)
                }
                stateFlow.update { it.copy(busy = false) }
            }
        }
    }

    // With an attempt running, cancelling it is enough, because connect's catch disconnects.
    // Otherwise a leftover Connecting state is settled: a restored session is kept, and anything
    // else is disconnected.
    private fun cancelConnect() {
        val job = connectJob
        if (job?.isActive == true) {
            logger.log("Cloud sync connect cancel clicked")
            job.cancel()
            return
        }
        scope.launch {
            stateFlow.update { it.copy(busy = true, actionMessage = null) }
            try {
                (cloudStorageProvider as? CloudProviderRouter)?.restoreSessionsIfNeeded()
                val account = snapshotUiAccountState()
                if (account is CloudAccountState.Connected) {
                    applyAccountState(account)
                } else {
                    // Disconnect failures are swallowed; the snapshot below decides what the
                    // screen shows.
                    runCatching {
                        cloudStorageProvider.disconnect()
                    }
                    applyAccountState(snapshotUiAccountState())
                }
            } finally {
                stateFlow.update { it.copy(busy = false) }
                // Ensures the screen is never left showing Connecting once this cleanup ends.
                if (stateFlow.value.accountState is CloudAccountState.Connecting) {
                    stateFlow.update { it.copy(accountState = CloudAccountState.Disconnected) }
                }
            }
        }
    }

    private fun disconnect() {
        // While an operation is busy, disconnect acts as cancel and leaves the account to
        // cancelConnect.
        if (stateFlow.value.busy || connectJob?.isActive == true) {
            cancelConnect()
            return
        }
        scope.launch {
            stateFlow.update { it.copy(busy = true, actionMessage = null) }
            try {
                syncCoordinator.cancelOngoingSync()
                syncRepository.clearSyncStatusToLocalOnly()
                cloudStorageProvider.disconnect()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                stateFlow.update {
                    it.copy(
                        actionMessage = error.message?.takeIf { message ->
                            message.isNotBlank()
                        } ?: connectFailedMessage,
                    )
                }
            } finally {
                // Repeated in finally so the repository returns to local-only even if the
                // disconnect throws.
                syncRepository.clearSyncStatusToLocalOnly()
                applyAccountState(snapshotUiAccountState())
                // Written directly instead of waiting for the repository flow, whose collector may
                // already be cancelled by close.
                stateFlow.update {
                    it.copy(
                        busy = false,
                        syncStatus = SyncStatus.LocalOnly,
                        lastSuccessfulSyncAtMillis = null,
                    )
                }
            }
        }
    }

    private fun syncNow() {
        syncCoordinator.syncNow()
    }

    private fun stopSync() {
        syncCoordinator.cancelOngoingSync()
    }

    private fun copyErrorText(text: String) {
        // Surrounding whitespace is dropped, and blank text never reaches the clipboard.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        clipboard.copyText(trimmed)
    }

    private fun emitCommand(command: CloudSyncUiCommand) {
        // Sending in a coroutine keeps callers non-suspending; a full buffer suspends only this
        // launch.
        scope.launch {
            commandsChannel.send(command)
        }
    }

    companion object {
        /**
         * Default debounce for direction changes, in milliseconds.
         */
        const val DIRECTION_DEBOUNCE_MILLIS: Long = 400L
    }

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

    // Same sequence as open's restore job: restore router sessions, then apply the fresh snapshot.
    private suspend fun restoreSessionsAndApplyState() {
        val router = cloudStorageProvider as? CloudProviderRouter
        router?.restoreSessionsIfNeeded()
        applyAccountState(snapshotUiAccountState())
    }

    private suspend fun restoreOpenedSession(router: CloudProviderRouter?) {
        router?.restoreSessionsIfNeeded()
        // Reconciled after the restore, so the connected type read next reflects the restored
        // sessions.
        router?.reconcileConnectedSession()
        // Only a connected provider that is still registered gets selected.
        val selectedProvider = router?.connectedProviderType()
            ?.takeIf { provider -> providerRegistrations.any { registration -> registration.type == provider } }
        if (selectedProvider != null) {
            // The router is non-null here because selectedProvider can only be non-null when it
            // came from the router.
            router.selectProvider(selectedProvider)
        }
        applyAccountState(snapshotUiAccountState())
        // connectedProvider ends up as the router's registered connected type or null, replacing
        // what applyAccountState just wrote.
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

    // Suspends until cancelled, passing each status and time pair to OpenStatusCollector.
    private suspend fun collectSyncStatus() {
        syncRepository.syncStatus
            .combine(syncRepository.lastSuccessfulSyncAtMillis) { status, lastSyncAt -> status to lastSyncAt }
            .collect(OpenStatusCollector())
    }

    // Forwards every emission without deduplication, unlike startAccountCollection.
    private inner class AccountStateCollector : FlowCollector<CloudAccountState> {
        override suspend fun emit(value: CloudAccountState) {
            applyAccountState(value)
        }
    }

    private inner class OpenStatusCollector : FlowCollector<Pair<SyncStatus, Long?>> {
        override suspend fun emit(value: Pair<SyncStatus, Long?>) {
            val status = value.first
            val lastSyncAt = value.second
            // The account check reads the state inside update, so it uses the latest value. Error
            // while Disconnected becomes LocalOnly; Error while Connected stays Error.
            stateFlow.update { state ->
                state.copy(
                    // Sync errors are shown as local-only while no account is connected.
                    syncStatus = status.takeUnless {
                        it is SyncStatus.Error && state.accountState !is CloudAccountState.Connected
                    } ?: SyncStatus.LocalOnly,
                    lastSuccessfulSyncAtMillis = lastSyncAt,
                )
            }
        }
    }
}

/**
 * The connected session wins over the selection, as in [CloudProviderRouter.snapshotUiAccountState]:
 * with a connected provider its state is shown, otherwise the selected provider's.
 */
private fun uiAccountStateOf(
    selectedState: CloudAccountState,
    connectionState: CloudAccountState,
    connectedType: CloudProviderType?,
): CloudAccountState = if (connectedType != null) connectionState else selectedState
