/*
 * Holds the Strong's number usage screen state in a StateFlow and sends profile changes to the UI
 * through a command channel. Choosing a module or a book set updates the stored profile, patches
 * the state and then calls search; choosing a module also reloads that module's books in a
 * cancellable job. refreshStrongBibleModules fills the list of selectable modules.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.WindowQuickSelectModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs

public class StrongNumberUsageViewModel(
  private val moduleDataSource: BibleModuleRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val initialQuery: String,
    initialProfile: ProfilePrefs,
) {
  public val state: StateFlow<StrongNumberUsageState> get() = stateFlow

  private val stateFlow: MutableStateFlow<StrongNumberUsageState>
  private val commandsChannel: Channel<StrongNumberUsageUiCommand>
  private val scope: CoroutineScope
  private var profilePrefs: ProfilePrefs
  private var bookInfosJob: Job? = null
  private var bibleModuleInfo: BibleModuleInfo? = null

  private fun selectModule(abbreviation: String) {
    val trimmed = abbreviation.trim()
    // A blank or whitespace-only abbreviation is ignored, leaving the profile and the state
    // unchanged.
    if (trimmed.isEmpty()) return
    updateProfile { profileWithModule(trimmed, it) }
    // Books are cleared so the previous module's books are not shown while the new ones load.
    stateFlow.update { it.copy(bibleModuleAbbreviation = trimmed, bookInfos = emptyList()) }
    search { loadBookInfos() }
  }

  private fun applyBookSetProfile(content: ProfilePrefs) {
    profilePrefs = content
    // trySend does not suspend; if the channel cannot take the command, it is dropped without an
    // error.
    commandsChannel.trySend(StrongNumberUsageUiCommand.UpdateProfileContent(content))
    stateFlow.update { it.copy(selectedBookSet = content.dictionary.strongUsage.bookSet) }
    search()
  }

  private fun applyBookSet(event: StrongNumberUsageUiEvent.BookSetApplied) {
    updateProfile { profileWithBookSet(event, it) }
    stateFlow.update { it.copy(selectedBookSet = event.selection, bookSetDialog = null) }
    search()
  }

  private fun loadBookInfos() {
    // Cancelling the earlier job stops a slower load for a previous module from overwriting newer
    // books.
    bookInfosJob?.cancel()
    bookInfosJob =
      scope.launch {
        // The abbreviation is read when the coroutine runs, so it reflects the latest selection.
        val abbreviation = stateFlow.value.bibleModuleAbbreviation
        val books = withContext(dispatcherProvider.io) { moduleDataSource.loadBookInfos(abbreviation) }
        bibleModuleInfo = withContext(dispatcherProvider.io) { moduleDataSource.loadInfo(abbreviation) }
        stateFlow.update { it.copy(bookInfos = books) }
      }
  }

  /**
   * If listing the catalog fails, the result is an empty list; a module whose info fails to load
   * is skipped. Sorting ignores case, so "b" and "A" end up as A, b.
   */
  private suspend fun refreshStrongBibleModules() {
    val abbreviations =
      runCatching { moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.BIBLE) }
        .getOrDefault(emptyList())
    // Only modules that carry Strong's numbers (flag or prefix) are offered
    val modules =
      abbreviations
        .mapNotNull { abbreviation ->
          runCatching { moduleDataSource.loadInfo(abbreviation) }
            .getOrNull()
            ?.takeIf { info -> info.containsStrongNumbers || !info.strongNumbersPrefix.isNullOrBlank() }
            ?.let { info -> WindowQuickSelectModule(abbreviation, info.description ?: "") }
        }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { module -> module.abbreviation })
    // Replaces the whole list rather than merging it with the previous one.
    stateFlow.update {
      it.copy(strongBibleModules = modules)
    }
  }

}
