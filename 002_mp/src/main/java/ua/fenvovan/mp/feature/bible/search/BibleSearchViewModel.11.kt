/*
 * Event handlers of the Bible search view model that rebuild its UI state when a window opens the
 * search, when display options arrive, and when the book set, the module set or the profile
 * content change. Each handler first replaces its part of the state through updateState. Only then
 * does it run its follow-up steps, such as refreshing the modules being searched, persisting
 * preferences or re-running the query, so those steps come after the new values are in state.
 * Per-window fields such as displayOptions and the current module live outside the UI state, and
 * open sets all of them before anything else runs.
 */
package ua.fenvovan.mp.feature.bible.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgress
import ua.fenvovan.mp.domain.bible.search.BibleSearchRequest
import ua.fenvovan.mp.domain.bible.search.BibleSearchResult
import ua.fenvovan.mp.domain.bible.search.BibleSearchResume
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleSearchPreferences
import ua.fenvovan.mp.domain.profile.bible.withBibleSearchPreferences
import java.util.concurrent.CancellationException
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.profile.bible.appendBibleSearchHistory
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfoFormatter
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgressPhase

// Losing open/syncDisplayOptions of BibleSearchViewModel, written against another Open event and
// state (initialPreferences, returnArguments, query, searchMode, ...).
class BibleSearchViewModel {
    /**
     * Open replaces all per-window context before the state is rebuilt from the saved preferences.
     */
    private fun open(event: BibleSearchUiEvent.Open) {
        // Assigned before the state update and the follow-up calls. The auto-start check below
        // reads displayOptions, so it sees this event's options and not ones left from an earlier
        // open.
        windowCurrentModuleAbbreviation = event.currentModuleAbbreviation
        currentBibleReference = event.currentBibleReference
        keepAliveNotificationMessage = event.keepAliveNotificationMessage
        shareSubject = event.shareSubject
        versesSharingPreferences = event.versesSharingPreferences
        displayOptions = event.displayOptions
        resume = event.resume
        strongPrefixInfoByModule = event.strongPrefixInfoByModule
        updateState {
            val settings = event.initialPreferences
            // A saved specific module takes precedence over the window's current module. Either
            // one goes through saneModuleOrNull before it is stored.
            val currentModule = saneModuleOrNull(settings.specificModule ?: event.currentModuleAbbreviation)
            // The search context is reset here. modulesBeingSearched starts empty, and the book
            // limit for the current module is cleared to an empty abbreviation and book number -1.
            // selectedCount is recomputed from selectedIndexes, which the copy keeps from the
            // previous state, so three kept indexes give a count of 3.
            it.copy(
                visible = true,
                returnArguments = event.returnArguments,
                query = settings.query,
                searchSettings = settings.searchSettings,
                searchingAllWordHighlightColors = settings.searchingAllWordHighlightColors,
                searchingAllWordUnderlineColors = settings.searchingAllWordUnderlineColors,
                searchingAllWordUnderlineTypes = settings.searchingAllWordUnderlineTypes,
                searchingUnderlineColorAndStyleTogether = settings.searchingUnderlineColorAndStyleTogether,
                searchWordHighlightColorIndexes = settings.searchWordHighlightColorIndexes,
                searchWordUnderlineColorIndexes = settings.searchWordUnderlineColorIndexes,
                searchWordUnderlineTypeIndexes = settings.searchWordUnderlineTypeIndexes,
                searchHistory = settings.searchHistory.map(SearchHistoryItem::toUi),
                copyingOnClick = settings.copyingOnClick,
                searchMode = settings.searchMode,
                specificModule = currentModule,
                selectedModules = settings.selectedModules,
                preferredModuleSetId = settings.preferredModuleSetId,
                modulesBeingSearched = emptyList(),
                searchInCurrentModuleBookAbbreviation = "",
                searchInCurrentModuleBookNumber = -1,
                selectedCount = it.selectedIndexes.size,
                returnProgressMessage = "Returning back to the previous window…",
            )
        }
        // These run after the state update, so they read the restored search mode and module
        // choices rather than the previous ones.
        refreshAvailableModules()
        refreshModulesBeingSearched()
        loadBookInfos()
        // A search starts on open only when the caller asks for it, the restored query is not
        // blank, and display options arrived with the event. Without display options, the user
        // must start the search.
        if (event.startNewSearch && stateFlow.value.query.isNotBlank() && displayOptions != null) {
            startSearch(more = false)
        }
    }

    /**
     * The full options are kept for later searches, but only the Strong's short definitions are
     * copied into UI state.
     */
    private fun syncDisplayOptions(event: BibleSearchUiEvent.SyncDisplayOptions) {
        // Stored outside the UI state for later searches. A following Open overwrites it with its
        // own event's options before its auto-start check, so this value does not decide whether
        // an open starts a search.
        displayOptions = event.displayOptions
        updateState {
            it.copy(
                strongsHebrewShortDefinitionByNumber = event.displayOptions.hebrewShortDefinitionByNumber,
                strongsGreekShortDefinitionByNumber = event.displayOptions.greekShortDefinitionByNumber,
            )
        }
    }

  /**
   * The new book selection goes to three places in order. First the UI state, then the profile
   * content through an UpdateProfileContent command built from currentPreferences with the
   * selection copied in. requeryIfNeeded runs last, after both already hold the selection.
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
   * Rebuilds the search criteria from the profile without persisting or re-querying, unlike
   * moduleSetPreferencesApplied.
   */
  private fun profileContentChanged(profilePrefs: ProfilePrefs) {
    val preferences = BibleSearchPreferences.from(profilePrefs)
    // The module selection is reset only when the saved module or combination order differs from
    // the criteria held now. With module A in the criteria and module B in the profile, the
    // selection becomes listOf(B), and a blank or null abbreviation gives null. Equal values keep
    // the current selection.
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
    // Called after updateState, so the state it can read already holds the new criteria and
    // selection.
    refreshModulesBeingSearched()
  }


  /**
   * Applies a chosen module set unconditionally. Unlike profileContentChanged, the selection is
   * replaced even when the module did not change, and a null or blank abbreviation gives an empty
   * list rather than null.
   */
  private fun moduleSetPreferencesApplied(profilePrefs: ProfilePrefs) {
    val preferences = BibleSearchPreferences.from(profilePrefs)
    // moduleCombinationMemory records the module together with its combination order;
    // listOfNotNull turns a null abbreviation into an empty list.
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
    // The order is fixed: state first, then refreshing the modules being searched, persisting the
    // preferences and re-running the query, each after the new module set is in state.
    refreshModulesBeingSearched()
    persistPreferences()
    requeryIfNeeded()
  }

}
