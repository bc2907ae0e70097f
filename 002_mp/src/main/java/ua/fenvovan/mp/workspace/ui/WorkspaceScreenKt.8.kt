package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.common.ui.overlay.InTreePopupRegistry
import ua.fenvovan.mp.common.ui.overlay.LocalInTreePopupRegistry
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.balloon.BalloonLayer
import ua.fenvovan.mp.feature.bible.balloon.LocalBalloonLayer
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry
import ua.fenvovan.mp.feature.shortcut.LocalBibleScrollShortcutRegistry
import ua.fenvovan.mp.feature.shortcut.LocalWorkspaceKeyFocus
import ua.fenvovan.mp.feature.shortcut.WorkspaceFrequentActionHandler
import ua.fenvovan.mp.feature.shortcut.WorkspaceHorizontalSwipeHandler
import ua.fenvovan.mp.feature.shortcut.WorkspaceKeyFocus
import ua.fenvovan.mp.workspace.model.WorkspaceWindow

/**
 * Wraps `workspaceScreenContent` in the composition locals it needs and forwards every other
 * argument unchanged. A parameter added to the content has to be added here as well and passed
 * through below.
 */
@Composable
private fun workspaceScreenProviders(
    scrollShortcutRegistry: BibleScrollShortcutRegistry,
    workspaceKeyFocus: WorkspaceKeyFocus,
    inTreePopupRegistry: InTreePopupRegistry,
    balloonLayer: BalloonLayer,
    profilePrefs: ProfilePrefs,
    actionShortcuts: Map<BibleActionMode, ActionModeShortcut>,
    ttsSpeaking: Boolean,
    frequentActionHandler: WorkspaceFrequentActionHandler,
    isBibleMaximized: Boolean,
    density: Density,
    imeLeftPx: Int,
    imeTopPx: Int,
    imeRightPx: Int,
    imeBottomPx: Int,
    onEvent: (WorkspaceUiEvent) -> Unit,
    hostSize: MutableState<IntSize>,
    windows: List<WorkspaceWindow>,
    state: WorkspaceScreenState,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference?,
    wordLookupMenuWindowId: MutableState<String?>,
    wordLookupMenuAnchorButtonId: MutableState<String?>,
    scope: CoroutineScope,
    wordLookupMenuOpen: MutableState<Boolean>,
    dependencies: WorkspaceScreenDependencies,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    presentBookNumbersSorted: (BibleLanguage?) -> Set<Int>?,
    maxChapterNumberForBook: (BibleLanguage?, Int?) -> Int?,
    drawerState: DrawerState?,
    freeArrangement: Boolean,
    isWorkspaceMaximized: Boolean,
    menuTabTopPx: Int,
    menuTabHeightPx: Float,
    menuTabYFraction: Float,
    maximizedWindowId: String?,
    toggleMoveResizeMode: (String?) -> String?,
    bumpMoveResizeActivity: () -> Unit,
    overlays: List<WorkspaceOverlay>?,
    statusChips: (String?, WorkspaceWindow?, WorkspaceStatusChipsContext) -> WorkspaceStatusChips?,
    moveResizeWindowId: MutableState<String?>,
    activeWindowId: String?,
    statusChipsWindowId: String?,
    bibleWindowControlButtonArrangement: BibleWindowControlButtonArrangement?,
    favoriteMainMenuButtons: List<BibleMainMenuButtonId>?,
    favoriteMainMenuButtonIds: List<BibleMainMenuButtonId>?,
    loadBibleModuleLanguage: (String?, Int?, BibleTranslationSubfolder?) -> BibleLanguage?,
    appearanceStyle: AppearanceStyle,
    showStartupSplash: Boolean,
    favoriteDictionaryTopics: State<List<String>>?,
    loadWindowModuleAppearanceStyle: (WorkspaceWindow?, String?, String?, WorkspaceHistoryStore?) -> AppearanceStyle?,
    deviceAppState: DeviceAppState?,
    appearanceMode: AppearanceMode,
    navigationHistoryPopupWindowId: String?,
    navigationHistoryPopupAnchorButtonId: String?,
    synchronizeBibleWindows: Boolean,
    workspaceActive: Boolean,
    activeWindowIsBible: Boolean,
    copyingSet: String?,
    sharingSet: String?,
    dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    lexiconModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    contentScalePreviewPercentage: Int?,
    editableNoteWindowCandidates: List<WorkspaceWindow>?,
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    commentaryOverDictionaryBalloon: Boolean,
    crossReferencesInBibleTextFilter: CrossReferenceInBibleTextFilter,
    bibleActionModeButtonArrangements: BibleActionModeButtonArrangements?,
    positionSelectionTip: String,
    positionEntryTip: String,
    positionSelectionLongTouchTip: String,
    positionEntryLongTouchTip: String,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory,
    favoriteCommentaries: State<List<String>>?,
    handleOpenAnnotationsForVerse: (WorkspaceUiEvent.OpenAnnotationsForVerse) -> Unit?,
    handleAnnotationBibleCreate: (WorkspaceUiEvent.AnnotationBibleCreate) -> Unit?,
    handleMemorizeBibleCreate: (WorkspaceUiEvent.MemorizeBibleCreate) -> Unit?,
    userDefinedCrossReferencesViewModel: UserDefinedCrossReferencesViewModel,
    shownWindowIndexById: Map<String?, Int?>,
    annotationsLaidOutByWindow: SnapshotStateMap<String?, Boolean?>,
    annotationsContentReloadRequestId: MutableState<Int?>,
    userDefinedCrossReferencesRequest: MutableState<WorkspaceUiEvent.OpenUserDefinedCrossReferencesForVerse?>,
    crossReferencesContentReloadRequestId: MutableState<Int?>,
    studyContentScalePreviewPercentage: MutableState<Int?>,
    studyBalloonReturnCanGoBack: MutableState<Boolean>,
    studyBalloonReturnWindowId: MutableState<String?>,
    inlineControlButtonIdsByWindowId: MutableState<Map<String?, Set<String?>?>>,
    nightModeFollowMenuAnchorButtonId: MutableState<String?>,
    nightModeFollowMenuWindowId: MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonId: MutableState<String?>,
    profileDeviceSettingsMenuWindowId: MutableState<String?>,
    profileDeviceSettingsMenuExpanded: MutableState<Boolean>,
    bibleTtsLongPressAnchorButtonId: MutableState<String?>,
    bibleTtsLongPressMenuWindowId: MutableState<String?>,
    controlButtonBoundsByWindowId: MutableState<Map<String?, Map<String?, Rect>?>>,
    contentScaleSourceWindowId: MutableState<String>,
    contentScaleReleaseHold: MutableState<Int?>,
    bibleContentScalePreviewPercentage: MutableState<Int?>,
    overflowMenuLayoutReport: MutableState<WorkspaceOverflowMenuLayoutReport?>,
    bibleSessionState: State<BibleSessionState>?,
    lastShownWindowIndex: Int,
    navigationHistoryPopupItems: List<WorkspaceHistoryItem>?,
    navigationHistoryPopupHighlightIndex: Int,
    navigationHistoryPopupHasCopyItem: Boolean,
    formatNavigationHistoryForCopy: (List<WorkspaceHistoryItem>?) -> String?,
    currentBibleWindow: WorkspaceWindow?,
    commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement?,
    commentaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    pendingCommentaryFindQuery: MutableState<Pair<String, String>?>,
    dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement?,
    firstShownDictionaryWindowId: String?,
    activeBibleLanguage: MutableState<BibleLanguage?>,
    notesContentScalePreviewPercentage: MutableState<Int?>,
    noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement?,
    pendingNotesSearchFocus: MutableState<Pair<String, Int>?>,
    pendingNotesEnterEditMode: MutableState<Pair<String, String>?>,
    notesEditingEnabledByWindowId: MutableState<Map<String?, Boolean?>>,
) {
    // Provides the shortcut, key focus, popup and balloon locals to the workspace content; the
    // shared balloon layer is provided only when balloons are not limited to their window.
    CompositionLocalProvider(
        LocalBibleScrollShortcutRegistry provides scrollShortcutRegistry,
        LocalWorkspaceKeyFocus provides workspaceKeyFocus,
        LocalInTreePopupRegistry provides inTreePopupRegistry,
        LocalBalloonLayer provides if (profilePrefs.bible.balloon.limitedToWindow) null else balloonLayer,
    ) {
        // `balloonLayer`, `scrollShortcutRegistry`, `workspaceKeyFocus` and `inTreePopupRegistry`
        // are also passed explicitly here. The content therefore receives the balloon layer even
        // when `LocalBalloonLayer` is provided as null because balloons are limited to their
        // window.
        workspaceScreenContent(
            actionShortcuts = actionShortcuts,
            ttsSpeaking = ttsSpeaking,
            frequentActionHandler = frequentActionHandler,
            workspaceKeyFocus = workspaceKeyFocus,
            isBibleMaximized = isBibleMaximized,
            density = density,
            imeLeftPx = imeLeftPx,
            imeTopPx = imeTopPx,
            imeRightPx = imeRightPx,
            imeBottomPx = imeBottomPx,
            onEvent = onEvent,
            hostSize = hostSize,
            windows = windows,
            state = state,
            profilePrefs = profilePrefs,
            menuActions = menuActions,
            menuCurrentBibleReference = menuCurrentBibleReference,
            wordLookupMenuWindowId = wordLookupMenuWindowId,
            wordLookupMenuAnchorButtonId = wordLookupMenuAnchorButtonId,
            scope = scope,
            wordLookupMenuOpen = wordLookupMenuOpen,
            dependencies = dependencies,
            pushOverlay = pushOverlay,
            navigationHistoryClearItemText = navigationHistoryClearItemText,
            navigationHistoryCopyItemText = navigationHistoryCopyItemText,
            navigationHistoryLastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
            navigationHistoryLastCrossReferencesItemText = navigationHistoryLastCrossReferencesItemText,
            scrollShortcutRegistry = scrollShortcutRegistry,
            bibleModuleQuickSelectionInput = bibleModuleQuickSelectionInput,
            presentBookNumbersSorted = presentBookNumbersSorted,
            maxChapterNumberForBook = maxChapterNumberForBook,
            drawerState = drawerState,
            freeArrangement = freeArrangement,
            isWorkspaceMaximized = isWorkspaceMaximized,
            inTreePopupRegistry = inTreePopupRegistry,
            balloonLayer = balloonLayer,
            menuTabTopPx = menuTabTopPx,
            menuTabHeightPx = menuTabHeightPx,
            menuTabYFraction = menuTabYFraction,
            maximizedWindowId = maximizedWindowId,
            toggleMoveResizeMode = toggleMoveResizeMode,
            bumpMoveResizeActivity = bumpMoveResizeActivity,
            overlays = overlays,
            statusChips = statusChips,
            moveResizeWindowId = moveResizeWindowId,
            activeWindowId = activeWindowId,
            statusChipsWindowId = statusChipsWindowId,
            bibleWindowControlButtonArrangement = bibleWindowControlButtonArrangement,
            favoriteMainMenuButtons = favoriteMainMenuButtons,
            favoriteMainMenuButtonIds = favoriteMainMenuButtonIds,
            loadBibleModuleLanguage = loadBibleModuleLanguage,
            appearanceStyle = appearanceStyle,
            showStartupSplash = showStartupSplash,
            favoriteDictionaryTopics = favoriteDictionaryTopics,
            loadWindowModuleAppearanceStyle = loadWindowModuleAppearanceStyle,
            deviceAppState = deviceAppState,
            appearanceMode = appearanceMode,
            navigationHistoryPopupWindowId = navigationHistoryPopupWindowId,
            navigationHistoryPopupAnchorButtonId = navigationHistoryPopupAnchorButtonId,
            synchronizeBibleWindows = synchronizeBibleWindows,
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
            positionSelectionTip = positionSelectionTip,
            positionEntryTip = positionEntryTip,
            positionSelectionLongTouchTip = positionSelectionLongTouchTip,
            positionEntryLongTouchTip = positionEntryLongTouchTip,
            horizontalSwipeHandler = horizontalSwipeHandler,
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
            inlineControlButtonIdsByWindowId = inlineControlButtonIdsByWindowId,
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
        )
    }
}


/**
 * Records the scale change before forwarding it, so anything that reacts to `onEvent` already sees
 * the new source window and the held percentage. Events of any other type pass through without
 * touching either state.
 */
private fun onContentScaleEvent(
    event: WorkspaceUiEvent,
    onEvent: (WorkspaceUiEvent) -> Unit,
    contentScaleSourceWindowId: MutableState<String>,
    contentScaleReleaseHold: MutableState<Int?>,
) {
    // Remembers which window changed the scale and holds the normalized percentage until a preview arrives.
    when (event) {
        is WorkspaceUiEvent.WorkspaceBibleContentScaleChanged -> {
            // Set before the hold on the next line, so both values are in place before the event
            // is forwarded.
            contentScaleSourceWindowId.value = event.windowId
            // The hold keeps the normalized value, not the raw one from the event. It stays set
            // until a non-null preview clears it in `onBibleContentScalePreview` or
            // `onContentScalePreviews`.
            contentScaleReleaseHold.value =
                WorkspaceContentScale.normalizedPercentage(event.percentage)
        }
        is WorkspaceUiEvent.WorkspaceContentScaleChanged -> {
            // `windowId` is stored as given. The state type is non-null, so the event must carry a
            // window id.
            contentScaleSourceWindowId.value = event.windowId
            // Same rule as the Bible branch: the source window and the normalized hold are written
            // together, so they always refer to the same change.
            contentScaleReleaseHold.value =
                WorkspaceContentScale.normalizedPercentage(event.percentage)
        }
        else -> Unit
    }
    // Always forwarded, after the state updates above, whatever the event type.
    onEvent(event)
}

/**
 * Applies a Bible-only preview percentage. Null means no preview is active.
 */
private fun onBibleContentScalePreview(
    contentScaleReleaseHold: MutableState<Int?>,
    bibleContentScalePreviewPercentage: MutableState<Int?>,
    percentage: Int?,
) {
    // Only a non-null preview releases the hold. A null preview leaves any held percentage in
    // place, while still clearing the preview state on the next line.
    if (percentage != null) contentScaleReleaseHold.value = null
    bibleContentScalePreviewPercentage.value = percentage
}

/**
 * Applies the previews of all three window kinds in one call. The hold is released once any of
 * them carries a value.
 */
private fun onContentScalePreviews(
    contentScaleReleaseHold: MutableState<Int?>,
    bibleContentScalePreviewPercentage: MutableState<Int?>,
    studyContentScalePreviewPercentage: MutableState<Int?>,
    notesContentScalePreviewPercentage: MutableState<Int?>,
    bible: Int?,
    study: Int?,
    notes: Int?,
) {
    // For example, bible = 120 with study and notes null releases the hold. All three null leaves
    // it as it is.
    if (bible != null || study != null || notes != null) {
        // Released once for all three kinds, before any preview state is written.
        contentScaleReleaseHold.value = null
    }
    // These three assignments are unconditional, so a null argument clears an earlier preview of
    // that kind. Calling with only bible = 120 also wipes any study or notes preview.
    bibleContentScalePreviewPercentage.value = bible
    // A null study value clears the study preview even when bible or notes carries a value.
    studyContentScalePreviewPercentage.value = study
    // A null notes value likewise clears the notes preview.
    notesContentScalePreviewPercentage.value = notes
}

/**
 * Stores a commentary find query for later use. Null clears any query still pending.
 */
private fun onPendingCommentaryFindQuery(
    pendingCommentaryFindQuery: MutableState<Pair<String, String>?>,
    query: Pair<String, String>?,
) {
    // Overwrites rather than queues: a second query set before the first is used replaces it.
    pendingCommentaryFindQuery.value = query
}

/**
 * Stores a pending focus request for the notes search. Null clears it.
 */
private fun onPendingNotesSearchFocus(
    pendingNotesSearchFocus: MutableState<Pair<String, Int>?>,
    focus: Pair<String, Int>?,
) {
    // Only the latest focus request is kept. An earlier unconsumed one is lost.
    pendingNotesSearchFocus.value = focus
}

/**
 * Stores a pending request to enter edit mode in notes. Null clears it.
 */
private fun onPendingNotesEnterEditMode(
    pendingNotesEnterEditMode: MutableState<Pair<String, String>?>,
    enterEditMode: Pair<String, String>?,
) {
    // Replaces any earlier request that has not yet been consumed.
    pendingNotesEnterEditMode.value = enterEditMode
}

/**
 * Turns a word activation from module HTML into a workspace event carrying the word and its
 * bounds.
 */
private fun onModuleHtmlWordActivated(
    activation: ModuleHtmlWordActivation,
    onEvent: (WorkspaceUiEvent) -> Unit,
) {
    // The word and its bounds are copied field by field with no conversion, so they reach the
    // event in the units the activation reported them.
    onEvent(
        WorkspaceUiEvent.ModuleHtmlWordActivated(
            word = activation.word,
            left = activation.left,
            top = activation.top,
            width = activation.width,
            height = activation.height,
        ),
    )
}

/**
 * Records the cache-clearing choice shown with the exit confirmation. It takes effect only when
 * the exit is confirmed.
 */
private fun onClearCacheOnExitChanged(
    clearCacheOnExit: MutableState<Boolean>,
    value: Boolean,
) {
    // Only the state changes here; nothing is cleared until `onExitConfirmed` passes this value to
    // `exitApp`.
    clearCacheOnExit.value = value
}

/**
 * Handles confirmation of the exit dialog, passing the chosen cache option to `exitApp`.
 */
private fun onExitConfirmed(
    clearCacheOnExit: MutableState<Boolean>,
    showExitConfirmation: MutableState<Boolean>,
    dependencies: WorkspaceScreenDependencies,
) {
    // Read before any state changes, so `exitApp` receives the option exactly as it stood when the
    // user confirmed.
    val clear = clearCacheOnExit.value
    // Hidden before `exitApp` is called, so the dialog is not left showing if that call returns.
    showExitConfirmation.value = false
    // The cache choice is passed through as read above; this function does no clearing itself.
    dependencies.exitApp(clear)
}
