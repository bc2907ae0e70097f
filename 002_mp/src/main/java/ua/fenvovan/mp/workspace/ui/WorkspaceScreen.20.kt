package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.ModuleBibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.tts.BibleTtsLongPressMenu
import ua.fenvovan.mp.feature.bible.verselist.ProvideBibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesHost
import ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry
import ua.fenvovan.mp.feature.shortcut.WorkspaceHorizontalSwipeHandler
import ua.fenvovan.mp.feature.tts.ttsLanguageMenuSummary
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.export_into_commentary_module_language_unspecified
import ua.fenvovan.mp.shared.generated.resources.label_default_tts_engine
import ua.fenvovan.mp.shared.generated.resources.label_default_tts_voice
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayEntry

// Content of a single workspace window together with the menus and popups anchored to its control buttons.
@Composable
private fun BoxScope.WorkspaceWindowLayer(
    window: WorkspaceWindow,
    perWindowAppearanceStyle: AppearanceStyle?,
    appearanceStyle: AppearanceStyle,
    displayContentScale: Int,
    loadWindowModuleAppearanceStyle: suspend (String, String, Int) -> AppearanceStyle?,
    dependencies: WorkspaceScreenDependencies,
    deviceAppState: DeviceAppState?,
    menuActions: WorkspaceMenuActionHandlers,
    appearanceMode: AppearanceMode,
    navigationHistoryPopupWindowId: String?,
    navigationHistoryPopupAnchorButtonId: String?,
    density: Density,
    content: WorkspaceWindowContent,
    activeWindowId: String?,
    windows: List<WorkspaceWindow>,
    synchronizeBibleWindows: Boolean,
    workspaceActive: Boolean,
    showStartupSplash: Boolean,
    activeWindowIsBible: Boolean,
    state: WorkspaceScreenState,
    profilePrefs: ProfilePrefs,
    maximizedWindowId: String?,
    featuresButtonShown: Boolean,
    copyingSet: String,
    sharingSet: String,
    dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    lexiconModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    contentScalePreviewPercentage: Int?,
    menuEditScopeThisWindowOnly: Boolean?,
    moduleShownFeatures: ModuleBibleShownFeatures,
    editableNoteWindowCandidates: List<WorkspaceWindow>,
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    commentaryOverDictionaryBalloon: Boolean,
    bibleShownFeatures: BibleShownFeatures,
    menuShownFeatures: BibleShownFeatures,
    crossReferencesInBibleTextFilter: CrossReferenceInBibleTextFilter,
    bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    bibleActionModeButtonArrangements: BibleActionModeButtonArrangements,
    selectedControlButtons: List<WorkspaceControlButtonId>,
    presentBookNumbersSorted: (String) -> List<Int>,
    maxChapterNumberForBook: (String, Int) -> Int,
    positionSelectionTip: String,
    positionEntryTip: String,
    positionSelectionLongTouchTip: String,
    positionEntryLongTouchTip: String,
    onEvent: (WorkspaceUiEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    menuCurrentBibleReference: BibleReference?,
    wordLookupMenuWindowIdState: MutableState<String?>,
    wordLookupMenuAnchorButtonIdState: MutableState<String?>,
    scope: CoroutineScope,
    wordLookupMenuOpenState: MutableState<Boolean>,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: BibleScrollShortcutRegistry,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory,
    favoriteCommentariesState: State<List<String>>,
    favoriteDictionaryTopicsState: State<List<String>>,
    handleOpenAnnotationsForVerse: (BibleReference) -> Unit,
    handleAnnotationBibleCreate: (String) -> Unit,
    handleMemorizeBibleCreate: (String) -> Unit,
    userDefinedCrossReferencesViewModel: UserDefinedCrossReferencesViewModel,
    freeArrangement: Boolean,
    isWorkspaceMaximized: Boolean,
    shownWindowIndexById: Map<String, Int>,
    freeformMoveResize: FreeformMoveResizeChrome,
    annotationsLaidOutByWindow: SnapshotStateMap<String, Boolean>,
    annotationsContentReloadRequestIdState: MutableState<Long>,
    userDefinedCrossReferencesRequestState: MutableState<BibleReference?>,
    crossReferencesContentReloadRequestIdState: MutableState<Long>,
    hostSizeState: MutableState<IntSize>,
    overlays: List<WorkspaceOverlayEntry>,
    studyContentScalePreviewPercentageState: MutableState<Int?>,
    moduleLanguageState: MutableState<String?>,
    studyBalloonReturnCanGoBackState: MutableState<Boolean>,
    studyBalloonReturnWindowIdState: MutableState<String?>,
    inlineControlButtonIdsByWindowIdState: MutableState<Map<String, List<WorkspaceControlButtonId>>>,
    nightModeFollowMenuAnchorButtonIdState: MutableState<String?>,
    nightModeFollowMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuAnchorButtonIdState: MutableState<String?>,
    profileDeviceSettingsMenuWindowIdState: MutableState<String?>,
    profileDeviceSettingsMenuExpandedState: MutableState<Boolean>,
    bibleTtsLongPressAnchorButtonIdState: MutableState<String?>,
    bibleTtsLongPressMenuWindowIdState: MutableState<String?>,
    controlButtonBoundsByWindowIdState: MutableState<Map<String, Map<String, Rect>>>,
    contentScaleSourceWindowIdState: MutableState<String?>,
    contentScaleReleaseHoldState: MutableState<Boolean>,
    bibleContentScalePreviewPercentageState: MutableState<Int?>,
    overflowMenuLayoutReportState: MutableState<OverflowMenuLayoutReport?>,
    bibleSessionStateState: State<BibleSessionState>,
    lastShownWindowIndex: Int,
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
    navigationHistoryPopupHasCopyItem: Boolean,
    formatNavigationHistoryForCopy: (List<String>) -> String,
    displayWindow: WorkspaceWindow,
) {
    // The per-window style, when present, replaces the workspace style. Only its bible part is
    // given to the verse list.
    ProvideBibleVerseListAppearance(
        window.id,
        (perWindowAppearanceStyle ?: appearanceStyle).bible,
        displayContentScale,
        loadWindowModuleAppearanceStyle,
    ) {
        // These arguments are positional, so their order must match WorkspaceWindowPaneContent's
        // parameter list exactly.
        WorkspaceWindowPaneContent(
            window, dependencies, content, activeWindowId, windows, synchronizeBibleWindows, workspaceActive,
            showStartupSplash, activeWindowIsBible, state, profilePrefs, maximizedWindowId,
            featuresButtonShown, copyingSet, sharingSet, dictionaryModuleQuickSelectionInput,
            lexiconModuleQuickSelectionInput, contentScalePreviewPercentage, menuEditScopeThisWindowOnly,
            moduleShownFeatures, editableNoteWindowCandidates, commentaryArticleBalloonRequest,
            commentaryOverDictionaryBalloon, bibleShownFeatures, menuShownFeatures,
            crossReferencesInBibleTextFilter, bibleModuleQuickSelectionInput, displayContentScale,
            bibleActionModeButtonArrangements, selectedControlButtons, presentBookNumbersSorted,
            maxChapterNumberForBook, positionSelectionTip, positionEntryTip, positionSelectionLongTouchTip,
            positionEntryLongTouchTip, onEvent, pushOverlay, menuActions, menuCurrentBibleReference,
            wordLookupMenuWindowIdState, wordLookupMenuAnchorButtonIdState, scope,
            wordLookupMenuOpenState, navigationHistoryClearItemText, navigationHistoryCopyItemText,
            navigationHistoryLastStrongUsageItemText, navigationHistoryLastCrossReferencesItemText,
            scrollShortcutRegistry, horizontalSwipeHandler, studyBalloonReturnHistory,
            favoriteCommentariesState, favoriteDictionaryTopicsState, handleOpenAnnotationsForVerse,
            handleAnnotationBibleCreate, handleMemorizeBibleCreate, userDefinedCrossReferencesViewModel,
            freeArrangement, isWorkspaceMaximized, shownWindowIndexById, freeformMoveResize,
            annotationsLaidOutByWindow, annotationsContentReloadRequestIdState,
            userDefinedCrossReferencesRequestState, crossReferencesContentReloadRequestIdState,
            hostSizeState, overlays, studyContentScalePreviewPercentageState,
            moduleLanguageState, studyBalloonReturnCanGoBackState,
            studyBalloonReturnWindowIdState, inlineControlButtonIdsByWindowIdState,
            nightModeFollowMenuAnchorButtonIdState, nightModeFollowMenuWindowIdState,
            profileDeviceSettingsMenuAnchorButtonIdState, profileDeviceSettingsMenuWindowIdState,
            profileDeviceSettingsMenuExpandedState, bibleTtsLongPressAnchorButtonIdState,
            bibleTtsLongPressMenuWindowIdState, controlButtonBoundsByWindowIdState,
            contentScaleSourceWindowIdState, contentScaleReleaseHoldState,
            bibleContentScalePreviewPercentageState, overflowMenuLayoutReportState,
            bibleSessionStateState, lastShownWindowIndex,
        )
    }

    // A single window id is stored for this menu, so at most one window shows it at a time.
    if (bibleTtsLongPressMenuWindowIdState.value == window.id) {
        val speechSynthesizer = dependencies.bibleWindow.speechSynthesizer
        // The view model is looked up per window, so engine, voice and language come from this
        // window's Bible state.
        val bibleTtsViewModel: BibleWindowViewModel = dependencies.bibleWindow.viewModelForWindow(window.id)
        val bibleTtsState by bibleTtsViewModel.state.collectAsState()
        val bibleTtsDisplayLanguage = Locale.current.toLanguageTag()
        // The primary language code is recomputed only when the display locale's tag changes.
        val bibleTtsUiLanguage = remember(bibleTtsDisplayLanguage) { LanguageCodes.primary(bibleTtsDisplayLanguage) }
        val bibleTtsUnspecifiedLanguage = stringResource(Res.string.export_into_commentary_module_language_unspecified)
        // This is null when no anchor id is set or when no bounds were recorded for that button in
        // this window.
        val anchorBounds = bibleTtsLongPressAnchorButtonIdState.value?.let { anchorId ->
            controlButtonBoundsByWindowIdState.value[window.id]?.get(anchorId)
        }
        BibleTtsLongPressMenu(
            true,
            anchorBounds,
            speechSynthesizer.supportsEngineSelection,
            speechSynthesizer.supportsVoiceSelection,
            bibleTtsViewModel.ttsEngineName(stringResource(Res.string.label_default_tts_engine)),
            bibleTtsViewModel.ttsVoiceName(stringResource(Res.string.label_default_tts_voice)),
            ttsLanguageMenuSummary(
                bibleTtsState.ttsLanguagePreference,
                bibleTtsUiLanguage,
                { code -> ttsLanguageDisplayName(bibleTtsDisplayLanguage, bibleTtsUnspecifiedLanguage, code) },
            ),
            bibleTtsState.ttsEngineVoiceSubmenu,
            {
                // Both the window id and the anchor are cleared, so the next opening does not
                // reuse a stale anchor.
                bibleTtsLongPressMenuWindowIdState.value = null
                bibleTtsLongPressAnchorButtonIdState.value = null
            },
            { bibleTtsViewModel.onEvent(BibleWindowUiEvent.PrepareTtsEngineVoiceSubmenu) },
            { engineName -> selectBibleTtsEngine(bibleTtsViewModel, engineName) },
            { voiceName -> selectBibleTtsVoice(bibleTtsViewModel, voiceName) },
            { bibleTtsViewModel.onEvent(BibleWindowUiEvent.OpenTtsLanguageDialog) },
            { bibleTtsViewModel.onEvent(BibleWindowUiEvent.StartBibleTtsWithDurationLimit) },
            Modifier.zIndex(4f),
        )
    }

    // Visibility here depends on the window id, while the open state comes from a separate flag.
    // Dismissal only collapses the menu and leaves the window id and anchor as they are.
    if (profileDeviceSettingsMenuWindowIdState.value == window.id) {
        ProfileDeviceSettingsMenu(
            profileDeviceSettingsMenuExpandedState.value,
            activeProfileDisplayName(deviceAppState?.activeProfilePath),
            { profileDeviceSettingsMenuExpandedState.value = false },
            menuActions.onProfileDeviceSettingsAction,
            profileDeviceSettingsMenuAnchorButtonIdState.value?.let { anchorId ->
                controlButtonBoundsByWindowIdState.value[window.id]?.get(anchorId)
            },
            Modifier.zIndex(4f),
        )
    }

    // The menu shows a checked state only when the appearance mode is SYSTEM.
    if (nightModeFollowMenuWindowIdState.value == window.id) {
        FollowSystemDarkModeMenu(
            appearanceMode == AppearanceMode.SYSTEM,
            {
                // Both values are cleared together, so a later opening in another window starts
                // without the old anchor.
                nightModeFollowMenuWindowIdState.value = null
                nightModeFollowMenuAnchorButtonIdState.value = null
            },
            menuActions.onFollowSystemDarkModeChanged,
            anchorBounds = nightModeFollowMenuAnchorButtonIdState.value?.let { anchorId ->
                controlButtonBoundsByWindowIdState.value[window.id]?.get(anchorId)
            },
            modifier = Modifier.zIndex(4f),
        )
    }

    // This popup's window and anchor arrive as plain values rather than states, so it is
    // recomposed when its caller changes them.
    if (navigationHistoryPopupWindowId == window.id) {
        val bounds = navigationHistoryPopupAnchorButtonId?.let {
            controlButtonBoundsByWindowIdState.value[window.id]?.get(it)
        }
        val historyMenu: @Composable () -> Unit = {
            NavigationHistoryPopupMenu(
                navigationHistoryPopupItems,
                navigationHistoryPopupHighlightIndex,
                onEvent,
                navigationHistoryPopupHasCopyItem,
                formatNavigationHistoryForCopy,
                window,
                dependencies,
            )
        }
        // The host box takes the anchor button's position and size in pixels, converted to dp, so
        // the menu drops from that button.
        if (bounds != null) {
            // Place the popup host exactly over the anchor button so the menu opens from it.
            Box(
                Modifier
                    .offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }
                    .size(with(density) { bounds.width.toDp() }, with(density) { bounds.height.toDp() }),
            ) {
                historyMenu()
            }
        } else {
            // If the anchor button has no recorded bounds, the menu falls back to the top-start
            // corner of this layer.
            Box(Modifier.align(Alignment.TopStart)) {
                historyMenu()
            }
        }
    }

    // The menu needs both its open flag and a matching window id. A window id left over after
    // closing does not show it.
    if (wordLookupMenuOpenState.value && wordLookupMenuWindowIdState.value == window.id) {
        val bounds = wordLookupMenuAnchorButtonIdState.value?.let {
            controlButtonBoundsByWindowIdState.value[window.id]?.get(it)
        }
        val wordLookupMenu: @Composable () -> Unit = {
            WordLookupMenu(
                profilePrefs,
                onEvent,
                wordLookupMenuOpenState,
                wordLookupMenuWindowIdState,
                wordLookupMenuAnchorButtonIdState,
            )
        }
        // This is the same anchoring rule as the history popup. It uses the button's recorded
        // bounds when there are any, and the layer's top-start corner otherwise.
        if (bounds != null) {
            Box(
                Modifier
                    .offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }
                    .size(with(density) { bounds.width.toDp() }, with(density) { bounds.height.toDp() }),
            ) {
                wordLookupMenu()
            }
        } else {
            Box(Modifier.align(Alignment.TopStart)) {
                wordLookupMenu()
            }
        }
    }

    // A candidates request without a window id belongs to the active window.
    val topicCandidatesEntry = overlays.firstOrNull { entry ->
        val overlay = entry.overlay
        // && binds tighter than ||, so this matches a request for this window, or a request with a
        // blank window id when this window is the active one. Only the first matching overlay is
        // shown; later candidate overlays for the same window wait until it is dismissed.
        overlay is WorkspaceOverlay.DictionaryTopicCandidates &&
            (overlay.request.windowId == window.id ||
                overlay.request.windowId.isBlank() && window.id == activeWindowId)
    }
    if (topicCandidatesEntry != null) {
        // The cast holds because the predicate above only accepts DictionaryTopicCandidates
        // overlays.
        val candidatesOverlay = topicCandidatesEntry.overlay as WorkspaceOverlay.DictionaryTopicCandidates
        val candidatesRequest = candidatesOverlay.request
        // The window's bounds are constrained to the current host size first, so a window that
        // extends past the host does not make the popup limits larger than the visible area.
        val windowRect = workspaceWindowPixelRect(
            displayWindow.bounds.constrain(hostSizeState.value),
            hostSizeState.value,
        )
        // The popup may take up to two thirds of the window width and its full height. For
        // example, a 900 px wide window allows 600 px, which is 300 dp at density 2.
        val maxPopupWidth = with(density) { (windowRect.width * 2 / 3).toDp() }
        val maxPopupHeight = with(density) { windowRect.height.toDp() }
        // The candidates popup is anchored at the end of the control bar, so it follows the bar
        // between the top and bottom edges. The when covers both placements, so adding a placement
        // forces a choice here.
        val controlBarAlign = when (profilePrefs.workspace.controlPanel.placement) {
            ControlPanelPlacement.TOP -> Alignment.TopEnd
            ControlPanelPlacement.BOTTOM -> Alignment.BottomEnd
        }
        // This box is the anchor for the popup: it is as tall as the window controls, 28 dp wide,
        // and aligned to the control bar's end.
        Box(
            Modifier
                .align(controlBarAlign)
                .height(windowControlsHeightDp())
                .width(28.dp),
        ) {
            DictionaryTopicCandidatesHost(
                candidatesRequest,
                {
                    // The overlay is dismissed first. A dual lookup is notified only when the
                    // request has a fanOutSide, because only those requests come from it.
                    onEvent(WorkspaceUiEvent.DismissOverlay(topicCandidatesEntry.id))
                    if (candidatesRequest.fanOutSide != null) {
                        // The view model is looked up by this window's id, so the dismissal
                        // reaches the dual lookup that belongs to the window showing the popup.
                        val viewModel: BibleWindowViewModel = dependencies.bibleWindow.viewModelForWindow(window.id)
                        viewModel.dualLookup.onDualLookupCandidateDismissed(candidatesRequest)
                    }
                },
                { first, second, flag ->
                    openDictionaryTopicCandidate(
                        onEvent,
                        dependencies,
                        window,
                        candidatesRequest,
                        topicCandidatesEntry,
                        first,
                        second,
                        flag,
                    )
                },
                maxPopupWidth,
                maxPopupHeight,
                profilePrefs.workspace.controlPanel.placement,
            )
        }
    }
}
