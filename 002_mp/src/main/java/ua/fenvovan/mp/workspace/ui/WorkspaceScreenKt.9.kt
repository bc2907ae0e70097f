package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.LocalSupportSearchInModuleSelectionDropdowns
import ua.fenvovan.mp.common.ui.dialog.LocalTaskDialogOverlayStack
import ua.fenvovan.mp.common.ui.dialog.TaskDialogOverlayStack
import ua.fenvovan.mp.common.ui.overlay.LocalUiOverlayTracker
import ua.fenvovan.mp.common.ui.overlay.UiOverlayTracker
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.feature.bible.session.LocalBibleSession
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.LocalBibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel
import ua.fenvovan.mp.feature.dictionary.selection.DictionaryModuleSelectionViewModel
import ua.fenvovan.mp.workspace.model.WorkspaceWindow

// Provides the workspace-wide composition locals and hosts the workspace body inside them.
@Composable
private fun workspaceScreenProviders(
  workspaceUiOverlayTracker: UiOverlayTracker,
  taskDialogOverlayStack: TaskDialogOverlayStack,
  bibleWindowScrollSyncHub: BibleWindowScrollSyncHub,
  bibleSession: BibleSession,
  profilePrefs: ProfilePrefs,
  drawerState: DrawerState,
  scope: CoroutineScope,
  isWorkspaceMaximized: Boolean,
  onEvent: (WorkspaceEvent) -> Unit,
  dependencies: WorkspaceScreenDependencies,
  uiBackground: Color,
  isBibleMaximized: Boolean,
  workspaceCanvasColor: Color,
  windows: List<WorkspaceWindow>,
  activeWindowId: String?,
  firstShownBibleWindowId: String?,
  pushOverlay: (WorkspaceOverlay) -> Unit,
  tipOnLongTouch: Boolean,
  deviceAppState: DeviceAppState,
  synchronizeBibleWindows: Boolean,
  canAddBibleWindow: Boolean,
  canAddNoteWindow: Boolean,
  canAddDictionaryWindow: Boolean,
  canAddCommentaryWindow: Boolean,
  screenOrientationLock: ScreenOrientationLock,
  navigationHistoryClearItemText: String,
  navigationHistoryCopyItemText: String,
  navigationHistoryLastStrongUsageItemText: String,
  navigationHistoryLastCrossReferencesItemText: String,
  mainMenuArrangement: MainMenuArrangement,
  menuCurrentBibleReference: BibleReference?,
  appearanceMode: AppearanceMode,
  overlays: List<WorkspaceOverlay>,
  state: WorkspaceScreenState,
  requestAnnotationsContentReloadThen: (() -> Unit) -> Unit,
  appearanceStyleCatalog: List<AppearanceStyle>,
  appearanceStyle: AppearanceStyle?,
  displayLanguageCode: String?,
  dictionaryModuleSelectionViewModel: DictionaryModuleSelectionViewModel,
  loadBibleModuleLanguage: (Long, String, Long) -> String?,
  loadBibleModuleContainsStrongNumbers: (Long, Long) -> Boolean,
  loadWindowModuleAppearanceStyle: (String, Long, String, Long) -> AppearanceStyle?,
  indexingCoordinator: DictionaryLookupIndexingCoordinator,
  showStartupSplash: Boolean,
  tipOnLongTouchToastMessage: MutableState<String?>,
  clearCacheOnExit: MutableState<Boolean>,
  showExitConfirmation: MutableState<Boolean>,
  inlineControlButtonIdsByWindowId: MutableState<Map<String, List<String>>>,
  drawerMenuArranging: MutableState<Boolean>,
  density: Density,
  imeLeftPx: Int,
  imeTopPx: Int,
  imeRightPx: Int,
  imeBottomPx: Int,
  hostSize: MutableState<IntSize>,
  wordLookupMenuWindowId: MutableState<String?>,
  wordLookupMenuAnchorButtonId: MutableState<String?>,
  wordLookupMenuOpen: MutableState<Boolean>,
  bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
  freeArrangement: Boolean,
  menuTabTopPx: Int,
  menuTabHeightPx: Float,
  menuTabYFraction: Float,
  maximizedWindowId: String?,
  toggleMoveResizeMode: (WorkspaceWindow) -> Unit,
  bumpMoveResizeActivity: () -> Unit,
  statusChips: (Int, String, Int) -> Unit,
  moveResizeWindowId: MutableState<String?>,
  statusChipsWindowId: String?,
  bibleWindowControlButtonArrangement: BibleWindowControlButtonArrangement,
  favoriteDictionaryTopics: State<Set<String>>,
  navigationHistoryPopupWindowId: String?,
  navigationHistoryPopupAnchorButtonId: String?,
  workspaceActive: Boolean,
  activeWindowIsBible: Boolean,
  copyingSet: String?,
  sharingSet: String?,
  dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
  lexiconModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
  contentScalePreviewPercentage: Int?,
  editableNoteWindowCandidates: List<WorkspaceWindow>,
  commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
  commentaryOverDictionaryBalloon: Boolean,
  crossReferencesInBibleTextFilter: CrossReferenceInBibleTextFilter,
  bibleActionModeButtonArrangements: BibleActionModeButtonArrangements,
  studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory,
  favoriteCommentaries: State<Set<String>>,
  handleOpenAnnotationsForVerse: (BibleReference) -> Unit,
  handleAnnotationBibleCreate: (AnnotationBibleCreateSource) -> Unit,
  handleMemorizeBibleCreate: (MemorizeBibleCreateSource) -> Unit,
  userDefinedCrossReferencesViewModel: UserDefinedCrossReferencesViewModel,
  shownWindowIndexById: Map<String, Int>,
  annotationsLaidOutByWindow: SnapshotStateMap<String, Boolean>,
  annotationsContentReloadRequestId: MutableState<Int>,
  userDefinedCrossReferencesRequest: MutableState<WorkspaceOverlay.UserDefinedCrossReferences?>,
  crossReferencesContentReloadRequestId: MutableState<Int>,
  studyContentScalePreviewPercentage: MutableState<Int?>,
  studyBalloonReturnCanGoBack: MutableState<Boolean>,
  studyBalloonReturnWindowId: MutableState<String?>,
  nightModeFollowMenuAnchorButtonId: MutableState<String?>,
  nightModeFollowMenuWindowId: MutableState<String?>,
  profileDeviceSettingsMenuAnchorButtonId: MutableState<String?>,
  profileDeviceSettingsMenuWindowId: MutableState<String?>,
  profileDeviceSettingsMenuExpanded: MutableState<Boolean>,
  bibleTtsLongPressAnchorButtonId: MutableState<String?>,
  bibleTtsLongPressMenuWindowId: MutableState<String?>,
  controlButtonBoundsByWindowId: MutableState<Map<String, Map<String, TileControlButtonBounds>>>,
  contentScaleSourceWindowId: MutableState<String?>,
  contentScaleReleaseHold: MutableState<Int?>,
  bibleContentScalePreviewPercentage: MutableState<Int?>,
  overflowMenuLayoutReport: MutableState<TileOverflowMenuLayoutReport?>,
  bibleSessionState: State<BibleSessionState>,
  lastShownWindowIndex: Int,
  navigationHistoryPopupItems: List<NavigationHistoryPopupItem>,
  navigationHistoryPopupHighlightIndex: Int,
  navigationHistoryPopupHasCopyItem: Boolean,
  formatNavigationHistoryForCopy: (List<NavigationHistoryPopupItem>) -> String,
  currentBibleWindow: WorkspaceWindow?,
  commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement,
  commentaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
  pendingCommentaryFindQuery: MutableState<String?>,
  dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement,
  firstShownDictionaryWindowId: String?,
  activeBibleLanguage: MutableState<String?>,
  notesContentScalePreviewPercentage: MutableState<Int?>,
  noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement,
  pendingNotesSearchFocus: MutableState<String?>,
  pendingNotesEnterEditMode: MutableState<String?>,
  notesEditingEnabledByWindowId: MutableState<Set<String>>,
  autoSelectLanguages: MutableState<List<String>>,
  installedBibleModules: MutableState<List<BibleModule>>,
  indexingProgress: State<WorkspaceIndexingProgress?>,
  memorizeToastMessage: MutableState<String?>,
  languageDisplayNameProvider: LanguageDisplayNameProvider,
) {
  // Everything composed inside this block, including all of workspaceScreenBody's descendants,
  // reads these instances through the Local accessors instead of any defaults. A composable that
  // reads one of these locals must therefore sit inside this provider, not beside it.
  CompositionLocalProvider(
    LocalUiOverlayTracker provides workspaceUiOverlayTracker,
    LocalTaskDialogOverlayStack provides taskDialogOverlayStack,
    LocalBibleWindowScrollSyncHub provides bibleWindowScrollSyncHub,
    LocalBibleSession provides bibleSession,
    LocalSupportSearchInModuleSelectionDropdowns provides
      profilePrefs.bible.interaction.supportSearchInModuleSelectionDropdowns,
  ) {
    // Each argument is forwarded by name and unchanged. A parameter added to workspaceScreenBody
    // must also be added to this function's signature and to this call. Named arguments keep the
    // many same-typed MutableState<String?> and Boolean parameters from being swapped silently.
    workspaceScreenBody(
      drawerState = drawerState,
      workspaceUiOverlayTracker = workspaceUiOverlayTracker,
      scope = scope,
      isWorkspaceMaximized = isWorkspaceMaximized,
      onEvent = onEvent,
      dependencies = dependencies,
      profilePrefs = profilePrefs,
      uiBackground = uiBackground,
      isBibleMaximized = isBibleMaximized,
      workspaceCanvasColor = workspaceCanvasColor,
      windows = windows,
      activeWindowId = activeWindowId,
      firstShownBibleWindowId = firstShownBibleWindowId,
      pushOverlay = pushOverlay,
      tipOnLongTouch = tipOnLongTouch,
      deviceAppState = deviceAppState,
      synchronizeBibleWindows = synchronizeBibleWindows,
      canAddBibleWindow = canAddBibleWindow,
      canAddNoteWindow = canAddNoteWindow,
      canAddDictionaryWindow = canAddDictionaryWindow,
      canAddCommentaryWindow = canAddCommentaryWindow,
      screenOrientationLock = screenOrientationLock,
      navigationHistoryClearItemText = navigationHistoryClearItemText,
      navigationHistoryCopyItemText = navigationHistoryCopyItemText,
      navigationHistoryLastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
      navigationHistoryLastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
      mainMenuArrangement = mainMenuArrangement,
      menuCurrentBibleReference = menuCurrentBibleReference,
      appearanceMode = appearanceMode,
      overlays = overlays,
      state = state,
      requestAnnotationsContentReloadThen = requestAnnotationsContentReloadThen,
      appearanceStyleCatalog = appearanceStyleCatalog,
      appearanceStyle = appearanceStyle,
      displayLanguageCode = displayLanguageCode,
      dictionaryModuleSelectionViewModel = dictionaryModuleSelectionViewModel,
      loadBibleModuleLanguage = loadBibleModuleLanguage,
      loadBibleModuleContainsStrongNumbers = loadBibleModuleContainsStrongNumbers,
      loadWindowModuleAppearanceStyle = loadWindowModuleAppearanceStyle,
      indexingCoordinator = indexingCoordinator,
      showStartupSplash = showStartupSplash,
      tipOnLongTouchToastMessage = tipOnLongTouchToastMessage,
      clearCacheOnExit = clearCacheOnExit,
      showExitConfirmation = showExitConfirmation,
      inlineControlButtonIdsByWindowId = inlineControlButtonIdsByWindowId,
      drawerMenuArranging = drawerMenuArranging,
      density = density,
      imeLeftPx = imeLeftPx,
      imeTopPx = imeTopPx,
      imeRightPx = imeRightPx,
      imeBottomPx = imeBottomPx,
      hostSize = hostSize,
      wordLookupMenuWindowId = wordLookupMenuWindowId,
      wordLookupMenuAnchorButtonId = wordLookupMenuAnchorButtonId,
      wordLookupMenuOpen = wordLookupMenuOpen,
      bibleModuleQuickSelectionInput = bibleModuleQuickSelectionInput,
      freeArrangement = freeArrangement,
      menuTabTopPx = menuTabTopPx,
      menuTabHeightPx = menuTabHeightPx,
      menuTabYFraction = menuTabYFraction,
      maximizedWindowId = maximizedWindowId,
      toggleMoveResizeMode = toggleMoveResizeMode,
      bumpMoveResizeActivity = bumpMoveResizeActivity,
      statusChips = statusChips,
      moveResizeWindowId = moveResizeWindowId,
      statusChipsWindowId = statusChipsWindowId,
      bibleWindowControlButtonArrangement = bibleWindowControlButtonArrangement,
      favoriteDictionaryTopics = favoriteDictionaryTopics,
      navigationHistoryPopupWindowId = navigationHistoryPopupWindowId,
      navigationHistoryPopupAnchorButtonId = navigationHistoryPopupAnchorButtonId,
      workspaceActive = workspaceActive,
      activeWindowIsBible = activeWindowIsBible,
      copyingSet = copyingSet,
      sharingSet = sharingSet,
      dictionaryModuleQuickSelectionInput = dictionaryModuleQuickSelectionInput,
      lexiconModuleQuickSelectionInput = lexiconModuleQuickSelectionInput,
      contentScalePreviewPercentage = contentScalePreviewPercentage,
      editableNoteWindowCandidates = editableNoteWindowCandidates,
      commentaryArticleBalloonRequest = commentaryArticleBalloonRequest,
      commentaryOverDictionaryBalloon = commentaryOverDictionaryBalloon,
      crossReferencesInBibleTextFilter = crossReferencesInBibleTextFilter,
      bibleActionModeButtonArrangements = bibleActionModeButtonArrangements,
      studyBalloonReturnHistory = studyBalloonReturnHistory,
      favoriteCommentaries = favoriteCommentaries,
      handleOpenAnnotationsForVerse = handleOpenAnnotationsForVerse,
      handleAnnotationBibleCreate = handleAnnotationBibleCreate,
      handleMemorizeBibleCreate = handleMemorizeBibleCreate,
      userDefinedCrossReferencesViewModel = userDefinedCrossReferencesViewModel,
      shownWindowIndexById = shownWindowIndexById,
      annotationsLaidOutByWindow = annotationsLaidOutByWindow,
      annotationsContentReloadRequestId = annotationsContentReloadRequestId,
      userDefinedCrossReferencesRequest = userDefinedCrossReferencesRequest,
      crossReferencesContentReloadRequestId = crossReferencesContentReloadRequestId,
      studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
      studyBalloonReturnCanGoBack = studyBalloonReturnCanGoBack,
      studyBalloonReturnWindowId = studyBalloonReturnWindowId,
      nightModeFollowMenuAnchorButtonId = nightModeFollowMenuAnchorButtonId,
      nightModeFollowMenuWindowId = nightModeFollowMenuWindowId,
      profileDeviceSettingsMenuAnchorButtonId = profileDeviceSettingsMenuAnchorButtonId,
      profileDeviceSettingsMenuWindowId = profileDeviceSettingsMenuWindowId,
      profileDeviceSettingsMenuExpanded = profileDeviceSettingsMenuExpanded,
      bibleTtsLongPressAnchorButtonId = bibleTtsLongPressAnchorButtonId,
      bibleTtsLongPressMenuWindowId = bibleTtsLongPressMenuWindowId,
      controlButtonBoundsByWindowId = controlButtonBoundsByWindowId,
      contentScaleSourceWindowId = contentScaleSourceWindowId,
      contentScaleReleaseHold = contentScaleReleaseHold,
      bibleContentScalePreviewPercentage = bibleContentScalePreviewPercentage,
      overflowMenuLayoutReport = overflowMenuLayoutReport,
      bibleSessionState = bibleSessionState,
      lastShownWindowIndex = lastShownWindowIndex,
      navigationHistoryPopupItems = navigationHistoryPopupItems,
      navigationHistoryPopupHighlightIndex = navigationHistoryPopupHighlightIndex,
      navigationHistoryPopupHasCopyItem = navigationHistoryPopupHasCopyItem,
      formatNavigationHistoryForCopy = formatNavigationHistoryForCopy,
      currentBibleWindow = currentBibleWindow,
      commentaryWindowControlButtonArrangement = commentaryWindowControlButtonArrangement,
      commentaryModuleQuickSelectionInput = commentaryModuleQuickSelectionInput,
      pendingCommentaryFindQuery = pendingCommentaryFindQuery,
      dictionaryWindowControlButtonArrangement = dictionaryWindowControlButtonArrangement,
      firstShownDictionaryWindowId = firstShownDictionaryWindowId,
      activeBibleLanguage = activeBibleLanguage,
      notesContentScalePreviewPercentage = notesContentScalePreviewPercentage,
      noteWindowControlButtonArrangement = noteWindowControlButtonArrangement,
      pendingNotesSearchFocus = pendingNotesSearchFocus,
      pendingNotesEnterEditMode = pendingNotesEnterEditMode,
      notesEditingEnabledByWindowId = notesEditingEnabledByWindowId,
      autoSelectLanguages = autoSelectLanguages,
      installedBibleModules = installedBibleModules,
      indexingProgress = indexingProgress,
      memorizeToastMessage = memorizeToastMessage,
      languageDisplayNameProvider = languageDisplayNameProvider,
    )
  }
}

/**
 * Thin composable wrapper around WorkspaceScreen with the same inputs. As a separate non-inline
 * composable returning Unit, it forms its own recomposition scope, so it can be recomposed apart
 * from its caller.
 */
@Composable
private fun workspaceScreenRestart(
  dependencies: WorkspaceScreenDependencies,
  state: WorkspaceScreenState,
  onEvent: (WorkspaceEvent) -> Unit,
  formatNavigationHistoryForCopy: (List<NavigationHistoryPopupItem>) -> String,
  loadBibleModuleLanguage: (Long, String, Long) -> String?,
  loadBibleModuleContainsStrongNumbers: (Long, Long) -> Boolean,
  loadWindowModuleAppearanceStyle: (String, Long, String, Long) -> AppearanceStyle?,
  loadAutoSelectLanguages: (String) -> List<String>,
  loadInstalledModules: (String, Long) -> List<BibleModule>,
  loadDictionaryModules: (String, Long) -> List<DictionaryModule>,
  loadStrongLexiconAbbreviations: (String) -> List<String>,
) {
  // Arguments are passed by position, so their order must match WorkspaceScreen's parameter list
  // exactly. loadAutoSelectLanguages and loadStrongLexiconAbbreviations share the type (String) ->
  // List<String>, so swapping them would still compile but feed the wrong loader.
  // loadInstalledModules and loadDictionaryModules take the same (String, Long) inputs and differ
  // only in their return type.
  WorkspaceScreen(
    dependencies,
    state,
    onEvent,
    formatNavigationHistoryForCopy,
    loadBibleModuleLanguage,
    loadBibleModuleContainsStrongNumbers,
    loadWindowModuleAppearanceStyle,
    loadAutoSelectLanguages,
    loadInstalledModules,
    loadDictionaryModules,
    loadStrongLexiconAbbreviations,
  )
}

/**
 * Thin composable wrapper that gives TileResizeSeparators a call site with its own recomposition
 * scope. The resize callback's hostSize is the size the separators were laid out against, so the
 * receiver can relate a drag to the whole host.
 */
@Composable
private fun tileResizeSeparatorsRestart(
  windows: List<WorkspaceWindow>,
  hostSize: IntSize,
  showGripIndication: Boolean,
  onWindowFocus: (String) -> Unit,
  onWindowResized: (
    windowId: String,
    scaleDelta: Offset,
    hostSize: IntSize,
  ) -> Unit,
  gesturesEnabled: Boolean,
) {
  // Positional call: the order must match TileResizeSeparators. showGripIndication and
  // gesturesEnabled are both Boolean, so exchanging them would compile yet turn grip drawing and
  // gesture handling on or off in the wrong cases.
  TileResizeSeparators(windows, hostSize, showGripIndication, onWindowFocus, onWindowResized, gesturesEnabled)
}

/**
 * The hit box's left and top are returned as given in an integer offset, with no density scaling
 * applied here. The values arriving in hitBoxLeft and hitBoxTop are the exact position used.
 */
private fun verticalSeparatorHitBoxOffset(
  hitBoxLeft: Int,
  hitBoxTop: Int,
  density: Density,
): IntOffset = IntOffset(hitBoxLeft, hitBoxTop)

/**
 * Sets the held flag for a vertical separator through setVerticalSeparatorHeld, so all writes to
 * this flag go through that one function.
 */
private fun verticalSeparatorHeldChanged(
  held: MutableState<Boolean>,
  value: Boolean,
) {
  // The value is passed through unchanged. Any rule about when a vertical separator counts as held
  // lives in setVerticalSeparatorHeld, not here.
  setVerticalSeparatorHeld(held, value)
}

/**
 * Reports a separator drag as a resize of the window that owns the separator. For example, a drag
 * of (12f, -5f) on a 1080x1920 host calls onWindowResized(separator.windowId, Offset(12f, 0f),
 * IntSize(1080, 1920)). Only separator.windowId identifies the target, so two separators with the
 * same windowId resize the same window. hostSize is handed on as received.
 */
private fun tileSeparatorDragged(
  onWindowResized: (
    windowId: String,
    scaleDelta: Offset,
    hostSize: IntSize,
  ) -> Unit,
  separator: TileSeparator,
  hostSize: IntSize,
  change: PointerInputChange,
  dragAmount: Offset,
) {
  // Only the horizontal component of the drag is passed on; the vertical one is dropped.
  onWindowResized(separator.windowId, Offset(dragAmount.x, 0f), hostSize)
}

/**
 * Same shape as verticalSeparatorHitBoxOffset. The left and top are returned as given, with no
 * density scaling applied.
 */
private fun horizontalSeparatorHitBoxOffset(
  hitBoxLeft: Int,
  hitBoxTop: Int,
  density: Density,
): IntOffset = IntOffset(hitBoxLeft, hitBoxTop)

/**
 * Sets the held flag for a horizontal separator through setHorizontalSeparatorHeld. This keeps the
 * vertical and horizontal held states updated along separate paths.
 */
private fun horizontalSeparatorHeldChanged(
  held: MutableState<Boolean>,
  value: Boolean,
) {
  // The value is passed through unchanged. Any rule about when a horizontal separator counts as
  // held lives in setHorizontalSeparatorHeld.
  setHorizontalSeparatorHeld(held, value)
}
