/*
 * Holds the Bible search screen state in a StateFlow and fills parts of it by launching work on
 * the supplied coroutine scope. The list of modules to search is computed from a snapshot of the
 * current state, using the installed Bible modules from the catalog when the state lists none.
 * Book infos are loaded for the state's current module, or the window's module when that is blank.
 * A new book-info load cancels the one still held in bookInfosJob. Both loads write their results
 * back through updateState.
 */
package ua.fenvovan.mp.feature.bible.search

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption

internal class BibleSearchViewModel(
    private val moduleDataSource: BibleModuleRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    private val scope: CoroutineScope,
) {
    /**
     * The only mutable copy of the state; callers observe it through the read-only state below.
     */
    private val stateFlow = MutableStateFlow(BibleSearchState())
    val state: StateFlow<BibleSearchState> = stateFlow.asStateFlow()
    /**
     * Starts empty, so until it or the state's current module is set, loadBookInfos publishes an
     * empty list.
     */
    private var windowCurrentModuleAbbreviation: String = ""
    /**
     * Holds the latest book-info launch so the next call can cancel it.
     */
    private var bookInfosJob: Job? = null

    /**
     * The third argument is passed as null for every option.
     */
    private suspend fun loadInstalledModuleOptions(): List<ModuleForSearchOption> =
        moduleCatalogRepository.listInstalledModules(kind = ModuleKind.BIBLE)
            .map { module ->
                ModuleForSearchOption(
                    abbreviation = module.abbreviation,
                    description = module.description,
                    null,
                )
            }

    private fun refreshModulesBeingSearched() {
        scope.launch {
            // The snapshot is read once, so state changes made after this launch starts are not
            // seen by this computation.
            val current = stateFlow.value
            // Fall back to the installed Bible modules when no modules are listed as available
            val installedAbbreviations = current.availableModules.map { it.abbreviation }
                .ifEmpty { loadInstalledModuleOptions().map { it.abbreviation } }
            // availableModules is replaced with bare options that carry only an abbreviation and
            // an empty description, so the fallback list is what moduleAbbreviationsForSearch
            // receives.
            val modules = moduleAbbreviationsForSearch(current.copy(availableModules = installedAbbreviations.map { a -> ModuleForSearchOption(a, "", null) }), installedAbbreviations)
            updateState {
                it.copy(modulesBeingSearched = modules)
            }
        }
    }

    private fun loadBookInfos() {
        bookInfosJob?.cancel()
        bookInfosJob = scope.launch {
            // If the state holds "" and the window holds "X", books load for "X"; if both are
            // blank, the list is empty.
            val moduleAbbreviation = stateFlow.value.currentModuleAbbreviation.ifBlank { windowCurrentModuleAbbreviation }
            val infos = if (moduleAbbreviation.isBlank()) {
                emptyList()
            } else {
                // Any failure other than cancellation while listing or overlaying books leaves the
                // book list empty instead of propagating.
                runCatching {
                    val base = moduleDataSource.listBookDescriptors(moduleAbbreviation).map { descriptor ->
                        val fallbackTitle = descriptor.title
                        // A blank name falls back to the title, then to the other name; with
                        // shortName "", title "" and longName "Genesis", shortName becomes
                        // "Genesis".
                        BookSetBookInfo(
                            number = descriptor.bookNumber,
                            shortName = descriptor.shortName.ifBlank { fallbackTitle.ifBlank { descriptor.longName } },
                            longName = descriptor.longName.ifBlank { fallbackTitle.ifBlank { descriptor.shortName } },
                        )
                    }
                    // The active set names are read from the state at this point, not from the
                    // start of the launch.
                    BookSetBookInfo.overlayDesiredAbbreviations(
                        bookInfos = base,
                        moduleAbbreviation = moduleAbbreviation,
                        abbreviationResolver = bookAbbreviationResolver,
                        activeSetNames = stateFlow.value.profilePrefs.bookAbbreviation.activeSetNames,
                    )
                }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            }
            // This runs even when infos is empty, which clears any book list from an earlier load.
            updateState { it.copy(bookInfos = infos) }
        }
    }
}
