/*
 * Loads installed modules of the chosen kind into a StateFlow on the main dispatcher and tracks
 * the management dialog. Calling open sets the kind and loads. Dismissing the dialog reloads, and
 * close cancels any pending load.
 */
package ua.fenvovan.mp.feature.bible.selection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind

class BibleModuleSelectionViewModel(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val dispatcherProvider: DispatcherProvider
) {
    /**
     * SupervisorJob keeps one failed load from cancelling the scope, so later loads can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val stateFlow = MutableStateFlow(BibleModuleSelectionState())
    val state: StateFlow<BibleModuleSelectionState> = stateFlow.asStateFlow()

    private var loadJob: Job? = null
    /**
     * Kept so reloads after the dialog closes query the kind that open last set.
     */
    private var kind: ModuleKind = ModuleKind.BIBLE

    fun open(kind: ModuleKind = ModuleKind.BIBLE) {
        this.kind = kind
        loadModules()
    }

    fun close() {
        loadJob?.cancel()
        loadJob = null
    }

    fun onModuleManagementDismissed() {
        stateFlow.update { state ->
            state.copy(
                showModuleManagementDialog = false,
                reloadModulesRequest = state.reloadModulesRequest + 1
            )
        }
        // Reloads so modules installed through the dialog appear; the counter bump emits a new
        // state even if the list comes back equal.
        loadModules()
    }

    fun onDownloadMoreModules() {
        stateFlow.update { state -> state.copy(showModuleManagementDialog = true) }
    }

    private fun loadModules() {
        // Stops an older, slower lookup from overwriting newer results.
        loadJob?.cancel()
        loadJob = scope.launch {
            stateFlow.update { it.copy(loading = true) }
            // A failed lookup shows an empty list instead of an error
            val modules = runCatching {
                moduleCatalogRepository.listInstalledModules(kind)
            }.getOrDefault(emptyList())
            // runCatching also catches CancellationException, so this check stops a cancelled load
            // from writing its empty fallback.
            ensureActive()

            stateFlow.update { state ->
                state.copy(
                    modules = modules,
                    loading = false
                )
            }
        }
    }
}
