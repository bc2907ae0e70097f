package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.ui.control.FullScreenNormalizationButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.feature.bible.balloon.BalloonLayer
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.window.BibleWindowMenuPresentation
import ua.fenvovan.mp.feature.bible.window.BibleWindowOverflowMenuLayoutReport
import ua.fenvovan.mp.feature.bible.window.WorkspaceBibleWindowOverflowMenuOverlay
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesHost
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesRequest
import ua.fenvovan.mp.feature.shortcut.WorkspaceFrequentActionHandler
import ua.fenvovan.mp.feature.shortcut.WorkspaceHorizontalSwipeHandler
import ua.fenvovan.mp.feature.shortcut.WorkspaceKeyFocus
import ua.fenvovan.mp.feature.shortcut.workspaceFrequentActionKeySink
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.isBibleWindowMaximized
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayEntry

/**
 * Hosts the workspace: every window frame, then the overlays stacked above them by zIndex. Layers
 * from bottom to top are the windows, the maximized window at 10_000, balloons at 10_000.5, the
 * menu tab at 10_001, the normalization button at 10_002, and the cross-references host at 11_000.
 * The MutableState parameters are written here as well as read.
 */
@Composable
private fun WorkspaceScreenContent(
    actionShortcuts: Map<ProfileActionShortcutSlot, FrequentActionShortcut?>,
    ttsSpeaking: Boolean,
    frequentActionHandler: WorkspaceFrequentActionHandler,
    workspaceKeyFocus: WorkspaceKeyFocus,
    isBibleMaximized: Boolean,
    density: Density,
    imeLeftPx: Int,
    imeTopPx: Int,
    imeRightPx: Int,
    imeBottomPx: Int,
    onEvent: (WorkspaceUiEvent) -> Unit,
    hostSize: androidx.compose.runtime.MutableState<IntSize>,
    windows: List<WorkspaceWindow>,
    state: WorkspaceScreenState,
    profilePrefs: ProfilePrefs,
    menuActions: WorkspaceMenuActionHandlers,
    menuCurrentBibleReference: BibleReference,
    wordLookupMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    wordLookupMenuAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    wordLookupMenuOpen: androidx.compose.runtime.MutableState<Boolean>,
    dependencies: ua.fenvovan.mp.di.WorkspaceScreenDependencies,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry,
    bibleModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    presentBookNumbersSorted: (Iterable<PresentBook>) -> List<Int>,
    maxChapterNumberForBook: (PresentBook, Int) -> Int,
    drawerState: androidx.compose.material3.DrawerState,
    freeArrangement: Boolean,
    isWorkspaceMaximized: Boolean,
    inTreePopupRegistry: ua.fenvovan.mp.common.ui.overlay.InTreePopupRegistry,
    balloonLayer: BalloonLayer,
    menuTabTopPx: Int,
    menuTabHeightPx: Float,
    menuTabYFraction: Float,
    maximizedWindowId: String,
    toggleMoveResizeMode: (String?) -> Unit,
    bumpMoveResizeActivity: () -> Unit,
    overlays: List<WorkspaceOverlayEntry>,
    statusChips: (String, String, String) -> String,
    moveResizeWindowId: androidx.compose.runtime.MutableState<String?>,
    activeWindowId: String,
    statusChipsWindowId: String,
    bibleWindowControlButtonArrangement: BibleWindowControlButtonArrangement,
    favoriteMainMenuButtons: List<ua.fenvovan.mp.domain.profile.MainMenuFavoriteButton>,
    favoriteMainMenuButtonIds: List<String>,
    loadBibleModuleLanguage: (WorkspaceWindow, String, ua.fenvovan.mp.domain.profile.ProfilePrefs) -> String?,
    appearanceStyle: ua.fenvovan.mp.domain.style.AppearanceStyle,
    showStartupSplash: Boolean,
    favoriteDictionaryTopics: androidx.compose.runtime.State<List<ua.fenvovan.mp.domain.profile.DictionaryFavoriteTopicEntry>>,
    loadWindowModuleAppearanceStyle: (String, String, ua.fenvovan.mp.domain.style.AppearanceStyleFamily, String) -> ua.fenvovan.mp.domain.style.AppearanceStyle?,
    deviceAppState: ua.fenvovan.mp.domain.profile.DeviceAppState?,
    appearanceMode: ua.fenvovan.mp.domain.profile.AppearanceMode,
    navigationHistoryPopupWindowId: String?,
    navigationHistoryPopupAnchorButtonId: String?,
    synchronizeBibleWindows: Boolean,
    workspaceActive: Boolean,
    activeWindowIsBible: Boolean,
    copyingSet: String,
    sharingSet: String,
    dictionaryModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    lexiconModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    contentScalePreviewPercentage: Int?,
    editableNoteWindowCandidates: List<WorkspaceWindow>,
    commentaryArticleBalloonRequest: ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest?,
    commentaryOverDictionaryBalloon: Boolean,
    crossReferencesInBibleTextFilter: ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter?,
    bibleActionModeButtonArrangements: ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements,
    positionSelectionTip: String,
    positionEntryTip: String,
    positionSelectionLongTouchTip: String,
    positionEntryLongTouchTip: String,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory,
    favoriteCommentaries: androidx.compose.runtime.State<List<ua.fenvovan.mp.domain.profile.CommentaryFavoriteModuleEntry>>,
    handleOpenAnnotationsForVerse: (BibleVerseSelection) -> Unit,
    handleAnnotationBibleCreate: (BibleVerseSelection) -> Unit,
    handleMemorizeBibleCreate: (BibleVerseSelection) -> Unit,
    userDefinedCrossReferencesViewModel: ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel,
    shownWindowIndexById: Map<String, Int>,
    annotationsLaidOutByWindow: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    annotationsContentReloadRequestId: androidx.compose.runtime.MutableState<Long>,
    userDefinedCrossReferencesRequest: androidx.compose.runtime.MutableState<UserDefinedCrossReferencesRequest?>,
    crossReferencesContentReloadRequestId: androidx.compose.runtime.MutableState<Long>,
    studyContentScalePreviewPercentage: androidx.compose.runtime.MutableState<Int?>,
    studyBalloonReturnCanGoBack: androidx.compose.runtime.MutableState<Boolean>,
    studyBalloonReturnWindowId: androidx.compose.runtime.MutableState<String?>,
    inlineControlButtonIdsByWindowId: androidx.compose.runtime.MutableState<Map<String, Set<String>>>,
    nightModeFollowMenuAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    nightModeFollowMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    profileDeviceSettingsMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    profileDeviceSettingsMenuExpanded: androidx.compose.runtime.MutableState<Boolean>,
    bibleTtsLongPressAnchorButtonId: androidx.compose.runtime.MutableState<String?>,
    bibleTtsLongPressMenuWindowId: androidx.compose.runtime.MutableState<String?>,
    controlButtonBoundsByWindowId: androidx.compose.runtime.MutableState<Map<String, Map<String, WorkspaceViewportRect>>>,
    contentScaleSourceWindowId: androidx.compose.runtime.MutableState<String?>,
    contentScaleReleaseHold: androidx.compose.runtime.MutableState<Boolean>,
    bibleContentScalePreviewPercentage: androidx.compose.runtime.MutableState<Int?>,
    overflowMenuLayoutReport: androidx.compose.runtime.MutableState<BibleWindowOverflowMenuLayoutReport?>,
    bibleSessionState: androidx.compose.runtime.State<WorkspaceBibleSessionState>,
    lastShownWindowIndex: Int,
    navigationHistoryPopupItems: List<NavigationHistoryPopupMenuEntry>,
    navigationHistoryPopupHighlightIndex: Int,
    navigationHistoryPopupHasCopyItem: Boolean,
    formatNavigationHistoryForCopy: (ua.fenvovan.mp.domain.bible.BibleNavigationHistoryEntry) -> String?,
    currentBibleWindow: WorkspaceWindow,
    commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement,
    commentaryModuleQuickSelectionInput: ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput,
    pendingCommentaryFindQuery: androidx.compose.runtime.MutableState<String?>,
    dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement,
    firstShownDictionaryWindowId: String,
    activeBibleLanguage: androidx.compose.runtime.MutableState<String?>,
    notesContentScalePreviewPercentage: androidx.compose.runtime.MutableState<Int?>,
    noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement,
    pendingNotesSearchFocus: androidx.compose.runtime.MutableState<Boolean>,
    pendingNotesEnterEditMode: androidx.compose.runtime.MutableState<Boolean>,
    notesEditingEnabledByWindowId: androidx.compose.runtime.MutableState<Map<String, Boolean>>,
) {
    // Modifier order matters here. onSizeChanged comes after windowInsetsPadding, so hostSize
    // holds the area inside the insets chosen by workspaceHostWindowInsets(isBibleMaximized), not
    // the full screen. All pixel math below is relative to that reduced size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .workspaceFrequentActionKeySink(
                actionShortcuts = actionShortcuts,
                ttsSpeaking = ttsSpeaking,
                workspaceActive = true,
                frequentActionHandler = frequentActionHandler,
                workspaceKeyFocus = workspaceKeyFocus,
            ).windowInsetsPadding(workspaceHostWindowInsets(isBibleMaximized))
            .onSizeChanged { hostSizeChanged(density, imeLeftPx, imeTopPx, imeRightPx, imeBottomPx, onEvent, hostSize, it) },
    ) {
        // With no windows, the forEach below draws nothing, but the overlays after it can still
        // appear over the centered prompt.
        if (windows.isEmpty()) {
            EmptyWorkspace(
                modifier = Modifier.align(Alignment.Center),
                onAddBibleWindow = { onEvent(WorkspaceUiEvent.AddBibleWindow) },
            )
        }
        // false sorts before true, and sortedBy is stable. So the maximized window is composed
        // last, and the other windows keep their list order. If maximizedWindowId matches no
        // window, the order is unchanged.
        windows
            .sortedBy { it.id == maximizedWindowId }
            .forEach { window ->
                key(window.id) {
                    // The chrome is worked out per window before its frame. The frame and its
                    // content both read isActive and move from this result.
                    val resizeAnchors = freeformMoveResizeChrome(
                        windowId = window.id,
                        freeArrangement = freeArrangement,
                        isWorkspaceMaximized = isWorkspaceMaximized,
                        moveResizeWindowId = moveResizeWindowId.value,
                        hostSize = hostSize.value,
                        onEvent = onEvent,
                        onToggleMoveResizeMode = toggleMoveResizeMode,
                        onBumpMoveResizeActivity = bumpMoveResizeActivity,
                    )
                    val effectiveWindow = if (window.id == maximizedWindowId) {
                        // The maximized window is drawn over the full workspace; its saved bounds stay untouched.
                        window.copy(
                            bounds = WorkspaceWindowBounds.FULL_WORKSPACE,
                            zIndex = 10_000f,
                        )
                    } else {
                        // A window that is not maximized keeps its own bounds and zIndex.
                        window
                    }
                    // These are the pixel bounds of the window as drawn, so a maximized window
                    // gets the whole host. The bounds are constrained to the current host size
                    // first, so a smaller host never yields a rect outside it.
                    val pixelBounds = workspaceWindowPixelRect(
                        bounds = effectiveWindow.bounds.constrain(hostSize.value),
                        surfaceSize = hostSize.value,
                    )
                    // A topic candidates overlay with a blank window id belongs to the active window.
                    val topicCandidatesEntryForWindow = overlays
                        .firstOrNull { entry ->
                            val overlay = entry.overlay
                            // firstOrNull keeps only the first matching entry in overlay order. A
                            // blank-id entry placed ahead of one that names this window therefore
                            // wins for the active window.
                            overlay is WorkspaceOverlay.DictionaryTopicCandidates &&
                                (
                                    overlay.request.windowId == window.id ||
                                        (overlay.request.windowId.isBlank() && window.id == activeWindowId)
                                    )
                        }
                    // This is null when no candidates overlay matches this window.
                    val topicCandidatesRequestForWindow =
                        (topicCandidatesEntryForWindow?.overlay as? WorkspaceOverlay.DictionaryTopicCandidates)?.request
                    // Only the window whose id equals statusChipsWindowId gets the status chips;
                    // every other frame gets null.
                    WorkspaceWindowFrame(
                        window = effectiveWindow,
                        hostSize = hostSize.value,
                        leadingStatusChips = if (window.id == statusChipsWindowId) statusChips else null,
                        isFreeformChromeActive = resizeAnchors.isActive,
                        freeformMove = resizeAnchors.move,
                        onFocus = { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) },
                        onResizeAnchorsDragged = { offset, anchors ->
                            windowResizeAnchorsDragged(onEvent, window, bumpMoveResizeActivity, hostSize, offset, anchors)
                        },
                        onBumpMoveResizeActivity = bumpMoveResizeActivity,
                    ) {
                        // Both the stored window and effectiveWindow are passed on. Content that
                        // needs the drawn size uses effectiveWindow, while anything that persists
                        // stays tied to the stored window.
                        windowFrameContent(
                            window, bibleModuleQuickSelectionInput, dependencies, profilePrefs,
                            bibleWindowControlButtonArrangement, state, favoriteMainMenuButtons,
                            favoriteMainMenuButtonIds, loadBibleModuleLanguage, appearanceStyle, windows,
                            showStartupSplash, onEvent, pushOverlay, favoriteDictionaryTopics, scope,
                            topicCandidatesEntryForWindow, topicCandidatesRequestForWindow, pixelBounds,
                            loadWindowModuleAppearanceStyle, deviceAppState, menuActions, appearanceMode,
                            navigationHistoryPopupWindowId, navigationHistoryPopupAnchorButtonId, density,
                            activeWindowId, synchronizeBibleWindows, workspaceActive, activeWindowIsBible,
                            maximizedWindowId, copyingSet, sharingSet, dictionaryModuleQuickSelectionInput,
                            lexiconModuleQuickSelectionInput, contentScalePreviewPercentage,
                            editableNoteWindowCandidates, commentaryArticleBalloonRequest,
                            commentaryOverDictionaryBalloon, crossReferencesInBibleTextFilter,
                            bibleActionModeButtonArrangements, presentBookNumbersSorted, maxChapterNumberForBook,
                            positionSelectionTip, positionEntryTip, positionSelectionLongTouchTip,
                            positionEntryLongTouchTip, menuCurrentBibleReference, wordLookupMenuWindowId,
                            wordLookupMenuAnchorButtonId, wordLookupMenuOpen,
                            navigationHistoryClearItemText, navigationHistoryCopyItemText,
                            navigationHistoryLastStrongUsageItemText, navigationHistoryLastCrossReferencesItemText,
                            scrollShortcutRegistry, horizontalSwipeHandler, studyBalloonReturnHistory,
                            favoriteCommentaries, handleOpenAnnotationsForVerse, handleAnnotationBibleCreate,
                            handleMemorizeBibleCreate, userDefinedCrossReferencesViewModel, freeArrangement,
                            isWorkspaceMaximized, shownWindowIndexById, resizeAnchors, annotationsLaidOutByWindow,
                            annotationsContentReloadRequestId, userDefinedCrossReferencesRequest,
                            crossReferencesContentReloadRequestId, hostSize, overlays,
                            studyContentScalePreviewPercentage, studyBalloonReturnCanGoBack,
                            studyBalloonReturnWindowId, inlineControlButtonIdsByWindowId,
                            nightModeFollowMenuAnchorButtonId, nightModeFollowMenuWindowId,
                            profileDeviceSettingsMenuAnchorButtonId, profileDeviceSettingsMenuWindowId,
                            profileDeviceSettingsMenuExpanded, bibleTtsLongPressAnchorButtonId,
                            bibleTtsLongPressMenuWindowId, controlButtonBoundsByWindowId,
                            contentScaleSourceWindowId, contentScaleReleaseHold,
                            bibleContentScalePreviewPercentage, overflowMenuLayoutReport,
                            bibleSessionState, lastShownWindowIndex, navigationHistoryPopupItems,
                            navigationHistoryPopupHighlightIndex, navigationHistoryPopupHasCopyItem,
                            formatNavigationHistoryForCopy, effectiveWindow, currentBibleWindow,
                            commentaryWindowControlButtonArrangement, commentaryModuleQuickSelectionInput,
                            pendingCommentaryFindQuery, dictionaryWindowControlButtonArrangement,
                            firstShownDictionaryWindowId, resizeAnchors.move, activeBibleLanguage,
                            notesContentScalePreviewPercentage, noteWindowControlButtonArrangement,
                            pendingNotesSearchFocus, pendingNotesEnterEditMode,
                            notesEditingEnabledByWindowId,
                        )
                    }
                }
            }
        // The cross-references host is present only while a request is set. Clearing the request
        // in onDismiss removes it.
        userDefinedCrossReferencesRequest.value?.let { udRequest ->
            val targetWindow = windows.firstOrNull { it.id == udRequest.windowId }
            // The rect comes from the target window's own normalized bounds, constrained to the
            // host. If that window is no longer in the list, the whole host is used instead.
            val windowRect = targetWindow
                ?.bounds
                ?.constrain(hostSize.value)
                ?.let { normalizedRect ->
                    val left = (normalizedRect.xFraction * hostSize.value.width).roundToInt()
                    // Each fraction is scaled by the host dimension on its own axis. With a
                    // 1000x800 host, xFraction 0.25 and yFraction 0.1 give left 250 and top 80.
                    val top = (normalizedRect.yFraction * hostSize.value.height).roundToInt()
                    // The width is kept at least 1px, so the rect is never empty. With
                    // widthFraction 0.5 on a width of 1000, right = 250 + 500 = 750.
                    val rectWidth = (normalizedRect.widthFraction * hostSize.value.width)
                        .roundToInt()
                        .coerceAtLeast(1)
                    // The same 1px floor applies to the height. heightFraction 0.5 on a height of
                    // 800 gives bottom = 80 + 400 = 480.
                    val rectHeight = (normalizedRect.heightFraction * hostSize.value.height)
                        .roundToInt()
                        .coerceAtLeast(1)
                    // right and bottom are worked out from left/top plus size, so rounding never
                    // makes the rect narrower than the 1px floor.
                    IntRect(
                        left = left,
                        top = top,
                        right = left + rectWidth,
                        bottom = top + rectHeight,
                    )
                }
                ?: IntRect(
                    left = 0,
                    top = 0,
                    right = hostSize.value.width.coerceAtLeast(0),
                    bottom = hostSize.value.height.coerceAtLeast(0),
                )
            // At 11_000 this sits above every other layer in the box, including the maximized
            // window and the normalization button.
            Box(modifier = Modifier.zIndex(11_000f)) {
                // onReload only bumps a counter. Anything watching
                // crossReferencesContentReloadRequestId sees each increment as a new reload
                // request.
                UserDefinedCrossReferencesHost(
                    dependencies = dependencies.crossReferencesForVerse,
                    hostSize = hostSize.value,
                    windowBounds = windowRect,
                    request = udRequest,
                    profilePrefs = profilePrefs,
                    onOpen = { prefsForLoad ->
                        windowOpenDrawerHost(onEvent, prefsForLoad)
                    },
                    onReload = {
                        crossReferencesContentReloadRequestId.value += 1L
                    },
                    onOpenPushedCrossReferences = { child ->
                        crossReferencesForVerseRequested(pushOverlay, userDefinedCrossReferencesRequest, child)
                    },
                    onBibleReferenceSelected = { bibleReference ->
                        windowBibleReferenceSelected(onEvent, udRequest, bibleReference)
                    },
                    onDismiss = { userDefinedCrossReferencesRequest.value = null },
                )
            }
        }
        // The overlay is drawn from a layout report measured earlier. Until it is cleared, the
        // report can outlive the menu it was measured for.
        overflowMenuLayoutReport.value?.let { report ->
            val reportedWindow = windows.firstOrNull { it.id == report.windowId }
            // Only Bible windows get this overlay. For any other content type, or a window that is
            // gone, this is null and nothing is drawn.
            val reportedBible = reportedWindow?.content as? WorkspaceWindowContent.Bible
            // The "features" check uses the arrangement held in state.
            val featuresButtonSelected = state.bibleWindowControlButtonArrangement.selectedItemIds.contains("features")
            // This maps the menu open right now to the presentation it needs. When no menu is open
            // for the window, the result is null.
            val livePresentation =
                when {
                    // An open button overflow takes precedence over the window menu.
                    state.isBibleWindowButtonOverflowOpen(report.windowId) -> BibleWindowMenuPresentation.BUTTONS_ONLY
                    // With the "features" button shown on its own, the window menu opens with the
                    // features only.
                    featuresButtonSelected && state.isBibleWindowMenuOpen(report.windowId) -> BibleWindowMenuPresentation.FEATURES_ONLY
                    // Without a separate "features" button, the window menu has to carry both
                    // buttons and features.
                    !featuresButtonSelected && state.isBibleWindowMenuOpen(report.windowId) ->
                        BibleWindowMenuPresentation.BUTTONS_AND_FEATURES
                    else -> null
                }
            // Only a report measured for the menu that is open right now is shown.
            if (livePresentation != null && report.presentation == livePresentation &&
                reportedWindow != null && reportedBible != null
            ) {
                // singleChapterModeEnabled is overwritten from the current prefs, so a report
                // measured earlier still shows the live setting. onDismiss closes both menu kinds
                // and clears the report, so the same report cannot reappear on the next open.
                WorkspaceBibleWindowOverflowMenuOverlay(
                    hostSize = hostSize.value,
                    report = report.copy(
                        menu = report.menu.copy(
                            singleChapterModeEnabled =
                                profilePrefs.bible.interaction.singleChapterMode.enabled,
                        ),
                    ),
                    bounds = reportedWindow.bounds,
                    onDismiss = {
                        onEvent(WorkspaceUiEvent.BibleWindowButtonOverflowExpanded(report.windowId, false))
                        onEvent(WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(report.windowId, false))
                        overflowMenuLayoutReport.value = null
                    },
                    onLink = { item -> overflowMenuItemSelected(onEvent, report, scope, reportedBible, presentBookNumbersSorted, maxChapterNumberForBook, menuActions, menuCurrentBibleReference, wordLookupMenuWindowId, wordLookupMenuAnchorButtonId, wordLookupMenuOpen, dependencies, pushOverlay, navigationHistoryClearItemText, navigationHistoryCopyItemText, navigationHistoryLastStrongUsageItemText, navigationHistoryLastCrossReferencesItemText, scrollShortcutRegistry, bibleModuleQuickSelectionInput, item) },
                    onMenuItem = { value -> overflowMenuSecondaryItemSelected(report, onEvent, scope, pushOverlay, reportedBible, nightModeFollowMenuAnchorButtonId, nightModeFollowMenuWindowId, profileDeviceSettingsMenuAnchorButtonId, profileDeviceSettingsMenuWindowId, profileDeviceSettingsMenuExpanded, menuActions, menuCurrentBibleReference, navigationHistoryClearItemText, navigationHistoryCopyItemText, navigationHistoryLastStrongUsageItemText, navigationHistoryLastCrossReferencesItemText, bibleTtsLongPressAnchorButtonId, bibleTtsLongPressMenuWindowId, value) },
                    onOpenSpecializedHost = {
                        onEvent(WorkspaceUiEvent.WindowFocus(report.windowId))
                        pushOverlay(WorkspaceOverlay.BibleWindowControlButtons)
                    },
                    onOpenAppearanceSettings = {
                        onEvent(WorkspaceUiEvent.WindowFocus(report.windowId))
                        onEvent(WorkspaceUiEvent.OpenBibleWindowStyleSelection(report.windowId))
                    },
                    onOpenDrawer = {
                        scope.launch { drawerState.open() }
                    },
                    fallbackColors = windowControlStyleColors(),
                    favoriteButtonIds = mainMenuKeepOpenOverflowButtonIds,
                )
            }
        }
        // Shared separators only make sense for tiled layouts. Free arrangement resizes through
        // the per-window anchors instead, and a maximized workspace has nothing to split.
        if (!freeArrangement && !isWorkspaceMaximized) {
            // While any in-tree popup is open, the grips are disabled, so a drag cannot resize
            // tiles under a popup.
            TileResizeSeparators(
                windows = windows,
                hostSize = hostSize.value,
                showGrips = profilePrefs.workspace.showWindowResizeGrips,
                onGripStart = { windowResizeGripStarted(onEvent, it) },
                onGripDrag = { windowId, pixelDelta, layerSize ->
                    windowResizeGripDragged(onEvent, windowId, pixelDelta, layerSize)
                },
                // The grips are disabled while any in-tree popup is open.
                enabled = !inTreePopupRegistry.isAnyOpen(),
            )
        }
        // At 10_000.5, balloons sit just above a maximized window (10_000) but below the menu tab
        // and the normalization button.
        balloonLayer.Render(modifier = Modifier.zIndex(10_000.5f))
        // The pull tab is hidden while a Bible window is maximized. onDrag reports deltas that
        // menuTabResized turns into a new position event.
        if (!isBibleMaximized && profilePrefs.workspace.showMenuTab) {
            // menuTabOffset places the tab at menuTabTopPx. It is aligned to TopStart so that
            // offset is measured from the host's top edge.
            MenuPullTab(
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .offset { menuTabOffset(menuTabTopPx, this) }
                        .zIndex(10_001f),
                onClick = { scope.launch { drawerState.open() } },
                onDrag = { pointerDelta ->
                    menuTabResized(menuTabHeightPx, onEvent, menuTabYFraction, hostSize, pointerDelta)
                },
            )
        }
        // The restore button appears only when the maximized window is a Bible window and the
        // profile asks for it.
        if (isBibleWindowMaximized(windows, maximizedWindowId) && profilePrefs.workspace.showMaximizedBibleNormalizationButton) {
            // Padding for the display cutout on the top and end sides keeps the button from
            // landing under a notch. Clicking it sends WindowRestore rather than changing any
            // state here.
            FullScreenNormalizationButton(
                onClick = { onEvent(WorkspaceUiEvent.WindowRestore) },
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .windowInsetsPadding(
                            WindowInsets.displayCutout.only(WindowInsetsSides.Top + WindowInsetsSides.End),
                        ).padding(UiDimensions.spaceMd)
                        .zIndex(10_002f),
            )
        }
    }
}
