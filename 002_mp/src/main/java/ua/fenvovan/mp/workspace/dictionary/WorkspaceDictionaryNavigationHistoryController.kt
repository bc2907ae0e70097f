/*
 * Keeps the back/forward history of paired word and Strong's topics for each dictionary window,
 * and replays stored entries into the window. Each operation rebuilds a
 * PairedTopicNavigationHistory from the window's saved snapshot and changes it. It then writes the
 * new snapshot back, through the dictionary window controller or straight into the shared state
 * flow, and persists the workspace at once. Stepping back or forward and choosing a popup entry
 * both end in applyDictionaryHistoryPair, which swaps both topics and modules. The popup state is
 * shared with the Bible history controller, which is also used to close it.
 */
package ua.fenvovan.mp.workspace.dictionary

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicPair
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory
import ua.fenvovan.mp.feature.bible.navigation.NavigationHistoryPopupAction
import ua.fenvovan.mp.feature.dictionary.window.PairedTopicNavigationHistory
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleNavigationHistoryController
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

class WorkspaceDictionaryNavigationHistoryController internal constructor(
  private val store: WorkspaceStateStore,
  private val persistence: WorkspacePersistence,
  private val workspace: WorkspaceViewModel
) {

  fun onDictionaryNavigateBack(windowId: String) {
    navigateDictionaryTopicHistory(windowId, step = -1)
  }

  fun onDictionaryNavigateForward(windowId: String) {
    navigateDictionaryTopicHistory(windowId, step = 1)
  }

  /**
   * A step of -1 goes back and +1 goes forward. When navigate returns false, the window is left as
   * it is and nothing is persisted.
   */
  private fun navigateDictionaryTopicHistory(windowId: String, step: Int) {
    val pane = dictionaryWindows.dictionaryPane(windowId) ?: return
    val restoredHistory = PairedTopicNavigationHistory(pane.pairedTopicNavigationHistory)
    if (!restoredHistory.navigate(step, pane.strongLexiconMode)) {
      return
    }
    applyDictionaryHistoryPair(windowId, pane, restoredHistory)
  }

  private fun applyDictionaryHistoryPair(
    windowId: String,
    pane: WorkspaceWindowContent.Dictionary,
    restoredHistory: PairedTopicNavigationHistory
  ) {
    val pair = restoredHistory.currentPair()
    val nextDictionaryTopic = pair.wordTopic
    val nextLexiconTopic = pair.strongTopic
    // A blank or whitespace-only module abbreviation in the stored pair falls back to the pane's
    // current module. Entries pushed by rememberStrongNumberEntryTopic carry only a strong topic,
    // so they keep the modules already in use.
    val nextWordModule = pair.wordModuleAbbreviation.trim().ifBlank { pane.dictionaryModuleAbbreviation }
    val nextStrongModule = pair.strongModuleAbbreviation.trim().ifBlank { pane.lexiconModuleAbbreviation }
    // navigationRequestId is incremented so that this update differs from the last one even when
    // the topics are the same. strongLexiconMode is copied from the pane read before the update,
    // so replaying history never switches the mode.
    dictionaryWindows.updateDictionaryWindow(windowId) { window ->
      (window as WorkspaceWindowContent.Dictionary).withPairedFaces(
        dictionaryTopic = nextDictionaryTopic,
        lexiconTopic = nextLexiconTopic,
        dictionaryModuleAbbreviation = nextWordModule,
        lexiconModuleAbbreviation = nextStrongModule,
        pairedTopicNavigationHistory = restoredHistory.snapshot(),
        navigationRequestId = window.navigationRequestId + 1L,
        strongLexiconMode = pane.strongLexiconMode
      )
    }
    // The workspace is persisted before the module fill below runs.
    persistence.persistWorkspaceNow()
    // Only the face in use counts: the lexicon topic in Strong's lexicon mode, the dictionary
    // topic otherwise. When that topic is blank, no module fill is requested, and fillDefaultTopic
    // is false so the stored topic is not replaced.
    val activeTopic = if (pane.strongLexiconMode) nextLexiconTopic else nextDictionaryTopic
    if (activeTopic.isNotBlank()) {
      dictionaryWindows.fillDictionaryModuleWhenMissing(windowId, fillDefaultTopic = false)
    }
  }

  internal fun openDictionaryNavigationHistory(
    windowId: String,
    clearItemText: String,
    anchorButtonId: String
  ) {
    val pane = dictionaryWindows.dictionaryPane(windowId) ?: return
    val history = PairedTopicNavigationHistory(pane.pairedTopicNavigationHistory)
    val snapshot = history.snapshot()
    // Menu position of the current entry, for example with 4 items and currentIndex 1: 1 + (3 - 1)
    // = 3. In the menu [clear, item3, item2, item1, item0], index 3 is item1. Empty history or a
    // negative index gives -1, so nothing is highlighted.
    val currentMenuIndex = if (history.isEmpty() || snapshot.currentIndex < 0) {
      -1
    } else {
      // Item 0 is the "clear" action, and the remaining items are the history labels in reverse order.
      1 + (snapshot.items.lastIndex - snapshot.currentIndex)
    }
    val historyLabels = history.historyPopupLabels(pane.strongLexiconMode)
    stateFlow.update { state ->
      state.copy(
        navigationHistoryPopupWindowId = windowId,
        navigationHistoryPopupAnchorButtonId = anchorButtonId,
        navigationHistoryPopupItems = buildList {
          add(clearItemText)
          // Labels are added newest first, matching the index arithmetic above and in
          // navigateDictionaryHistoryToPopupItem.
          for (index in historyLabels.lastIndex downTo 0) {
            add(historyLabels[index])
          }
        },
        navigationHistoryPopupHighlightIndex = currentMenuIndex,
        navigationHistoryPopupHasCopyItem = false,
        navigationHistoryPopupPrefixActions = listOf(NavigationHistoryPopupAction.CLEAR)
      )
    }
  }

  internal fun navigateDictionaryHistoryToPopupItem(
    windowId: String,
    popupItemIndex: Int
  ) {
    // Index 0 is the clear action. The popup is closed through the Bible history controller
    // because both controllers share the same popup state.
    if (popupItemIndex == 0) {
      clearDictionaryNavigationHistory(windowId)
      bibleNavigationHistory.closeNavigationHistory()
      return
    }
    val pane = dictionaryWindows.dictionaryPane(windowId) ?: return
    val items = pane.pairedTopicNavigationHistory.items
    // Reverses the menu order, for example with 4 items popup index 3 maps to 4 - 1 - 2 = 1. An
    // index outside the list only closes the popup.
    val targetIndex = items.size - 1 - (popupItemIndex - 1)
    if (targetIndex !in items.indices) {
      bibleNavigationHistory.closeNavigationHistory()
      return
    }
    // The popup closes before navigating, so it is gone even when navigateToItemIndex fails and
    // the window is left unchanged.
    bibleNavigationHistory.closeNavigationHistory()
    val restoredHistory = PairedTopicNavigationHistory(pane.pairedTopicNavigationHistory)
    if (!restoredHistory.navigateToItemIndex(targetIndex)) {
      return
    }
    applyDictionaryHistoryPair(windowId, pane, restoredHistory)
  }

  private fun clearDictionaryNavigationHistory(
    windowId: String
  ) {
    val pane = dictionaryWindows.dictionaryPane(windowId) ?: return
    val history = PairedTopicNavigationHistory(pane.pairedTopicNavigationHistory)
    // The reset history is seeded with the pair shown now, so the current topics remain its only
    // entry.
    history.clear(
      DictionaryTopicPair(
        wordTopic = pane.dictionaryTopic,
        strongTopic = pane.lexiconTopic,
        wordModuleAbbreviation = pane.dictionaryModuleAbbreviation,
        strongModuleAbbreviation = pane.lexiconModuleAbbreviation
      )
    )
    // The topics, modules and navigationRequestId are kept, so only the stored history changes.
    dictionaryWindows.updateDictionaryWindow(windowId) { window ->
      (window as WorkspaceWindowContent.Dictionary).withPairedFaces(
        dictionaryTopic = pane.dictionaryTopic,
        lexiconTopic = pane.lexiconTopic,
        dictionaryModuleAbbreviation = pane.dictionaryModuleAbbreviation,
        lexiconModuleAbbreviation = pane.lexiconModuleAbbreviation,
        pairedTopicNavigationHistory = history.snapshot(),
        navigationRequestId = window.navigationRequestId,
        strongLexiconMode = pane.strongLexiconMode
      )
    }
    persistence.persistWorkspaceNow()
  }

  /** Resets the paired-topic history of every dictionary window. */
  fun clearStrongNumberEntryHistory() {
    // Windows whose history is already EMPTY are skipped. If no window changed, the original state
    // is returned and nothing is persisted.
    var changed = false
    stateFlow.update { state ->
      val updatedWindows = state.windows.map { window ->
        val dictionary = window.dictionaryWindowContent() ?: return@map window
        if (dictionary.pairedTopicNavigationHistory == SavedPairedTopicNavigationHistory.EMPTY) {
          return@map window
        }
        changed = true
        window.copy(
          content = dictionaryWindows.dictionaryWindowCopy(
            content = dictionary,
            pairedTopicNavigationHistory = SavedPairedTopicNavigationHistory.EMPTY
          )
        )
      }
      if (!changed) {
        return@update state
      }
      state.copy(
        windows = updatedWindows,
      )
    }
    if (changed) {
      persistence.persistWorkspaceNow()
    }
  }

  /**
   * Pushes a Strong's number topic onto the history of the first lexicon window,
   * or else of the first dictionary window.
   */
  fun rememberStrongNumberEntryTopic(strongNumber: String) {
    // A Strong's number that canonicalStrongTopic rejects with null records nothing.
    val topic = StrongNumberUsageQuery.canonicalStrongTopic(strongNumber) ?: return
    var changed = false
    // The target is the first window of LEXICON kind, or failing that the first dictionary window.
    // With neither, the state is returned unchanged.
    stateFlow.update { state ->
      val targetWindow = state.windows.firstOrNull { window ->
        window.dictionaryWindowContent()?.windowKind == DictionaryWindowKind.LEXICON
      } ?: state.windows.firstOrNull { it.content is WorkspaceWindowContent.Dictionary }
      ?: return@update state
      val dictionary = targetWindow.dictionaryWindowContent() ?: return@update state
      val restoredHistory = PairedTopicNavigationHistory(dictionary.pairedTopicNavigationHistory)
      // Only strongTopic is set; the other fields keep their defaults, which
      // applyDictionaryHistoryPair later fills from the pane's modules.
      val pair = DictionaryTopicPair(
        strongTopic = topic
      )
      restoredHistory.pushPair(pair)
      val nextSaved = restoredHistory.snapshot()
      // When pushing leaves the snapshot equal to the saved one, the state is returned as is and
      // nothing is persisted.
      if (nextSaved == dictionary.pairedTopicNavigationHistory) {
        return@update state
      }
      changed = true
      // Only the window whose id matches the target is replaced.
      val updatedWindows = state.windows.map { window ->
        if (window.id != targetWindow.id) window
        else window.copy(
          content = dictionaryWindows.dictionaryWindowCopy(
            content = dictionary,
            pairedTopicNavigationHistory = nextSaved
          )
        )
      }
      state.copy(
        windows = updatedWindows,
      )
    }
    if (changed) {
      persistence.persistWorkspaceNow()
    }
  }

  /**
   * The same flow is held by the store, so the updates here are seen by every other controller.
   * The two getters read from workspace on each access.
   */
  private val stateFlow: MutableStateFlow<WorkspaceViewModel.WorkspaceUiState> = store.stateFlow
  private val dictionaryWindows: WorkspaceDictionaryWindowController
    get() = workspace.dictionaryWindows
  private val bibleNavigationHistory: WorkspaceBibleNavigationHistoryController
    get() = workspace.bibleNavigationHistory
}
