/*
 * Composes the workspace screen for the shown windows inside a modal navigation drawer that holds
 * the main menu. From the workspace state and the injected dependencies it gathers session flows,
 * installed-module lists and per-module Bible book and chapter maps. It then builds three callback
 * bundles: the drawer menu actions, the frequent-action shortcut handler and the horizontal swipe
 * handler. Every user action leaves through onEvent as a WorkspaceUiEvent, so the only state kept
 * here is UI-local, such as popup anchors, move/resize mode and toast text. That state, the
 * bundles and the derived values all flow into workspaceScreenProviders, which renders the
 * windows, while the exit dialog and the long-touch toast are composed beside the drawer.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.AutoDismissToast
import ua.fenvovan.mp.common.ui.overlay.InTreePopupRegistry
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelection
import ua.fenvovan.mp.domain.module.WindowQuickSelectModule
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.balloon.BalloonLayer
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.balloon.StudyBalloonReturnEntry
import ua.fenvovan.mp.feature.bible.window.BibleWindowOverflowMenuLayoutReport
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesRequest
import ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry
import ua.fenvovan.mp.feature.shortcut.WorkspaceFrequentActionHandler
import ua.fenvovan.mp.feature.shortcut.WorkspaceHorizontalSwipeHandler
import ua.fenvovan.mp.feature.shortcut.WorkspaceKeyFocus
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_copy
import ua.fenvovan.mp.shared.generated.resources.bible_search_clear_history
import ua.fenvovan.mp.shared.generated.resources.label_last_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_tip_on_long_touch_explanation
import ua.fenvovan.mp.shared.generated.resources.action_bible_position_keyboard_entry
import ua.fenvovan.mp.shared.generated.resources.label_bible_position_selection
import ua.fenvovan.mp.common.ui.control.longTouchTipText
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.isBibleWindowMaximized
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.exit.SystemExitConfirmationDialog

/**
 * The shown workspace windows with the main menu drawer: builds the per-screen state and the
 * menu, shortcut and swipe handlers from the workspace state, and hosts WorkspaceScreenContent
 * inside the drawer. The overlay-related states come from the caller, which shares them with the
 * overlay layer.
 */
@Composable
internal fun WorkspaceWindowsWithDrawer(
    dependencies: WorkspaceScreenDependencies,
    state: WorkspaceScreenState,
    onEvent: (WorkspaceUiEvent) -> Unit,
    hostSize: MutableState<IntSize>,
    appearanceStyle: AppearanceStyle,
    formatNavigationHistoryForCopy: (String) -> String?,
    loadBibleModuleLanguage: suspend (String, Int?) -> String?,
    loadWindowModuleAppearanceStyle: suspend (String, String, Int?) -> AppearanceStyle?,
    loadInstalledModules: suspend (ModuleKind) -> List<InstalledModule>,
    contentScalePreviewPercentage: Int?,
    bibleContentScalePreviewPercentage: MutableState<Int?>,
    studyContentScalePreviewPercentage: MutableState<Int?>,
    notesContentScalePreviewPercentage: MutableState<Int?>,
    pendingCommentaryFindQuery: MutableState<Pair<String, String>?>,
    pendingNotesSearchFocus: MutableState<Pair<String, Int>?>,
    pendingNotesEnterEditMode: MutableState<Pair<String, String>?>,
    crossReferencesContentReloadRequestId: MutableState<Long>,
    annotationsContentReloadRequestId: MutableState<Long>,
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
) {
    // The scope lives as long as this composable and runs the drawer's suspend calls, because
    // drawer state changes cannot be made from plain click callbacks.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val profilePrefs = state.profilePrefs
    // The drawer starts closed on each fresh entry into composition; the same state object drives
    // the drawer, its menu content and the shortcut that opens the main menu.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Read once per pass and passed to the follow-system dark mode handler and to the favorite
    // main menu buttons, so both see the same system theme.
    val systemIsNight = isSystemInDarkTheme()
    // Overlays are not held here: pushing one only sends a PushOverlay event, and the stack comes
    // back through state.overlays.
    val pushOverlay: (WorkspaceOverlay) -> Unit = { overlay -> onEvent(WorkspaceUiEvent.PushOverlay(overlay)) }
    // Each menu entry that leaves the drawer goes through this wrapper, which hands the action to
    // closeDrawerThen together with this scope and drawer state.
    val closeDrawerAndThen: (() -> Unit) -> Unit = { action -> closeDrawerThen(scope, drawerState, action) }

    // These registries and layers are remembered so that a single instance survives recompositions
    // and is shared by every window that the providers below compose.
    val scrollShortcutRegistry = remember { BibleScrollShortcutRegistry() }
    val workspaceKeyFocus = remember { WorkspaceKeyFocus() }
    val inTreePopupRegistry = remember { InTreePopupRegistry() }
    val balloonLayer = remember { BalloonLayer() }
    val studyBalloonReturnHistory = remember { ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>() }

    // Kept as a State rather than delegated, because the State object itself is handed to the
    // providers below while this code reads its value directly.
    val bibleSessionState = dependencies.bibleSession.state.collectAsState()
    val ttsState by dependencies.ttsSession.state.collectAsState()
    val indexingProgress = dependencies.dictionaryLookupIndexingCoordinator.progress.collectAsState()
    val cloudSyncErrorVisible = dependencies.cloudSyncErrorIndicator.visible.collectAsState()
    val favoriteDictionaryTopics = dependencies.favoriteItemsSession.dictionaryTopics.collectAsState()
    val favoriteCommentaries = dependencies.favoriteItemsSession.commentaries.collectAsState()
    // Keyed on dependencies, so the view model is rebuilt only when a different dependencies
    // object arrives, not on every recomposition.
    val userDefinedCrossReferencesViewModel = remember(dependencies) {
        dependencies.crossReferencesForVerse.userDefinedViewModel()
    }

    // States shared by the windows, their menus and popups.
    val wordLookupMenuWindowId = remember { mutableStateOf<String?>(null) }
    // Each popup pairs an anchor button id with a window id, so a menu opens next to the right
    // button in the right window; null means the popup is not shown.
    val wordLookupMenuAnchorButtonId = remember { mutableStateOf<String?>(null) }
    val wordLookupMenuOpen = remember { mutableStateOf(false) }
    val moveResizeWindowId = remember { mutableStateOf<String?>(null) }
    // Used as a counter: bumpMoveResizeActivity adds one on each move or resize activity, so
    // readers see a new value even when nothing else in the state changes (0, then 1, then 2).
    val moveResizeActivityNonce = remember { mutableIntStateOf(0) }
    val drawerMenuArranging = remember { mutableStateOf(false) }
    val userDefinedCrossReferencesRequest = remember { mutableStateOf<UserDefinedCrossReferencesRequest?>(null) }
    val studyBalloonReturnCanGoBack = remember { mutableStateOf(false) }
    val studyBalloonReturnWindowId = remember { mutableStateOf<String?>(null) }
    // These maps are replaced as whole values rather than mutated in place, so any write is seen
    // as a state change by their readers.
    val inlineControlButtonIdsByWindowId = remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }
    val nightModeFollowMenuAnchorButtonId = remember { mutableStateOf<String?>(null) }
    val nightModeFollowMenuWindowId = remember { mutableStateOf<String?>(null) }
    val profileDeviceSettingsMenuAnchorButtonId = remember { mutableStateOf<String?>(null) }
    val profileDeviceSettingsMenuWindowId = remember { mutableStateOf<String?>(null) }
    val profileDeviceSettingsMenuExpanded = remember { mutableStateOf(false) }
    val bibleTtsLongPressAnchorButtonId = remember { mutableStateOf<String?>(null) }
    val bibleTtsLongPressMenuWindowId = remember { mutableStateOf<String?>(null) }
    val controlButtonBoundsByWindowId = remember { mutableStateOf<Map<String, Map<String, androidx.compose.ui.geometry.Rect>>>(emptyMap()) }
    val contentScaleSourceWindowId = remember { mutableStateOf<String?>(null) }
    val contentScaleReleaseHold = remember { mutableStateOf(false) }
    val overflowMenuLayoutReport = remember { mutableStateOf<BibleWindowOverflowMenuLayoutReport?>(null) }
    // Starts as an empty string until a Bible window reports its module language.
    val activeBibleLanguage = remember { mutableStateOf("") }
    val notesEditingEnabledByWindowId = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }

    // Only shown windows are laid out.
    val windows = state.windows.filter { it.shown }
    // Indexes count positions among shown windows only: with windows A (hidden), B and C, B maps
    // to 0 and C to 1. lastShownWindowIndex further down is therefore -1 when no window is shown.
    val shownWindowIndexById = windows.mapIndexed { index, window -> window.id to index }.toMap()
    // An empty active id is turned into null so the checks below treat it as no active window; the
    // overlays further down turn it back into an empty string with orEmpty.
    val activeWindowId = state.activeWindowId.takeIf { it.isNotEmpty() }
    // Null when no shown window holds Bible content, and then it is passed on as the fallback for
    // the active Bible window.
    val firstShownBibleWindowId = windows.firstOrNull { it.content is WorkspaceWindowContent.Bible }?.id
    // When this result is null, the random verse, random verse options and word usage statistics
    // menu entries do nothing, and the content scale event receives an empty id.
    val activeBibleWindowId = activeBibleWindowIdOr(windows, firstShownBibleWindowId, activeWindowId)
    // The session's current Bible window wins if it is among the shown windows; otherwise the
    // lookup falls back to the active Bible window id, and the result is null if neither matches.
    val currentBibleWindow = windows.firstOrNull { it.id == bibleSessionState.value.currentBibleWindowId }
        ?: windows.firstOrNull { it.id == activeBibleWindowId }
    val menuCurrentBibleReference = bibleSessionState.value.currentBibleReference
    // A missing device state counts as the tip being switched off.
    val tipOnLongTouch = state.deviceAppState?.tipOnLongTouch ?: false
    // stringResource can only be called during composition, so the text is resolved here and
    // captured by the non-composable toggle callback; the navigation history and position tip
    // texts below are resolved this way for the same reason.
    val tipOnLongTouchExplanation = stringResource(Res.string.workspace_menu_tip_on_long_touch_explanation)
    // Holds the toast text while one is shown. The toast below is composed only while this is
    // non-null, and its dismissal sets it back to null.
    val tipOnLongTouchToastMessage = remember { mutableStateOf<String?>(null) }

    // Installed modules for the windows' quick module selection, reloaded when the overlay stack
    // changes so a module installed from an overlay shows up.
    val bibleModules by produceState(emptyList<WindowQuickSelectModule>(), state.overlays.size) {
        // Each list stays empty until its first load finishes. produceState restarts whenever the
        // overlay count changes, which repeats the load and replaces the list.
        value = loadInstalledModules(ModuleKind.BIBLE).map { WindowQuickSelectModule(it.abbreviation, it.description) }
    }
    val commentaryModules by produceState(emptyList<WindowQuickSelectModule>(), state.overlays.size) {
        value = loadInstalledModules(ModuleKind.COMMENTARY).map { WindowQuickSelectModule(it.abbreviation, it.description) }
    }
    val dictionaryModules by produceState(emptyList<WindowQuickSelectModule>(), state.overlays.size) {
        value = loadInstalledModules(ModuleKind.DICTIONARY).map { WindowQuickSelectModule(it.abbreviation, it.description) }
    }
    // Books and chapter counts of the modules the Bible windows show, for the previous/next
    // chapter and book buttons. Keys of the chapter counts join module and book with a NUL.
    val bibleModuleAbbreviations = windows.mapNotNull { (it.content as? WorkspaceWindowContent.Bible)?.moduleAbbreviation }.toSet()
    // Rerun whenever the set of Bible module abbreviations changes. A module whose book list
    // cannot be read gets an empty list instead of failing the whole map, and the book numbers are
    // sorted ascending.
    val presentBookNumbersByModule by produceState(emptyMap<String, List<Int>>(), bibleModuleAbbreviations) {
        val structure = dependencies.biblePositionSelection.moduleStructureRepository
        value = bibleModuleAbbreviations.associateWith { abbreviation ->
            runCatching { structure.listBookDescriptors(abbreviation).map { it.bookNumber }.sorted() }.getOrDefault(emptyList())
        }
    }
    // Keyed on the book map, so chapter counts are recomputed only after the book numbers change.
    val maxChapterNumberByModuleBook by produceState(emptyMap<String, Int>(), presentBookNumbersByModule) {
        val structure = dependencies.biblePositionSelection.moduleStructureRepository
        value = buildMap {
            presentBookNumbersByModule.forEach { (abbreviation, bookNumbers) ->
                bookNumbers.forEach { bookNumber ->
                    runCatching { structure.listChapterNumbers(abbreviation, bookNumber).maxOrNull() }.getOrNull()
                        ?.let { put("$abbreviation\u0000$bookNumber", it) }
                }
            }
        }
    }
    // Each input combines the loaded module list with the profile preferences for one module kind,
    // and all three are recomputed on every pass.
    val bibleModuleQuickSelectionInput = WindowModuleQuickSelection.input(bibleModules, profilePrefs, ModuleKind.BIBLE)
    val commentaryModuleQuickSelectionInput = WindowModuleQuickSelection.input(commentaryModules, profilePrefs, ModuleKind.COMMENTARY)
    val dictionaryModuleQuickSelectionInput = WindowModuleQuickSelection.input(dictionaryModules, profilePrefs, ModuleKind.DICTIONARY)

    val navigationHistoryClearItemText = stringResource(Res.string.bible_search_clear_history)
    val navigationHistoryCopyItemText = stringResource(Res.string.bible_action_mode_action_copy)
    val navigationHistoryLastStrongUsageItemText = stringResource(Res.string.label_last_strong_numbers)
    // The pull tab travels over the host height less its own height.
    val menuTabHeightPx = with(density) { WorkspaceDimensions.menuPullTabHeight.toPx() }
    // For example, a host 1000 px high, a tab 80 px high and a fraction of 0.25 give 0.25 × 920 =
    // 230 px from the top. A host shorter than the tab makes the range 0, so the tab sits at 0.
    // The fraction itself is used as stored.
    val menuTabTopPx = (state.mainMenuTabYFraction * (hostSize.value.height - menuTabHeightPx).coerceAtLeast(0f)).roundToInt()

    // Most entries close the drawer before acting through closeDrawerAndThen. The night mode,
    // long-touch tip and follow-system dark mode entries send their change directly and leave the
    // drawer as it is.
    val menuActions = WorkspaceMenuActionHandlers(
        onAddBibleWindow = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.AddBibleWindow) } },
        onAddCommentaryWindow = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.AddCommentaryWindow) } },
        onAddDictionaryWindow = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.AddDictionaryWindow) } },
        onOpenWindowArrangement = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.WindowArrangement) } },
        onScreenOrientationLockSelected = { lock -> selectScreenOrientationLock(closeDrawerAndThen, onEvent, lock) },
        onToggleNightMode = { onEvent(WorkspaceUiEvent.ToggleNightMode) },
        onTipOnLongTouchToggled = { toggleTipOnLongTouch(tipOnLongTouch, onEvent, tipOnLongTouchExplanation, tipOnLongTouchToastMessage) },
        onFollowSystemDarkModeChanged = { follow -> changeFollowSystemDarkMode(onEvent, systemIsNight, follow) },
        onProfileDeviceSettingsAction = { action -> runProfileDeviceSettingsAction(closeDrawerAndThen, onEvent, action) },
        onManageModules = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.ModuleManagement()) } },
        onOpenImport = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.OpenImport) } },
        onOpenExport = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.OpenExport) } },
        onOpenSettings = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.WorkspaceSettings) } },
        onOpenTroubleshoot = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.OpenTroubleshoot) } },
        onOpenHelp = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.Help) } },
        onOpenCloudSync = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.OpenCloudSync) } },
        onOpenAppearanceStyle = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.OpenAppearanceStyle) } },
        onOpenRemarks = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.Remarks()) } },
        onOpenAnnotations = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.Annotations()) } },
        onOpenReadingPlaces = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.ReadingPlaces) } },
        onOpenReadingPlans = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.ReadingPlans) } },
        onOpenMemorize = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.OpenMemorize()) } },
        onOpenDashboard = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.Dashboard) } },
        onOpenProfiles = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.Profiles) } },
        onOpenBookAbbreviations = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.BookAbbreviations) } },
        onOpenBibleSearch = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.BibleSearch()) } },
        onOpenCommentarySearch = {
            closeDrawerAndThen { pushOverlay(WorkspaceOverlay.CommentarySearch(activeWindowId.orEmpty())) }
        },
        onOpenNotesSearch = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.NotesSearch(activeWindowId.orEmpty())) } },
        onOpenDictionaryTopicLookup = {
            closeDrawerAndThen { pushOverlay(WorkspaceOverlay.DictionaryTopicLookup(activeWindowId.orEmpty())) }
        },
        onOpenDictionarySearch = {
            closeDrawerAndThen { pushOverlay(WorkspaceOverlay.DictionarySearch(activeWindowId.orEmpty())) }
        },
        onOpenSubheadings = { closeDrawerAndThen { openSubheadings(windows, pushOverlay, activeBibleWindowId) } },
        onOpenNotes = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.OpenNotes) } },
        onOpenContentScale = {
            closeDrawerAndThen { onEvent(WorkspaceUiEvent.OpenWorkspaceContentScale(activeBibleWindowId.orEmpty())) }
        },
        onGoToRandomVerse = {
            activeBibleWindowId?.let { windowId -> closeDrawerAndThen { onEvent(WorkspaceUiEvent.GoToRandomVerse(windowId)) } }
        },
        onOpenRemarksForCurrentBook = { closeDrawerAndThen { pushOverlay(WorkspaceOverlay.Remarks()) } },
        onOpenRandomVerseOptions = {
            activeBibleWindowId?.let { windowId -> closeDrawerAndThen { onEvent(WorkspaceUiEvent.OpenRandomVerseOptions(windowId)) } }
        },
        onEditCurrentAppearanceStyle = { closeDrawerAndThen { onEvent(WorkspaceUiEvent.OpenCurrentAppearanceStyleEditor) } },
        onOpenWordUsageStatistics = {
            activeBibleWindowId?.let { windowId ->
                closeDrawerAndThen { pushOverlay(WorkspaceOverlay.WordUsageStatistics(windowId)) }
            }
        },
        onExit = { requestSystemExit(dependencies.systemExitConfirmation) { dependencies.exitApp(false) } },
    )

    // Built anew on every recomposition, so its lambdas return this pass's windows, active id and
    // preferences. Every canAdd check answers true. The book and chapter lookups read the same two
    // maps used by the swipe handler and the providers.
    val frequentActionHandler = WorkspaceFrequentActionHandler(
        windows = { windows },
        activeWindowId = { activeWindowId },
        profilePrefs = { profilePrefs },
        synchronizeBibleWindows = { state.synchronizeBibleWindows },
        scrollActions = { scrollShortcutRegistry.active },
        canAddBibleWindow = { true },
        canAddNoteWindow = { true },
        canAddDictionaryWindow = { true },
        canAddCommentaryWindow = { true },
        onPushOverlay = pushOverlay,
        onOpenMainMenu = { scope.launch { openMainMenu(drawerState) } },
        onAddBibleWindow = { onEvent(WorkspaceUiEvent.AddBibleWindow) },
        onAddNoteWindow = { onEvent(WorkspaceUiEvent.AddNoteWindow) },
        onAddDictionaryWindow = { onEvent(WorkspaceUiEvent.AddDictionaryWindow) },
        onAddCommentaryWindow = { onEvent(WorkspaceUiEvent.AddCommentaryWindow) },
        onCloseWindow = { windowId -> onEvent(WorkspaceUiEvent.WindowClose(windowId)) },
        onActivateBibleWindow = { windowId -> onEvent(WorkspaceUiEvent.ActivateBibleWindow(windowId)) },
        onSynchronizeChanged = { synchronize -> onEvent(WorkspaceUiEvent.SynchronizeBibleWindowsChanged(synchronize)) },
        onProfilePrefsChanged = { prefs -> onEvent(WorkspaceUiEvent.ProfilePrefsChanged(prefs)) },
        onNavigateHistoryBack = { windowId -> onEvent(WorkspaceUiEvent.NavigateHistoryBack(windowId)) },
        onNavigateHistoryForward = { windowId -> onEvent(WorkspaceUiEvent.NavigateHistoryForward(windowId)) },
        onSelectBiblePosition = { windowId, reference ->
            onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId = windowId, reference = reference))
        },
        // The desktop program has no screen orientation to cycle.
        onCycleScreenOrientation = { false },
        onDismissOverlayEntry = {
            state.overlays.lastOrNull()?.let { entry ->
                onEvent(WorkspaceUiEvent.DismissOverlay(entry.id))
                true
            } ?: false
        },
        onAppBack = { false },
        presentBookNumbersSorted = { abbreviation -> presentBookNumbers(presentBookNumbersByModule, abbreviation) },
        maxChapterNumberForBook = { abbreviation, bookNumber ->
            maxChapterNumber(maxChapterNumberByModuleBook, abbreviation, bookNumber)
        },
    )

    // Swipes select Bible positions and move through navigation history using the same events as
    // the shortcuts. An opened history popup anchors to the button whose id is
    // "__overflow_toggle__".
    val horizontalSwipeHandler = WorkspaceHorizontalSwipeHandler(
        windows = { windows },
        onSelectBiblePosition = { windowId, target ->
            onEvent(WorkspaceUiEvent.BiblePositionSelected(windowId = windowId, reference = target))
        },
        onNavigateHistoryBack = { windowId -> onEvent(WorkspaceUiEvent.NavigateHistoryBack(windowId)) },
        onNavigateHistoryForward = { windowId -> onEvent(WorkspaceUiEvent.NavigateHistoryForward(windowId)) },
        onOpenNavigationHistory = { windowId ->
            onEvent(
                WorkspaceUiEvent.OpenNavigationHistory(
                    windowId = windowId,
                    clearItemText = navigationHistoryClearItemText,
                    copyItemText = navigationHistoryCopyItemText,
                    lastStrongUsageItemText = navigationHistoryLastStrongUsageItemText,
                    anchorButtonId = "__overflow_toggle__",
                ),
            )
        },
        presentBookNumbersSorted = { abbreviation -> presentBookNumbers(presentBookNumbersByModule, abbreviation) },
        maxChapterNumberForBook = { abbreviation, bookNumber ->
            maxChapterNumber(maxChapterNumberByModuleBook, abbreviation, bookNumber)
        },
        scrollActions = { scrollShortcutRegistry.active },
    )


    // The exit confirmation follows the profile setting; its dialog shows while an exit waits.
    val systemExitConfirmation = dependencies.systemExitConfirmation
    // Written in a SideEffect, so the setting is copied only after a composition succeeds rather
    // than being changed while composition is running.
    SideEffect { systemExitConfirmation.enabled = profilePrefs.workspace.confirmAppExit }
    // The dialog's confirm and cancel buttons go straight to the confirmation object, which
    // decides whether the pending exit goes ahead.
    if (systemExitConfirmation.isPending()) {
        SystemExitConfirmationDialog(
            onConfirm = systemExitConfirmation::confirm,
            onDismiss = systemExitConfirmation::cancel,
        )
    }

    // Composed next to the drawer rather than inside it, so the toast can still show while the
    // drawer is closed.
    tipOnLongTouchToastMessage.value?.let { message ->
        AutoDismissToast(message = message, onDismiss = { tipOnLongTouchToastMessage.value = null })
    }

    // Gestures are enabled only while the drawer is open, so it can be swiped shut but never
    // swiped open; opening goes through the main menu shortcut or the menu tab.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            DrawerMenuContent(
                drawerState = drawerState,
                dependencies = dependencies,
                deviceAppState = state.deviceAppState,
                appearanceMode = state.appearanceMode,
                systemIsNight = systemIsNight,
                screenOrientationLock = state.screenOrientationLock,
                tipOnLongTouch = tipOnLongTouch,
                mainMenuArrangement = state.mainMenuArrangement,
                menuCurrentBibleReference = menuCurrentBibleReference,
                menuActions = menuActions,
                onEvent = onEvent,
                drawerMenuArranging = drawerMenuArranging,
            )
        },
    ) {
        // Hands all the local state, handlers and derived values to the window layer. The lexicon
        // quick selection gets the same input as the dictionary one. Move/resize mode allows one
        // window at a time: toggling the window that already has it clears it to null, and
        // toggling another window moves the mode there.
        workspaceScreenProviders(
            scrollShortcutRegistry = scrollShortcutRegistry,
            workspaceKeyFocus = workspaceKeyFocus,
            inTreePopupRegistry = inTreePopupRegistry,
            balloonLayer = balloonLayer,
            profilePrefs = profilePrefs,
            actionShortcuts = state.deviceAppState?.actionShortcuts ?: FrequentActionDefaults.map,
            ttsSpeaking = ttsState.isSpeaking,
            frequentActionHandler = frequentActionHandler,
            isBibleMaximized = windows.isBibleWindowMaximized(state.maximizedWindowId),
            density = density,
            imeLeftPx = 0,
            imeTopPx = 0,
            imeRightPx = 0,
            imeBottomPx = 0,
            onEvent = onEvent,
            hostSize = hostSize,
            windows = windows,
            state = state,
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
            navigationHistoryLastCrossReferencesItemText = "",
            bibleModuleQuickSelectionInput = bibleModuleQuickSelectionInput,
            presentBookNumbersSorted = { abbreviation -> presentBookNumbers(presentBookNumbersByModule, abbreviation) },
            maxChapterNumberForBook = { abbreviation, bookNumber ->
                maxChapterNumber(maxChapterNumberByModuleBook, abbreviation, bookNumber)
            },
            drawerState = drawerState,
            freeArrangement = state.freeArrangement,
            isWorkspaceMaximized = state.maximizedWindowId != null,
            menuTabTopPx = menuTabTopPx,
            menuTabHeightPx = menuTabHeightPx,
            menuTabYFraction = state.mainMenuTabYFraction,
            maximizedWindowId = state.maximizedWindowId,
            toggleMoveResizeMode = { windowId ->
                moveResizeWindowId.value = if (moveResizeWindowId.value == windowId) null else windowId
            },
            bumpMoveResizeActivity = { moveResizeActivityNonce.intValue += 1 },
            overlays = state.overlays,
            statusChips = {
                WorkspaceStatusChips(
                    dependencies.dictionaryLookupIndexingCoordinator,
                    dependencies.cloudSyncErrorIndicator,
                    onEvent,
                    indexingProgress,
                    cloudSyncErrorVisible,
                )
            },
            moveResizeWindowId = moveResizeWindowId,
            activeWindowId = activeWindowId,
            statusChipsWindowId = windows.firstOrNull()?.id,
            bibleWindowControlButtonArrangement = state.bibleWindowControlButtonArrangement,
            favoriteMainMenuButtons = mainMenuFavoriteControlButtons(
                state.mainMenuArrangement,
                menuCurrentBibleReference,
                state.appearanceMode,
                systemIsNight,
                tipOnLongTouch,
            ),
            favoriteMainMenuButtonIds = mainMenuFavoriteControlButtons(state.mainMenuArrangement, menuCurrentBibleReference).map { it.id },
            loadBibleModuleLanguage = loadBibleModuleLanguage,
            appearanceStyle = appearanceStyle,
            showStartupSplash = state.showStartupSplash,
            favoriteDictionaryTopics = favoriteDictionaryTopics,
            loadWindowModuleAppearanceStyle = loadWindowModuleAppearanceStyle,
            deviceAppState = state.deviceAppState,
            appearanceMode = state.appearanceMode,
            navigationHistoryPopupWindowId = state.navigationHistoryPopupWindowId,
            navigationHistoryPopupAnchorButtonId = state.navigationHistoryPopupAnchorButtonId,
            synchronizeBibleWindows = state.synchronizeBibleWindows,
            workspaceActive = true,
            activeWindowIsBible = windows.any { it.id == activeWindowId && it.content is WorkspaceWindowContent.Bible },
            copyingSet = state.copyingSet,
            sharingSet = state.sharingSet,
            dictionaryModuleQuickSelectionInput = dictionaryModuleQuickSelectionInput,
            lexiconModuleQuickSelectionInput = dictionaryModuleQuickSelectionInput,
            contentScalePreviewPercentage = contentScalePreviewPercentage,
            editableNoteWindowCandidates = windows.filter { it.content is WorkspaceWindowContent.Notes },
            commentaryArticleBalloonRequest = state.commentaryArticleBalloonRequest,
            commentaryOverDictionaryBalloon = state.commentaryOverDictionaryBalloon,
            crossReferencesInBibleTextFilter = CrossReferenceInBibleTextFilter.from(profilePrefs),
            bibleActionModeButtonArrangements = state.bibleActionModeButtonArrangements,
            positionSelectionTip = stringResource(Res.string.label_bible_position_selection),
            positionEntryTip = stringResource(Res.string.action_bible_position_keyboard_entry),
            positionSelectionLongTouchTip = longTouchTipText(Res.string.action_bible_position_keyboard_entry).orEmpty(),
            positionEntryLongTouchTip = longTouchTipText(Res.string.label_bible_position_selection).orEmpty(),
            horizontalSwipeHandler = horizontalSwipeHandler,
            studyBalloonReturnHistory = studyBalloonReturnHistory,
            favoriteCommentaries = favoriteCommentaries,
            handleOpenAnnotationsForVerse = {},
            handleAnnotationBibleCreate = {},
            handleMemorizeBibleCreate = {},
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
            lastShownWindowIndex = windows.lastIndex,
            navigationHistoryPopupItems = state.navigationHistoryPopupItems,
            navigationHistoryPopupHighlightIndex = state.navigationHistoryPopupHighlightIndex,
            navigationHistoryPopupHasCopyItem = state.navigationHistoryPopupHasCopyItem,
            formatNavigationHistoryForCopy = formatNavigationHistoryForCopy,
            currentBibleWindow = currentBibleWindow,
            commentaryWindowControlButtonArrangement = state.commentaryWindowControlButtonArrangement,
            commentaryModuleQuickSelectionInput = commentaryModuleQuickSelectionInput,
            pendingCommentaryFindQuery = pendingCommentaryFindQuery,
            dictionaryWindowControlButtonArrangement = state.dictionaryWindowControlButtonArrangement,
            firstShownDictionaryWindowId = windows.firstOrNull { it.content is WorkspaceWindowContent.Dictionary }?.id,
            activeBibleLanguage = activeBibleLanguage,
            notesContentScalePreviewPercentage = notesContentScalePreviewPercentage,
            noteWindowControlButtonArrangement = state.noteWindowControlButtonArrangement,
            pendingNotesSearchFocus = pendingNotesSearchFocus,
            pendingNotesEnterEditMode = pendingNotesEnterEditMode,
            notesEditingEnabledByWindowId = notesEditingEnabledByWindowId,
        )
    }
}
