/*
 * Runs the navigation-history popup, back/forward stepping and history clearing for Bible windows,
 * and hands any window that is a dictionary pane to the dictionary history controller. Each Bible
 * window's history lives as a SavedBibleNavigationHistory snapshot inside its window content in
 * WorkspaceStateStore; every operation wraps that snapshot in a BibleNavigationHistory, changes
 * it, and writes the new snapshot back with updateWindow. The popup list is a prefix of action
 * items (clear, copy, and optionally last cross references and last Strong usage) followed by
 * history entries newest first, so popup indexes and history indexes run in opposite directions.
 * Navigation applies the target position to the window, syncs follower windows, then persists the
 * workspace. Opening the popup also records which Strong number or cross-reference verse was last
 * viewed, in the profile prefs that decide the optional prefix items.
 */
package ua.fenvovan.mp.workspace.bible

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition
import ua.fenvovan.mp.feature.bible.navigation.BibleNavigationHistory
import ua.fenvovan.mp.feature.bible.navigation.NavigationHistoryPopupAction
import ua.fenvovan.mp.feature.bible.navigation.equalsBesidesModuleAbbreviation
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseRequest
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController
import ua.fenvovan.mp.workspace.commentary.WorkspaceCommentaryWindowController
import ua.fenvovan.mp.workspace.dictionary.WorkspaceDictionaryBalloonController
import ua.fenvovan.mp.workspace.dictionary.WorkspaceDictionaryNavigationHistoryController
import ua.fenvovan.mp.workspace.dictionary.WorkspaceDictionaryWindowController
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayController
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileController
import ua.fenvovan.mp.workspace.windowsync.WorkspaceBiblePositionSyncController

/** Portable navigation-history popup controller for Bible windows and dictionary panes. */
class WorkspaceBibleNavigationHistoryController internal constructor(
  private val store: WorkspaceStateStore,
  private val persistence: WorkspacePersistence,
  private val workspace: WorkspaceViewModel,
  private val dispatcherProvider: DispatcherProvider,
  private val bibleSession: BibleSession,
  private val versificationCoordinator: VersificationCoordinator?,
  private val loadBookShortName: suspend (String, Int) -> String,
) {
  private val stateFlow = store.stateFlow
  /**
   * Book number to short name map from the most recent popup opening;
   * formatNavigationHistoryForCopy reuses it and falls back to the plain book number for books it
   * lacks, including before any popup has been opened.
   */
  private var navigationHistoryBookAbbreviations: Map<Int, String> = emptyMap()

  /**
   * These collaborators are read from the workspace on every access, not stored in the
   * constructor.
   */
  private val appearance: WorkspaceAppearanceStyleController get() = workspace.appearance
  private val biblePositionSync: WorkspaceBiblePositionSyncController
    get() = workspace.biblePositionSync
  private val bibleWindows: WorkspaceBibleWindowController get() = workspace.bibleWindows
  private val commentaryWindows: WorkspaceCommentaryWindowController
    get() = workspace.commentaryWindows
  private val dictionaryBalloon: WorkspaceDictionaryBalloonController get() = workspace.dictionaryBalloon
  private val dictionaryNavigationHistory: WorkspaceDictionaryNavigationHistoryController
    get() = workspace.dictionaryNavigationHistory
  private val dictionaryWindows: WorkspaceDictionaryWindowController get() = workspace.dictionaryWindows
  private val overlays: WorkspaceOverlayController get() = workspace.overlays
  private val profiles: WorkspaceProfileController get() = workspace.profiles

  /**
   * Steps one entry back; driverShift -1 tells synced follower windows to move their own histories
   * the same way.
   */
  fun navigateHistoryBack(windowId: String) {
    applyHistoryNavigation(windowId, driverShift = -1) { history, lastPosition ->
      history.navigateBack(lastPosition)
    }
  }

  fun navigateHistoryForward(windowId: String) {
    applyHistoryNavigation(windowId, driverShift = 1) { history, lastPosition ->
      history.navigateForward(lastPosition)
    }
  }

  /**
   * Dictionary panes get their own popup and ignore the Bible-only prefix texts. For Bible windows
   * the history's current entry is first refreshed from the window's reported position, so the
   * popup reflects where the reader actually is now, not where they arrived.
   */
  fun openNavigationHistory(
    windowId: String,
    clearItemText: String,
    copyItemText: String,
    lastStrongUsageItemText: String = "",
    lastCrossReferencesItemText: String = "",
    anchorButtonId: String,
  ) {
    if (dictionaryWindows.dictionaryPane(windowId) != null) {
      dictionaryNavigationHistory.openDictionaryNavigationHistory(windowId, clearItemText, anchorButtonId)
      return
    }
    val content = store.bibleWindowContent(windowId) ?: return
    val takingIntoAccountModuleInNavigationHistory = takingIntoAccountModuleInNavigationHistory()
    val history = bibleNavigationHistory(content.navigationHistory)
    // The reported reference, when present, is preferred to the stored current reference, and the
    // same rule appears wherever the current position is read.
    val currentReference = content.reportedCurrentReference ?: content.currentReference
    val currentSaved = toSavedBiblePosition(currentReference, content.moduleAbbreviation)
    // An empty history is left untouched, so just opening the popup on an empty history writes
    // nothing and schedules no persistence.
    if (!history.isEmpty()) {
      history.updateCurrentPosition(currentSaved)
      store.updateWindow(windowId) { window ->
        (window.content as? WorkspaceWindowContent.Bible)
          ?.let { windowContent ->
            window.copy(
              content = windowContent.copy(navigationHistory = history.snapshot()),
            )
          }
          ?: window
      }
      persistence.scheduleWorkspacePersistence()
    }
    val sharingSettings = navigationHistorySharingSettings()
    val historyItems = history.items
    val prefixItems = bibleNavigationHistoryPopupPrefix(
      clearItemText = clearItemText,
      copyItemText = copyItemText,
      lastStrongUsageItemText = lastStrongUsageItemText,
      lastCrossReferencesItemText = lastCrossReferencesItemText,
    )
    // Maps the history's current index into popup coordinates, because entries are listed newest
    // first after the prefix. Example: 2 prefix items, 5 history items, currentIndex 3 gives list
    // position 5-1-3 = 1 and highlight index 3; -1 means nothing is highlighted.
    val currentChoiceIndex = if (history.isEmpty() || history.currentIndex < 0) -1 else {
      val historyListPosition = historyItems.size - 1 - history.currentIndex
      prefixItems.size + historyListPosition
    }
    val moduleAbbreviation = content.moduleAbbreviation
    // Each book appears once, so each short name is loaded only once however many entries share a
    // book.
    val bookNumbers = historyItems.map { it.bookNumber }.distinct()
    // The popup state is published only after the names load on the IO dispatcher, so the popup
    // appears later than this call returns and shows every entry with its loaded name.
    store.profileScope.launch {
      val abbreviations = withContext(dispatcherProvider.io) {
        bookNumbers.associateWith { loadBookShortName(moduleAbbreviation, it) }
      }
      navigationHistoryBookAbbreviations = abbreviations
      stateFlow.update { state ->
        state.copy(
          navigationHistoryPopupItems = buildList {
            addAll(prefixItems.map { it.label })
            for (index in historyItems.indices.reversed()) {
              val item = historyItems[index]
              // A book with no loaded name is shown by its number.
              val bookName = abbreviations[item.bookNumber] ?: item.bookNumber.toString()
              add(
                BibleNavigationHistory.formatItemText(
                  position = item,
                  bookAbbreviation = bookName,
                  withModuleAbbreviation =
                    takingIntoAccountModuleInNavigationHistory,
                  sharingSettings = sharingSettings,
                ),
              )
            }
          },
          navigationHistoryPopupPrefixActions = prefixItems.map { it.action },
          navigationHistoryPopupHighlightIndex = currentChoiceIndex,
          navigationHistoryPopupHasCopyItem = prefixItems.any { it.action == NavigationHistoryPopupAction.COPY },
          navigationHistoryPopupWindowId = windowId,
          navigationHistoryPopupAnchorButtonId = anchorButtonId,
        )
      }
    }
  }

  /**
   * Resets every popup field together; an empty item list and a null window id together mean no
   * popup is open.
   */
  fun closeNavigationHistory() {
    stateFlow.update {
      it.copy(
        navigationHistoryPopupItems = emptyList(),
        navigationHistoryPopupPrefixActions = emptyList(),
        navigationHistoryPopupHighlightIndex = -1,
        navigationHistoryPopupHasCopyItem = false,
        navigationHistoryPopupWindowId = null,
        navigationHistoryPopupAnchorButtonId = null,
      )
    }
  }

  /**
   * popupItemIndex is an index into the list last published by openNavigationHistory, and the
   * prefix actions stored with that list decide what it means.
   */
  fun navigateHistoryToPopupItem(windowId: String, popupItemIndex: Int) {
    if (dictionaryWindows.dictionaryPane(windowId) != null) {
      dictionaryNavigationHistory.navigateDictionaryHistoryToPopupItem(windowId, popupItemIndex)
      return
    }
    val prefix = stateFlow.value.navigationHistoryPopupPrefixActions
    // Indexes past the prefix resolve to null here and are treated as history entries.
    when (val action = prefix.getOrNull(popupItemIndex)) {
      null -> {
        val content = store.bibleWindowContent(windowId) ?: return
        val history = content.navigationHistory.items
        // Inverse of the highlight mapping in openNavigationHistory. Example: prefix size 2,
        // history size 5, popup index 3 gives 5-1-(3-2) = 3; an index outside the history just
        // closes the popup.
        val mappedIndex = history.size - 1 - (popupItemIndex - prefix.size)
        if (mappedIndex !in history.indices) {
          closeNavigationHistory()
          return
        }
        // The shift is measured from the stored current index before navigation changes it; for
        // instance, from index 3 to index 1 gives -2.
        val driverShift = mappedIndex - content.navigationHistory.currentIndex
        closeNavigationHistory()
        applyHistoryNavigation(windowId, driverShift) { h, p ->
          h.navigateToItemIndex(mappedIndex, p)
        }
      }
      NavigationHistoryPopupAction.CLEAR -> {
        clearNavigationHistory(windowId)
        closeNavigationHistory()
      }
      // Here the copy choice only closes the popup; this branch builds no copy text.
      NavigationHistoryPopupAction.COPY -> {
        closeNavigationHistory()
      }
      // The helper closes the popup itself before opening the overlay.
      NavigationHistoryPopupAction.LAST_STRONG_USAGE -> {
        openLastStrongUsageFromNavigationHistory()
      }
      NavigationHistoryPopupAction.LAST_CROSS_REFERENCES -> {
        openLastCrossReferencesFromNavigationHistory(windowId)
      }
    }
  }

  /**
   * Clearing keeps the window's current position as the seed of the new history, and the workspace
   * is persisted at once rather than scheduled.
   */
  fun clearNavigationHistory(windowId: String) {
    val content = store.bibleWindowContent(windowId) ?: return
    val history = bibleNavigationHistory(content.navigationHistory)
    val currentReference = content.reportedCurrentReference ?: content.currentReference
    history.clear(toSavedBiblePosition(currentReference, content.moduleAbbreviation))
    store.updateWindow(windowId) { window ->
      (window.content as? WorkspaceWindowContent.Bible)
        ?.let { windowContent ->
          window.copy(
            content = windowContent.copy(navigationHistory = history.snapshot()),
          )
        }
        ?: window
    }
    persistence.persistWorkspaceNow()
  }

  /**
   * Returns null for a missing window or an empty history; otherwise entries are joined newest
   * first, one per line, in the same format as the popup.
   */
  fun formatNavigationHistoryForCopy(windowId: String): String? {
    val content = store.bibleWindowContent(windowId) ?: return null
    val takingIntoAccountModuleInNavigationHistory = takingIntoAccountModuleInNavigationHistory()
    val sharingSettings = navigationHistorySharingSettings()
    val history = bibleNavigationHistory(content.navigationHistory)
    if (history.isEmpty()) return null
    return history.items.asReversed().joinToString("\n") { item ->
      val bookName = navigationHistoryBookAbbreviations[item.bookNumber] ?: item.bookNumber.toString()
      BibleNavigationHistory.formatItemText(
        position = item,
        bookAbbreviation = bookName,
        withModuleAbbreviation = takingIntoAccountModuleInNavigationHistory,
        sharingSettings = sharingSettings,
      )
    }
  }

  /**
   * The navigate lambda changes the history in place and returns the position to go to. The
   * changed history is then stored on the window through its snapshot, follower windows are
   * synced, and the workspace is persisted with the position the window reports once the place is
   * applied.
   */
  private fun applyHistoryNavigation(
    windowId: String,
    driverShift: Int,
    navigate: (BibleNavigationHistory, SavedBiblePosition) -> SavedBiblePosition,
  ) {
    val content = store.bibleWindowContent(windowId) ?: return
    val takingIntoAccountModuleInNavigationHistory = takingIntoAccountModuleInNavigationHistory()
    val history = bibleNavigationHistory(content.navigationHistory)
    val currentReference = content.reportedCurrentReference ?: content.currentReference
    val lastPosition = toSavedBiblePosition(currentReference, content.moduleAbbreviation)
    val historyTarget = navigate(history, lastPosition)
    // When the module setting is off, history entries do not switch translation; the target keeps
    // the window's current module.
    val target = if (takingIntoAccountModuleInNavigationHistory) {
      historyTarget
    } else {
      historyTarget.copy(moduleAbbreviation = content.moduleAbbreviation)
    }
    // If the target matches the current position apart from module, followers are told not to
    // update history and get a zero shift, so a move that goes nowhere does not push them.
    val updateNavigationHistory = !equalsBesidesModuleAbbreviation(target, lastPosition)
    val correctedDriverShift = if (updateNavigationHistory) driverShift else 0
    dictionaryBalloon.closeAllBalloons()
    applySavedHistoryPositionToWindow(
      windowId = windowId,
      savedPosition = target,
      navigationHistory = history.snapshot(),
      takingIntoAccountModuleInNavigationHistory = takingIntoAccountModuleInNavigationHistory,
    )
    biblePositionSync.syncFollowersAfterHistoryNavigation(
      driverWindowId = windowId,
      updateNavigationHistory = updateNavigationHistory,
      driverShift = correctedDriverShift,
    )
    val restored = store.bibleWindowContent(windowId)
    val syncedReference = restored?.let { it.reportedCurrentReference ?: it.currentReference }
    persistence.persistWorkspaceNow(syncedReference)
    // Only a change of module needs appearance styles refreshed and versification prepared for the
    // open Bible windows.
    if (restored != null && restored.moduleAbbreviation != content.moduleAbbreviation) {
      appearance.scheduleWindowAppearanceStylesRefresh()
      biblePositionSync.scheduleEnsureVersificationPreparedForOpenBibleWindows(stateFlow.value.windows)
      appearance.maybeEnableAppearanceStyleAutoSelection(windowId, restored.moduleAbbreviation)
    }
  }

  /**
   * The module comes from the saved position only when the setting is on and the saved module is
   * not blank; otherwise the window keeps its current module.
   */
  private fun applySavedHistoryPositionToWindow(
    windowId: String,
    savedPosition: SavedBiblePosition,
    navigationHistory: SavedBibleNavigationHistory,
    takingIntoAccountModuleInNavigationHistory: Boolean,
  ) {
    val beforeWindowContent = store.bibleWindowContent(windowId) ?: return
    val module = if (takingIntoAccountModuleInNavigationHistory) {
      savedPosition.moduleAbbreviation?.takeIf { it.isNotBlank() } ?: beforeWindowContent.moduleAbbreviation
    } else {
      beforeWindowContent.moduleAbbreviation
    }
    val reference = savedBiblePositionToCurrentReference(
      savedPosition.copy(moduleAbbreviation = module),
      module,
    )
    bibleWindows.applyBibleWindowPlace(
      windowId = windowId,
      reference = reference,
      moduleAbbreviation = module,
      navigationHistory = navigationHistory,
    )
    // Content is read again after applyBibleWindowPlace so the commentary sync and session update
    // get the reference the window actually settled on, tagged with its module.
    val windowContent = store.bibleWindowContent(windowId) ?: return
    val appliedReference = (windowContent.reportedCurrentReference ?: windowContent.currentReference)
      .withModule(windowContent.moduleAbbreviation)
    if (commentaryWindows.isCommentarySyncDriverWindow(windowId)) {
      commentaryWindows.scheduleDebouncedCommentarySync(appliedReference)
    }
    bibleSession.onCurrentBiblePositionChanged(windowId, appliedReference)
  }

  /**
   * Without a coordinator the reference is saved as it is; with one it is converted to the
   * module's native versification, carrying over the scroll percentage, so stored history is
   * independent of the display versification.
   */
  internal fun toSavedBiblePosition(reference: BibleReference, moduleAbbreviation: String): SavedBiblePosition {
    val coordinator = versificationCoordinator ?: return SavedBiblePosition.from(reference, moduleAbbreviation)
    return SavedBiblePosition.fromNative(
      native = coordinator.toNativeForModule(reference, moduleAbbreviation),
      scrollPercentage = reference.scrollPercentage,
    )
  }

  /**
   * Inverse of toSavedBiblePosition. A blank moduleAbbreviation falls back to the module stored in
   * the saved position before conversion back to the current versification.
   */
  internal fun savedBiblePositionToCurrentReference(
    savedPosition: SavedBiblePosition,
    moduleAbbreviation: String,
  ): BibleReference {
    val coordinator = versificationCoordinator
      ?: return savedPosition.toBibleReference().withModule(moduleAbbreviation)
    val module = moduleAbbreviation.ifBlank { savedPosition.moduleAbbreviation }
    val saved = savedPosition.toNative()
    return coordinator.toCurrentForModule(
      native = saved.copy(moduleAbbreviation = module),
      scrollPercentage = savedPosition.scrollPercentage,
    )
  }

  /**
   * The setting is passed as a function reference, so the history reads the current preference
   * each time it needs it, not a value fixed at creation.
   */
  internal fun bibleNavigationHistory(initial: SavedBibleNavigationHistory): BibleNavigationHistory =
    BibleNavigationHistory(
      initial = initial,
      takingIntoAccountModule = ::takingIntoAccountModuleInNavigationHistory,
    )

  /**
   * Defaults to true whenever there is no profile session or any pref along the chain is missing.
   */
  internal fun takingIntoAccountModuleInNavigationHistory(): Boolean =
    stateFlow.value.profileSession
      ?.profile
      ?.prefs
      ?.bible
      ?.interaction
      ?.takingIntoAccountModuleInNavigationHistory ?: true

  /**
   * CLEAR and COPY always come first in that order; cross references then Strong usage follow only
   * if enabled (or no interaction prefs exist) and something was recorded, so the prefix has two
   * to four items.
   */
  private fun bibleNavigationHistoryPopupPrefix(
    clearItemText: String,
    copyItemText: String,
    lastStrongUsageItemText: String,
    lastCrossReferencesItemText: String,
  ): List<BibleNavigationHistoryPopupPrefixItem> {
    val prefs = stateFlow.value.profileSession?.profile?.prefs
    val interaction = prefs?.bible?.interaction
    return buildList {
      add(BibleNavigationHistoryPopupPrefixItem(NavigationHistoryPopupAction.CLEAR, clearItemText))
      add(BibleNavigationHistoryPopupPrefixItem(NavigationHistoryPopupAction.COPY, copyItemText))
      if (interaction == null || interaction.showLastCrossReferencesInNavigationHistory) {
        val crossRef = prefs?.crossReference
        val hasLastPosition = crossRef?.lastPosition != null
        val hasAccessed = crossRef?.accessedAtLeastOnce == true
        if (hasLastPosition || hasAccessed) {
          add(BibleNavigationHistoryPopupPrefixItem(NavigationHistoryPopupAction.LAST_CROSS_REFERENCES, lastCrossReferencesItemText))
        }
      }
      if (interaction == null || interaction.showLastStrongUsageInNavigationHistory) {
        val strongUsage = prefs?.dictionary?.strongUsage
        val hasMorphology = strongUsage?.lastStrongNumberWithMorphology?.isNotBlank() == true
        val hasAccessed = strongUsage?.accessedAtLeastOnce == true
        if (hasAccessed || hasMorphology) {
          add(BibleNavigationHistoryPopupPrefixItem(NavigationHistoryPopupAction.LAST_STRONG_USAGE, lastStrongUsageItemText))
        }
      }
    }
  }

  /**
   * Only Strong-usage and cross-reference overlays are recorded; every other overlay is ignored.
   */
  internal fun markNavigationHistoryAncillaryAccess(overlay: WorkspaceOverlay) {
    when (overlay) {
      is WorkspaceOverlay.StrongNumberUsage -> markStrongNumberUsageAccessed(overlay.topic)
      is WorkspaceOverlay.CrossReferencesForVerse -> markCrossReferencesForVerseAccessed(overlay.request)
      else -> Unit
    }
  }

  private fun markStrongNumberUsageAccessed(topic: String) {
    val profileSession = stateFlow.value.profileSession ?: return
    val profile = profileSession.profile
    val prefs = profile.prefs
    val usage = prefs.dictionary.strongUsage
    // A blank topic keeps the previously stored Strong number, so the record is only marked as
    // accessed.
    val latestStrongNumber = topic.trim().ifBlank { usage.lastStrongNumberWithMorphology }
    // Skips the prefs write when nothing would change.
    if (usage.accessedAtLeastOnce && latestStrongNumber == usage.lastStrongNumberWithMorphology) return
    profiles.onProfilePrefsChanged(
      prefs.copy(
        dictionary = prefs.dictionary.copy(
          strongUsage = usage.copy(
            accessedAtLeastOnce = true,
            lastStrongNumberWithMorphology = latestStrongNumber,
          ),
        ),
      ),
    )
  }

  private fun markCrossReferencesForVerseAccessed(request: CrossReferencesForVerseRequest) {
    val profileSession = stateFlow.value.profileSession ?: return
    val profile = profileSession.profile
    val prefs = profile.prefs
    // Scroll values are zeroed so that reopening the same verse at a different scroll counts as
    // the same position and causes no prefs write.
    val lastPosition = toSavedBiblePosition(request.reference, request.bibleModuleAbbreviation)
      .copy(verseScroll = 0, scrollPercentage = 0.0)
    if (prefs.crossReference.accessedAtLeastOnce &&
      prefs.crossReference.lastPosition == lastPosition
    ) {
      return
    }
    profiles.onProfilePrefsChanged(
      prefs.copy(
        crossReference = prefs.crossReference.copy(
          accessedAtLeastOnce = true,
          lastPosition = lastPosition,
        ),
      ),
    )
  }

  /**
   * The popup is closed even when no topic is stored; the overlay opens only for a non-blank
   * topic.
   */
  private fun openLastStrongUsageFromNavigationHistory() {
    val topic = stateFlow.value.profileSession
      ?.profile
      ?.prefs
      ?.dictionary
      ?.strongUsage
      ?.lastStrongNumberWithMorphology
      .orEmpty()
    closeNavigationHistory()
    if (topic.isNotBlank()) {
      overlays.pushOverlay(WorkspaceOverlay.StrongNumberUsage(topic))
    }
  }

  private fun openLastCrossReferencesFromNavigationHistory(windowId: String) {
    val profileSession = stateFlow.value.profileSession
    val lastPosition = profileSession?.profile?.prefs?.crossReference?.lastPosition
    closeNavigationHistory()
    val position = lastPosition ?: return
    // The module is taken from the saved position, then from the window's current module; if both
    // are blank nothing opens.
    val module = position.moduleAbbreviation
      ?.takeIf { it.isNotBlank() }
      ?: store.bibleWindowContent(windowId)?.moduleAbbreviation
      ?: ""
    if (module.isBlank()) return
    val reference = savedBiblePositionToCurrentReference(position, module)
    // The book short name is loaded on the IO dispatcher before the overlay is pushed, and it
    // serves as both the book abbreviation and the title.
    store.profileScope.launch {
      val bookAbbreviation = withContext(dispatcherProvider.io) {
        loadBookShortName(module, reference.bookNumber)
      }
      overlays.pushOverlay(
        WorkspaceOverlay.CrossReferencesForVerse(
          request = CrossReferencesForVerseRequest(
            windowId = windowId,
            bibleModuleAbbreviation = module,
            bookAbbreviation = bookAbbreviation,
            bookTitle = bookAbbreviation,
            reference = reference,
          ),
        ),
      )
    }
  }

  /**
   * Without a profile session the default sharing settings apply; with one, the copy-action
   * settings shape both popup text and copied text.
   */
  private fun navigationHistorySharingSettings(): VersesSharingSettings {
    val profileSession = stateFlow.value.profileSession ?: return VersesSharingSettings()
    return VersesSharingPreferences.from(profileSession.profile).activeSettings(VersesSharingAction.COPY)
  }

  /**
   * Pairs a prefix action with its label so labels go into the item list and actions into the
   * matching prefix-action list in the same order.
   */
  private data class BibleNavigationHistoryPopupPrefixItem(
    val action: NavigationHistoryPopupAction,
    val label: String,
  )
}
