package ua.fenvovan.mp.data.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.CloudFileMetadata
import ua.fenvovan.mp.common.port.CloudFileReadResult
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.data.sync.dropbox.DropboxCloudStorageProvider
import ua.fenvovan.mp.data.sync.googledrive.GoogleDriveCloudStorageProvider
import ua.fenvovan.mp.data.sync.onedrive.OneDriveCloudStorageProvider
import ua.fenvovan.mp.domain.sync.CloudProviderRouter
import ua.fenvovan.mp.domain.sync.CloudProviderType

/**
 * [CloudProviderRouter] that resolves providers lazily from [providerFactories].
 * Provider instances are only created on first use.
 */
class RoutingCloudStorageProvider(
    private val providerFactories: Map<CloudProviderType, () -> CloudStorageProvider>,
    initialConnectedType: CloudProviderType? = null,
    initialSelectedType: CloudProviderType? = initialConnectedType,
) : CloudProviderRouter {
    private val instantiated = mutableMapOf<CloudProviderType, CloudStorageProvider>()

    /** Provider type of the session that serves [listFiles], [readFile] etc. */
    private val connectedType = MutableStateFlow<CloudProviderType?>(initialConnectedType)

    /** Provider type the user is picking / connecting. */
    private val selectedType = MutableStateFlow<CloudProviderType?>(
        when {
            // Selection falls back in order: the requested selection, then the connected type,
            // then the first factory key. Each must have a factory. With an empty factory map it
            // is null.
            initialSelectedType != null && initialSelectedType in providerFactories.keys -> initialSelectedType
            initialConnectedType != null && initialConnectedType in providerFactories.keys -> initialConnectedType
            else -> null
        } ?: providerFactories.keys.firstOrNull(),
    )

    /**
     * Fallback for consumers that follow the active (connected) session.
     * Prefer [selectedAccountState] in UI so disconnect reflects the selected provider.
     */
    override val accountState: Flow<CloudAccountState> = connectedType.flatMapLatest { type ->
        if (type == null) {
            flowOf(CloudAccountState.Disconnected)
        } else {
            // A connected type with no factory reports Disconnected rather than failing, so the
            // flow stays alive.
            provider(type)?.accountState ?: flowOf(CloudAccountState.Disconnected)
        }
    }

    /**
     * Account state of the selected provider ([selectedProviderType]), which may differ
     * from the connected session.
     */
    override val selectedAccountState: Flow<CloudAccountState> = selectedType.flatMapLatest { type ->
        if (type == null) {
            flowOf(CloudAccountState.Disconnected)
        } else {
            provider(type)?.accountState ?: flowOf(CloudAccountState.Disconnected)
        }
    }

    /** Provider type of the connected session. */
    override val connectedProviderTypeFlow: StateFlow<CloudProviderType?> = connectedType.asStateFlow()

    /** Instantiate and memoize a provider; null if there is no factory for [type]. */
    fun provider(type: CloudProviderType): CloudStorageProvider? {
        // Fast path: a memoized instance is returned without checking the factory map again.
        instantiated[type]?.let { return it }
        // A missing factory is not cached, so later calls look it up again.
        val factory = providerFactories[type] ?: return null
        // The factory runs only when no instance exists yet, so each type is built once per
        // router.
        return instantiated.getOrPut(type) { factory() }
    }

    /**
     * Cluster label for UI: connected provider first, otherwise the selection.
     */
    override fun snapshotUiAccountState(): CloudAccountState {
        // The connected session wins over the selection. With neither set, the label is
        // Disconnected.
        val type = connectedType.value ?: selectedType.value ?: return CloudAccountState.Disconnected
        return providerAccountState(type)
    }

    /**
     * Adopt the first provider that already reports a connected session, if none is connected yet.
     */
    override fun reconcileConnectedSession() {
        // An existing connection is kept even if another provider also reports Connected.
        if (connectedType.value != null) return
        // Iteration follows the key order of providerFactories, so the first connected provider in
        // that order is adopted. Checking a type instantiates its provider.
        for (type in providerFactories.keys) {
            if (providerAccountState(type) is CloudAccountState.Connected) {
                selectedType.value = type
                connectedType.value = type
                return
            }
        }
    }

    /** Restore stored sessions of each provider, then adopt any connected one. */
    override suspend fun restoreSessionsIfNeeded() {
        for (type in providerFactories.keys) {
            when (val p = provider(type)) {
                is DropboxCloudStorageProvider -> p.restoreSessionIfNeeded()
                is GoogleDriveCloudStorageProvider -> p.restoreSessionIfNeeded()
                is OneDriveCloudStorageProvider -> p.restoreSessionIfNeeded()
                else -> Unit
            }
        }
        // This runs after every provider has restored, so adoption sees the restored states.
        reconcileConnectedSession()
    }

    /** Account-state snapshot for [type]; Disconnected if the provider is unavailable. */
    private fun providerAccountState(type: CloudProviderType): CloudAccountState =
        provider(type)?.currentAccountState() ?: CloudAccountState.Disconnected

    override fun currentAccountState(): CloudAccountState = snapshotUiAccountState()

    override fun selectProvider(type: CloudProviderType) {
        // Types without a factory are ignored and the current selection is kept.
        if (type !in providerFactories.keys) return
        selectedType.value = type
    }

    override fun selectedProviderType(): CloudProviderType? = selectedType.value

    override fun connectedProviderType(): CloudProviderType? = connectedType.value

    /**
     * Mark [type] as both selected and connected, for a session that was established elsewhere.
     */
    fun adoptConnectedSession(type: CloudProviderType) {
        if (type !in providerFactories.keys) return
        selectedType.value = type
        connectedType.value = type
    }

    override suspend fun connect() {
        val type = selectedType.value ?: error("No cloud provider selected.")
        val target = provider(type) ?: error("Cloud provider $type is not available on this platform.")
        // At most one session at a time — tears down any other provider before connecting.
        for (other in providerFactories.keys) {
            if (other == type) continue
            val o = provider(other) ?: continue
            // first() takes the current state only. Checking every other type instantiates each of
            // those providers.
            val otherState = o.accountState.first()
            if (otherState is CloudAccountState.Connected || otherState is CloudAccountState.Connecting) {
                // A failing teardown is swallowed so it cannot block connecting the selected
                // provider.
                runCatching { o.disconnect() }
            }
        }
        // The connected type is updated only after connect() returns. If it throws, the previous
        // value stays, though other sessions may already be torn down.
        target.connect()
        connectedType.value = type
    }

    override suspend fun disconnect() {
        // The selection is targeted first, so disconnect acts on the provider the UI shows, even
        // when a different one is connected.
        val type = selectedType.value ?: connectedType.value ?: return
        provider(type)?.disconnect()
        // The connected type is cleared only if that provider was the one disconnected. If
        // disconnect() throws, nothing is cleared.
        if (connectedType.value == type) {
            connectedType.value = null
        }
    }

    override suspend fun listFiles(path: String): List<CloudFileMetadata> = connectedProvider().listFiles(path)

    override suspend fun readFile(path: String): ByteArray = connectedProvider().readFile(path)

    override suspend fun readFileStreaming(
        path: String,
        writeWindow: suspend (Long, ByteArray) -> Unit,
    ): CloudFileReadResult = connectedProvider().readFileStreaming(path, writeWindow)

    override suspend fun writeFile(path: String, data: ByteArray, modifiedAtMillis: Long?) =
        connectedProvider().writeFile(path, data, modifiedAtMillis)

    override suspend fun writeFileStreaming(
        path: String,
        sizeBytes: Long,
        modifiedAtMillis: Long?,
        readRange: suspend (offset: Long, length: Int) -> ByteArray,
    ) = connectedProvider().writeFileStreaming(path, sizeBytes, modifiedAtMillis, readRange)

    override suspend fun deleteFile(path: String) = connectedProvider().deleteFile(path)

    override suspend fun moveFile(from: String, to: String) = connectedProvider().moveFile(from, to)

    private fun connectedProvider(): CloudStorageProvider {
        // File operations always go to the connected session, never the selection.
        val type = connectedType.value ?: error("No cloud provider is connected.")
        return provider(type) ?: error("Connected cloud provider $type is not available.")
    }

    /**
     * Each wrapped factory returns the instance it was given, so provider() hands back that same
     * object.
     */
    companion object {
        /** Builds a lazy router from existing provider instances. */
        fun fromProviders(
            providers: Map<CloudProviderType, CloudStorageProvider>,
            initialConnectedType: CloudProviderType? = null,
            initialSelectedType: CloudProviderType? = initialConnectedType,
        ): RoutingCloudStorageProvider =
            RoutingCloudStorageProvider(
                providers.mapValues { (_, provider) -> { provider } },
                initialConnectedType = initialConnectedType,
                initialSelectedType = initialSelectedType,
            )
    }
}
