/*
 * Keeps the Bible search screen's state in one MutableStateFlow and updates it in response to UI
 * events: opening the screen, showing and closing settings, applying book and module changes, and
 * acting on result items. Most handlers rewrite the state through updateState first, then run
 * follow-up steps in a fixed order, such as refreshing modules, persisting preferences and
 * re-running or re-formatting the search. A settings session shares settingsOnOpen between
 * openSettings and closeSettings, which compare snapshots to choose at most one re-run. Found
 * verses, the scroll position and the selection survive a re-open. Navigation and copy results
 * leave as BibleSearchUiCommand values through emitCommand.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.search.BibleSearchResume
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleSearchPreferences
import ua.fenvovan.mp.domain.profile.bible.withBibleSearchPreferences

@StabilityInferred(parameters = 0)
class BibleSearchViewModel(
  private val coordinator: BibleSearchCoordinator,
  private val clipboard: Clipboard,
  private val scope: CoroutineScope,
  private val versificationCoordinator: VersificationCoordinator? = null,
) {
  /**
   * open reads the previous results from here before overwriting the rest of the state, which is
   * why a re-open keeps them.
   */
  private val stateFlow = MutableStateFlow(BibleSearchState())

  /**
   * Captured on each open. It becomes the navigation target only when useCurrentModule is set and
   * this value is non-blank.
   */
  private var windowCurrentModuleAbbreviation = ""
  private var currentBibleReference: BibleReference? = null
  private var keepAliveNotificationMessage = ""
  private var shareSubject = ""
  /**
   * In the code shown, this is assigned only by syncDisplayOptions.
   */
  private var displayOptions: BibleSearchResultDisplayOptions? = null
  private var resume: BibleSearchResume? = null
  /**
   * Set by openSettings, and cleared both on open and when applySettingsExitActions consumes it,
   * so a close without a matching open changes nothing.
   */
  private var settingsOnOpen: SettingsExitSnapshot? = null

  private fun open(event: BibleSearchUiEvent.Open) {
    windowCurrentModuleAbbreviation = event.currentModuleAbbreviation
    currentBibleReference = event.currentBibleReference
    keepAliveNotificationMessage = event.keepAliveNotificationMessage
    shareSubject = event.shareSubject
    settingsOnOpen = null
    resume = null
    val preferences = BibleSearchPreferences.from(event.profilePrefs)
    // The results of the running session survive a re-open of the screen.
    val sessionFoundVerses = stateFlow.value.foundVerses
    val sessionListTopIndex = stateFlow.value.listTopIndex
    val sessionDisplayedVerses = stateFlow.value.displayedVerses
    val sessionSelectedIndexes = stateFlow.value.selectedIndexes
    // Falls back from the event's module to the saved one. For example, a blank event value with a
    // null saved abbreviation gives "", so no module is selected.
    val resolvedCurrent =
      event.currentModuleAbbreviation.takeIf { it.isNotBlank() }
        ?: preferences.moduleAbbreviation
        ?: ""
    // A query of only spaces falls back to the last saved search text.
    val initialQuery =
      event.initialQuery
        .trim()
        .ifBlank { preferences.lastSearchText }
    updateState { current ->
      current.copy(
        profilePrefs = event.profilePrefs,
        displayLanguageCode = event.displayLanguageCode,
        availableModules = event.availableModules,
        searchCriteria = preferences,
        selectedModuleAbbreviations =
          resolvedCurrent.takeIf { it.isNotBlank() }?.let(::listOf).orEmpty(),
        queryText = initialQuery,
        foundVerses = sessionFoundVerses,
        listTopIndex = sessionListTopIndex,
        displayedVerses = sessionDisplayedVerses,
        selectedIndexes = sessionSelectedIndexes,
        validationError = "",
      )
    }
    // The session had results but nothing was displayed yet, so the stored verses are formatted
    // again instead of being searched again.
    if (sessionFoundVerses.isNotEmpty() && sessionDisplayedVerses.isEmpty()) {
      reformatResults()
    }
    refreshAvailableModules()
    refreshModulesBeingSearched()
    persistPreferences()
    loadBookInfos()
    // Checks the caller's own query, not the saved-text fallback. It searches only when there are
    // no session results, so a re-open does not replace them.
    if (event.initialQuery
        .trim()
        .isNotBlank() && sessionFoundVerses.isEmpty()
    ) {
      startSearch(more = false)
    }
  }

  private fun openSettings() {
    // Taken before showSettings flips, so the comparison on close sees the state as it was when
    // settings opened.
    settingsOnOpen = SettingsExitSnapshot.from(stateFlow.value, stateFlow.value.profilePrefs.bible.strongShowing)
    updateState { it.copy(showSettings = true) }
  }

  private fun closeSettings() {
    updateState { it.copy(showSettings = false) }
    applySettingsExitActions()
  }

  /**
   * Applies the changes of a settings session on close, at most one re-run: a query-affecting change
   * re-queries; a display-formatting-only change re-formats in place. An unchanged session takes
   * neither.
   */
  private fun applySettingsExitActions() {
    val opened = settingsOnOpen ?: return
    // Cleared before the comparison, so a second close in a row triggers nothing.
    settingsOnOpen = null
    val current = SettingsExitSnapshot.from(stateFlow.value, stateFlow.value.profilePrefs.bible.strongShowing)
    // A requery is checked first, so a change that affects both the query and the display only
    // re-queries, because the fresh search supersedes re-formatting.
    when {
      opened.requiresRequery(current) -> requeryIfNeeded()
      opened.requiresRedisplay(current) -> reformatResults()
    }
  }

  private fun syncDisplayOptions(event: BibleSearchUiEvent.SyncDisplayOptions) {
    displayOptions = event.options
    val current = stateFlow.value
    // While either settings panel is shown, re-formatting is skipped. The options are still stored
    // for later use.
    if (!current.showSettings && !current.showHighlightSettings) {
      reformatResults()
    }
  }

  /**
   * A changed book set applies immediately: the selection is recorded into the state, merged into the
   * profile's prefs and pushed out as a [BibleSearchUiCommand.UpdateProfileContent], and the search is
   * re-run.
   */
  private fun bookSetApplied(event: BibleSearchUiEvent.BookSetApplied) {
    updateState { it.copy(selectedBooksOfBible = event.selection) }
    emitCommand(
      BibleSearchUiCommand.UpdateProfileContent(
        withBibleSearchPreferences(event.profilePrefs, currentPreferences().copy(event.selection)),
      ),
    )
    requeryIfNeeded()
  }

  /**
   * Profile content changed: the fresh prefs are folded into the state and the modules being searched
   * are refreshed.
   */
  private fun profileContentChanged(profilePrefs: ProfilePrefs) {
    val preferences = BibleSearchPreferences.from(profilePrefs)
    // The module selection is reset to the saved module only when the abbreviation or the
    // combination order differs. Otherwise the current selection is kept.
    updateState { current ->
      val moduleListChanged =
        current.searchCriteria.moduleAbbreviation != preferences.moduleAbbreviation ||
          current.searchCriteria.modulesCombinationOrder != preferences.modulesCombinationOrder
      current.copy(
        profilePrefs = profilePrefs,
        searchCriteria = preferences,
        selectedModuleAbbreviations =
          if (moduleListChanged) preferences.moduleAbbreviation?.takeIf { it.isNotBlank() }?.let(::listOf)
          else current.selectedModuleAbbreviations,
        // The books selection follows the profile content, the same as the module set.
        selectedBooksOfBible = preferences.selectedBooksOfBible,
        keepAliveSettings = profilePrefs.general.searchStringHighlightingSettings,
      )
    }
    refreshModulesBeingSearched()
  }

  /**
   * Commits a module-set change: folds the fresh prefs into the search preferences, remembers the
   * module set and its combination order, refreshes the modules being searched, persists and re-runs
   * the search.
   */
  private fun moduleSetPreferencesApplied(profilePrefs: ProfilePrefs) {
    val preferences = BibleSearchPreferences.from(profilePrefs)
    updateState { current ->
      current.copy(
        profilePrefs = profilePrefs,
        searchCriteria = preferences,
        selectedModuleAbbreviations =
          preferences.moduleAbbreviation
            ?.takeIf { it.isNotBlank() }
            ?.let(::listOf)
            ?: emptyList(),
        searchModulesPreferences = profilePrefs.search,
        moduleCombinationMemory =
          current.moduleCombinationMemory.remember(
            listOfNotNull(preferences.moduleAbbreviation),
            preferences.modulesCombinationOrder,
          ),
      )
    }
    // These run after the state update so that they work from the new preferences. Persisting
    // happens before the search re-runs.
    refreshModulesBeingSearched()
    persistPreferences()
    requeryIfNeeded()
  }

  /**
   * Always starts a fresh search that is not a "more" search. No condition is checked.
   */
  private fun requeryIfNeeded() {
    startSearch(more = false)
  }

  private fun handleResultItemAction(index: Int, selectionAction: Boolean?, useCurrentModule: Boolean) {
    // A null action means the item was neither selected nor opened.
    if (selectionAction == null) return
    if (selectionAction) {
      updateState { current ->
        val selected = current.selectedIndexes
        // Toggles membership. For example, with {1, 3} selected, index 3 gives {1} and index 2
        // gives {1, 2, 3}.
        val nextSelected = if (index in selected) selected - index else selected + index
        current.copy(selectedIndexes = nextSelected, copyActionsExpanded = false)
      }
      // Every toggle that leaves something selected copies the whole selection again.
      if (stateFlow.value.selectedIndexes.isNotEmpty()) copySelectedItems()
    } else {
      // Go to the source verse: the item at `index` in [displayedVerses]; an index past the end is a
      // no-op. The verse is aligned to the target module, then handed off via
      // [BibleSearchUiCommand.NavigateToVerse].
      val verse = stateFlow.value.displayedVerses.getOrNull(index) ?: return
      val targetModuleAbbreviation =
        if (useCurrentModule && windowCurrentModuleAbbreviation.isNotBlank()) windowCurrentModuleAbbreviation
        else verse.moduleAbbreviation
      // Runs asynchronously. Without a versificationCoordinator, the original reference is only
      // relabelled with the target module.
      scope.launch {
        // Both the source module and the target module are prepared before alignment.
        versificationCoordinator?.ensureModulesPrepared(listOf(verse.moduleAbbreviation, targetModuleAbbreviation))
        val reference =
          versificationCoordinator?.alignToModule(
            verse.moduleAbbreviation,
            targetModuleAbbreviation,
            verse.reference,
          ) ?: verse.reference.copy(moduleAbbreviation = targetModuleAbbreviation)
        emitCommand(BibleSearchUiCommand.NavigateToVerse(targetModuleAbbreviation, reference))
      }
    }
  }

  private fun copyCheckboxLongClick() {
    val current = stateFlow.value
    // Selecting all or clearing all, for example: 2 of 5 selected leads to all 5 being selected
    // and copied, while 5 of 5 clears the selection. With no displayed verses, 0 < 0 fails and the
    // selection is cleared.
    if (current.selectedIndexes.size < current.displayedVerses.size) {
      updateState { state ->
        state.copy(
          selectedIndexes = current.displayedVerses.indices.toSet(),
          copyActionsExpanded = false,
        )
      }
      copySelectedItems()
    } else {
      updateState { it.copy(selectedIndexes = emptySet(), copyActionsExpanded = false) }
    }
  }

  private fun copyReferences() {
    val references = selectedReferencesText()
    // Blank text copies nothing and emits no ReferencesCopied command.
    if (references.isBlank()) return
    clipboard.copyText(references)
    emitCommand(BibleSearchUiCommand.ReferencesCopied(references))
  }

}
