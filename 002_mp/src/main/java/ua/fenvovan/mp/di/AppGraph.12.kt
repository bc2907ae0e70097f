/*
 * Runs app-wide lifecycle work on a shared background scope. Exit and restart both wait for any
 * pending settings flush from the workspace view model before acting. Exit then releases the
 * SQLite read caches, optionally clears cache storage, and persists the ring-buffer log. After
 * that it stops TTS and background keep-alive and calls the exiter.
 */
package ua.fenvovan.mp.di

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.diagnostics.DiagnosticLogPaths
import ua.fenvovan.mp.common.diagnostics.RingBufferFileLogger
import ua.fenvovan.mp.common.diagnostics.StartupProcessLogger
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sync.SyncCoordinator
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.sync.CloudProviderType
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.workspace.WorkspaceViewModel

internal class AppGraph(
    internal val dependencies: AppDependencies,
) {
    /**
     * A SupervisorJob keeps one failing child from cancelling the other launched jobs. The IO
     * dispatcher is the default for every launch here.
     */
    internal val backgroundScope = CoroutineScope(SupervisorJob() + dependencies.dispatcherProvider.io)

    /**
     * When this is still null, the safe calls below skip the settings-flush wait entirely.
     */
    private var workspaceViewModelInstance: WorkspaceViewModel? = null

    /**
     * Set by the first exitApp call and never reset, so every later call returns at once.
     */
    private var exiting = false

    private suspend fun ensureBookDescriptorsPrepared() {
        // The descriptors are listed only for their side effect and the results are discarded.
        // Because runCatching wraps the whole loop, the first failing module stops the remaining
        // ones and is logged once.
        runCatching {
            moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.BIBLE).forEach { moduleAbbreviation ->
                bibleModuleStructureRepository.listBookDescriptors(moduleAbbreviation)
            }
        }.onFailure { error ->
            logger.log("Failed to ensure Bible book descriptors: ${error.message.orEmpty()}")
        }
    }

    /**
     * Returns the Job so callers can join or cancel it.
     */
    private fun launchBibleReferenceDataCacheJob(
        operation: String,
        block: suspend () -> Unit,
    ): Job =
        backgroundScope.launch {
            startupProcessLogger.log("Bible reference data cache $operation started")
            try {
                block()
                startupProcessLogger.log("Bible reference data cache $operation completed")
            } catch (error: Throwable) {
                // Cancellation is rethrown so a cancelled job ends as cancelled rather than being
                // logged as a failure.
                if (error is CancellationException) throw error
                startupProcessLogger.log("Bible reference data cache $operation failed: ${error.message.orEmpty()}")
            }
        }

    fun persistWorkspaceStateBeforeSuspend() {
        workspaceViewModel.onAppMovedToBackground()
    }

    /**
     * Restarts the app once any in-flight settings write has finished.
     */
    private fun restartAfterSettingsFlush() {
        val restarter = dependencies.appRestarter
        // Preparation happens synchronously, before the wait for the flush begins.
        if (restarter.canRestart) {
            restarter.prepareRestart()
        }
        backgroundScope.launch {
            workspaceViewModelInstance?.persistence?.awaitPendingSettingsFlush()
            // canRestart is checked again after the flush, so a restart no longer allowed is
            // dropped.
            if (!restarter.canRestart) return@launch
            // The restart itself is switched to the main dispatcher.
            withContext(dependencies.dispatcherProvider.main) {
                restarter.restart()
            }
        }
    }

    fun exitApp(clearCache: Boolean = false) {
        if (exiting) return
        exiting = true
        logger.log("Exiting application")
        // Workspace state is persisted before sync is cancelled or indexing is stopped.
        persistWorkspaceStateBeforeSuspend()
        syncCoordinator.cancelOngoingSync()
        syncCoordinator.onAppMovedToBackground()
        dictionaryLookupIndexingCoordinator.cancel()
        backgroundScope.launch {
            // Caches are released only after pending settings writes finish.
            workspaceViewModelInstance?.persistence?.awaitPendingSettingsFlush()
            moduleSqliteReadCache.releaseAll()
            if (!clearCache) {
                finishExit()
                return@launch
            }
            // A failed cache clear is only logged; exit still finishes.
            runCatching { clearAppCache() }
                .onFailure { error -> logger.log("Clear cache before exit failed: ${error.message.orEmpty()}") }
            finishExit()
        }
    }

    /** Copies existing logs from the cache, legacy and main file systems into durable storage. */
    private suspend fun migrateDiagnosticLogsToDurable(durable: FileSystem) {
        // listOfNotNull drops any source that is null, so a missing file system is simply skipped.
        DiagnosticLogPaths.migrateToDurable(
            durable = durable,
            sources = listOfNotNull(
                dependencies.cacheFileSystem,
                dependencies.legacyDiagnosticLogFileSystem,
                dependencies.fileSystem,
            ),
        )
    }

    private suspend fun clearAppCache() {
        dependencies.cacheFileSystem.clearContents()
    }

    private fun finishExit() {
        // This write is blocking, so the log is on disk before the process exits.
        ringBufferFileLogger.persistNowBlocking("Application exiting")
        ttsSession.stop()
        dependencies.backgroundWorkKeepAlive.stopForAppExit()
        dependencies.appExiter.exit()
    }

    fun onCloudOAuthRedirectCompleted(provider: CloudProviderType, errorMessage: String?) {
        // The provider's storage id is saved as the selected provider before the cloud sync view
        // is opened with any error.
        dependencies.keyValueStorage.putString("cloud.sync.selected_provider", provider.toStorageId())
        workspaceViewModel.cloudSync.onOpenCloudSyncAfterOAuth(provider.toStorageId(), errorMessage)
    }

}
