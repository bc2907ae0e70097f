/*
 * Runs the dictionary module picker. open stores the window kind and filter mode, then starts a
 * load that fetches picker modules and Strong lexicon abbreviations and publishes them through a
 * StateFlow. Each load cancels the previous one, so only the latest request writes state.
 * Dismissing the management dialog starts a reload. close cancels the pending load, and open can
 * be called again afterwards.
 */
package ua.fenvovan.mp.feature.dictionary.selection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleCatalog
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

class DictionaryModuleSelectionViewModel(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val dictionaryRepository: DictionaryRepository,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * SupervisorJob keeps one failed load from cancelling the scope, so later loads can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val stateFlow =
        MutableStateFlow(DictionaryModuleSelectionState())
    val state: StateFlow<DictionaryModuleSelectionState> = stateFlow.asStateFlow()

    /**
     * Holds the single load in progress; loadModules replaces it and close clears it.
     */
    private var loadJob: Job? = null
    private var windowKind = DictionaryWindowKind.DICTIONARY
    private var showAllFaces = false

    /** showAllFaces = true — модулі без фільтра за типом вікна */
    fun open(
        windowKind: DictionaryWindowKind,
        showAllFaces: Boolean = false,
    ) {
        this.windowKind = windowKind
        this.showAllFaces = showAllFaces
        loadModules()
    }

    fun close() {
        // A load cancelled here never writes its results, so loading may stay true until the next
        // open.
        loadJob?.cancel()
        loadJob = null
    }

    fun onModuleManagementDismissed() {
        stateFlow.update { it.copy(showModuleManagementDialog = false) }
        loadModules()
    }

    fun onDownloadMoreModules() {
        stateFlow.update { it.copy(showModuleManagementDialog = true) }
    }

    private fun loadModules() {
        loadJob?.cancel()
        loadJob =
            scope.launch {
                stateFlow.update { it.copy(loading = true) }
                // A null kind lifts the window-kind filter, which is how showAllFaces lists every
                // module.
                val kind = if (showAllFaces) null else windowKind
                // An exception here gives an empty list, and the two lookups fail independently of
                // each other.
                val modules =
                    runCatching {
                        DictionaryModuleCatalog.listPickerModules(
                            moduleCatalogRepository,
                            dictionaryRepository,
                            kind,
                        )
                    }.getOrDefault(emptyList())
                val strongLexiconAbbreviations =
                    runCatching {
                        DictionaryModuleCatalog.strongLexiconAbbreviations(
                            moduleCatalogRepository,
                            dictionaryRepository,
                        )
                    }.getOrDefault(emptySet())
                // runCatching can swallow a cancellation, so this check stops a superseded or
                // closed load from overwriting newer state.
                ensureActive()
                // All three fields change in one update, so observers never see the new modules
                // alongside old abbreviations.
                stateFlow.update {
                    it.copy(
                        modules = modules,
                        strongLexiconAbbreviations = strongLexiconAbbreviations,
                        loading = false,
                    )
                }
            }
    }
}
