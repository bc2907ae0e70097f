package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelection
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlButtonArrangements
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonHostDependencies
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.feature.shortcut.BibleScrollShortcutRegistry
import ua.fenvovan.mp.feature.shortcut.WorkspaceHorizontalSwipeHandler
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayEntry

// Body of a single workspace window: picks the content kind (Bible, Commentary,
// Dictionary or Notes) and builds its control buttons, balloons and appearance overrides.
@Composable
@Suppress("LongParameterList", "LongMethod")
private fun WorkspaceWindowBody(
    window: WorkspaceWindow,
    bibleModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    dependencies: WorkspaceScreenDependencies,
    profilePrefs: ProfilePrefs,
    bibleWindowControlButtonArrangement: BibleWindowControlButtonArrangement,
    state: WorkspaceScreenState,
    favoriteMainMenuButtons: List<WindowControlButtonDescriptor>,
    favoriteMainMenuButtonIds: List<String>,
    loadBibleModuleLanguage: suspend (String?, Int) -> String,
    appearanceStyle: AppearanceStyle,
    windows: List<WorkspaceWindow>,
    showStartupSplash: Boolean,
    onEvent: (WorkspaceEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    favoriteDictionaryTopicsState: State<List<String>>,
    scope: CoroutineScope,
    topicCandidatesEntryForWindow: WorkspaceOverlayEntry?,
    topicCandidatesRequestForWindow: DictionaryTopicCandidatesRequest?,
    windowPixelRect: WorkspaceWindowPixelRect,
    loadWindowModuleAppearanceStyle: suspend (String, String?, AppearanceStyle) -> AppearanceStyle?,
    deviceAppState: DeviceAppState,
    menuActions: WorkspaceMenuActionHandlers,
    appearanceMode: AppearanceMode,
    navigationHistoryPopupWindowId: String?,
    navigationHistoryPopupAnchorButtonId: String?,
    density: Density,
    activeWindowId: String?,
    synchronizeBibleWindows: Boolean,
    workspaceActive: Boolean,
    activeWindowIsBible: Boolean,
    maximizedWindowId: String?,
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
    presentBookNumbersSorted: suspend () -> List<Int>,
    maxChapterNumberForBook: suspend (Int) -> Int,
    positionSelectionTip: String,
    positionEntryTip: String,
    positionSelectionLongTouchTip: String,
    positionEntryLongTouchTip: String,
    menuCurrentBibleReference: BibleReference?,
    wordLookupMenuWindowIdState: MutableState<String?>,
    wordLookupMenuAnchorButtonIdState: MutableState<String?>,
    wordLookupMenuOpenState: MutableState<Boolean>,
    navigationHistoryClearItemText: String,
    navigationHistoryCopyItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    scrollShortcutRegistry: BibleScrollShortcutRegistry,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory,
    favoriteCommentariesState: State<List<String>>,
    handleOpenAnnotationsForVerse: (BibleReference) -> Unit,
    handleAnnotationBibleCreate: (BibleReference) -> Unit,
    handleMemorizeBibleCreate: (BibleReference) -> Unit,
    userDefinedCrossReferencesViewModel: UserDefinedCrossReferencesViewModel,
    freeArrangement: Boolean,
    isWorkspaceMaximized: Boolean,
    shownWindowIndexById: Map<String, Int>,
    freeformMoveResize: FreeformMoveResizeChrome,
    annotationsLaidOutByWindow: SnapshotStateMap<String, Boolean>,
    annotationsContentReloadRequestIdState: MutableState<Int>,
    userDefinedCrossReferencesRequestState: MutableState<BibleReference?>,
    crossReferencesContentReloadRequestIdState: MutableState<Int>,
    hostSizeState: MutableState<IntSize>,
    overlays: List<WorkspaceOverlayEntry>,
    studyContentScalePreviewPercentageState: MutableState<Int?>,
    studyBalloonReturnCanGoBackState: MutableState<Boolean>,
    studyBalloonReturnWindowIdState: MutableState<String?>,
    inlineControlButtonIdsByWindowIdState: MutableState<Map<String, Set<String>>>,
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
    overflowMenuLayoutReportState: MutableState<String?>,
    bibleSessionState: State<BibleSessionState?>,
    lastShownWindowIndex: Int,
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
    navigationHistoryPopupHasCopyItem: Boolean,
    formatNavigationHistoryForCopy: (SavedBibleNavigationHistory) -> String,
    displayWindow: WorkspaceWindow?,
    currentBibleWindow: WorkspaceWindow?,
    commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement,
    commentaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    pendingCommentaryFindQueryState: MutableState<String?>,
    dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement,
    firstShownDictionaryWindowId: String?,
    freeformWindowMove: FreeformWindowMoveCallbacks,
    activeBibleLanguageState: MutableState<String>,
    notesContentScalePreviewPercentageState: MutableState<Int?>,
    noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement,
    pendingNotesSearchFocusState: MutableState<Boolean>,
    pendingNotesEnterEditModeState: MutableState<Boolean>,
    notesEditingEnabledByWindowIdState: MutableState<Map<String, Boolean>>,
) {
    // Commentary, Dictionary and Notes windows are wrapped in the same ancillary balloon host.
    // Bible windows build their control buttons and appearance override here and host balloons
    // inside BibleWindowBody.
    when (val content = window.content) {
        is WorkspaceWindowContent.Bible -> {
            // Null from nextModuleAbbreviation means the quick selection offers no module after
            // the current one.
            val canGoToNextBibleModule = WindowModuleQuickSelection.nextModuleAbbreviation(
                bibleModuleQuickSelectionInput,
                content.moduleAbbreviation,
            ) != null
            // Keyed only on the module abbreviation, so moving to another book or chapter in the
            // same module does not query again. The value starts false and resets to false on a
            // module change until the suspend check returns, so the introduction button stays
            // unavailable until then.
            val hasModuleIntroduction by produceState(false, content.moduleAbbreviation) {
                value = dependencies.hasModuleIntroduction(content)
            }
            // Builds every button this window could show. Which ones appear, and in what order, is
            // decided below from the arrangement.
            val allControlButtons = bibleWindowControlButtons(
                content.currentBibleReference(),
                content.navigationHistory,
                profilePrefs.bible.interaction.takingIntoAccountModuleInNavigationHistory,
                profilePrefs.bible.interaction.bibleWordActions.hyperlink,
                bibleWindowControlButtonArrangement.normalizedWordLookupActionTextButtonMaxStandardWidths(),
                canGoToNextBibleModule,
                hasModuleIntroduction,
                state.resolvedShownFeatures(window.id),
            )
            // associateBy keeps the last element for a repeated id, and favorite main-menu buttons
            // come after the window's own buttons, so a favorite with the same id as a window
            // button replaces it in this map.
            val controlButtonsById = (allControlButtons + favoriteMainMenuButtons).associateBy { it.id }
            // The order comes from the saved arrangement plus the favorite ids, not from the order
            // in which the buttons were built. Ids with no button in the map (a button not built
            // for this module or state) are silently dropped by mapNotNull.
            val selectedControlButtons = BibleWindowControlButtonArrangements
                .orderedSelectedItemIds(bibleWindowControlButtonArrangement, favoriteMainMenuButtonIds)
                .mapNotNull(controlButtonsById::get)
            // Checks the selected buttons, not all built ones, so this is true only when the
            // arrangement actually places the features button.
            val featuresButtonShown = selectedControlButtons.any { it.id == "features" }
            val menuEditScopeThisWindowOnly = state.menuEditScopeThisWindowOnly(window.id)
            // Same value that was given to bibleWindowControlButtons above. The menu uses the
            // display variant instead, which may differ while the menu is being edited.
            val bibleShownFeatures = state.resolvedShownFeatures(window.id)
            val menuShownFeatures = state.displayShownFeatures(window.id)
            val moduleShownFeatures =
                profilePrefs.bible.interaction.moduleShownFeatures[content.moduleAbbreviation]
            // Display scale for this window, which may differ from the workspace value while a
            // per-window scale is in effect.
            val displayContentScale = state.displayContentScalePercentage(window.id)
            // Read from the current reference so that a book change restarts the language load
            // below.
            val currentBookNumber = content.currentBibleReference().bookNumber
            // Not keyed, so after a module or book change this state keeps the previous language
            // until the reload below finishes. The appearance override check above reads it during
            // that time.
            val moduleLanguageState = remember { mutableStateOf("") }
            // Keyed on module and book because the loader takes the book number, so the language
            // can differ by book. A key change cancels a load still running and starts a new one.
            LaunchedEffect(content.moduleAbbreviation, currentBookNumber) {
                moduleLanguageState.value = loadBibleModuleLanguage(content.moduleAbbreviation, currentBookNumber)
            }
            // A per-window style is applied only when this window differs from the shared appearance.
            val perWindowAppearanceStyle =
                if (state.shouldOverrideWindowAppearanceStyle(
                        window.id,
                        content.moduleAbbreviation,
                        moduleLanguageState.value,
                    )
                ) {
                    // A non-null style here is applied through ProvideBibleWindowAppearanceStyle.
                    // Null leaves the shared appearanceStyle in effect, and both values are passed
                    // on.
                    state.resolvedAppearanceStyle(window.id, appearanceStyle)
                } else {
                    null
                }
            // BibleWindowBody receives this Box scope as an argument, so it can align its own
            // layers inside the full-size window.
            Box(modifier = Modifier.fillMaxSize()) {
                ProvideBibleWindowAppearanceStyle(perWindowAppearanceStyle) {
                    BibleWindowBody(
                        window,
                        perWindowAppearanceStyle,
                        appearanceStyle,
                        displayContentScale,
                        loadWindowModuleAppearanceStyle,
                        dependencies,
                        deviceAppState,
                        menuActions,
                        appearanceMode,
                        navigationHistoryPopupWindowId,
                        navigationHistoryPopupAnchorButtonId,
                        density,
                        this,
                        content,
                        activeWindowId,
                        windows,
                        synchronizeBibleWindows,
                        workspaceActive,
                        showStartupSplash,
                        activeWindowIsBible,
                        state,
                        profilePrefs,
                        maximizedWindowId,
                        featuresButtonShown,
                        copyingSet,
                        sharingSet,
                        dictionaryModuleQuickSelectionInput,
                        lexiconModuleQuickSelectionInput,
                        contentScalePreviewPercentage,
                        menuEditScopeThisWindowOnly,
                        moduleShownFeatures,
                        editableNoteWindowCandidates,
                        commentaryArticleBalloonRequest,
                        commentaryOverDictionaryBalloon,
                        bibleShownFeatures,
                        menuShownFeatures,
                        crossReferencesInBibleTextFilter,
                        bibleModuleQuickSelectionInput,
                        bibleActionModeButtonArrangements,
                        selectedControlButtons,
                        presentBookNumbersSorted,
                        maxChapterNumberForBook,
                        positionSelectionTip,
                        positionEntryTip,
                        positionSelectionLongTouchTip,
                        positionEntryLongTouchTip,
                        onEvent,
                        pushOverlay,
                        menuCurrentBibleReference,
                        wordLookupMenuWindowIdState,
                        wordLookupMenuAnchorButtonIdState,
                        scope,
                        wordLookupMenuOpenState,
                        navigationHistoryClearItemText,
                        navigationHistoryCopyItemText,
                        navigationHistoryLastStrongUsageItemText,
                        navigationHistoryLastCrossReferencesItemText,
                        scrollShortcutRegistry,
                        horizontalSwipeHandler,
                        studyBalloonReturnHistory,
                        favoriteCommentariesState,
                        favoriteDictionaryTopicsState,
                        handleOpenAnnotationsForVerse,
                        handleAnnotationBibleCreate,
                        handleMemorizeBibleCreate,
                        userDefinedCrossReferencesViewModel,
                        freeArrangement,
                        isWorkspaceMaximized,
                        shownWindowIndexById,
                        freeformMoveResize,
                        annotationsLaidOutByWindow,
                        annotationsContentReloadRequestIdState,
                        userDefinedCrossReferencesRequestState,
                        crossReferencesContentReloadRequestIdState,
                        hostSizeState,
                        overlays,
                        studyContentScalePreviewPercentageState,
                        moduleLanguageState,
                        studyBalloonReturnCanGoBackState,
                        studyBalloonReturnWindowIdState,
                        inlineControlButtonIdsByWindowIdState,
                        nightModeFollowMenuAnchorButtonIdState,
                        nightModeFollowMenuWindowIdState,
                        profileDeviceSettingsMenuAnchorButtonIdState,
                        profileDeviceSettingsMenuWindowIdState,
                        profileDeviceSettingsMenuExpandedState,
                        bibleTtsLongPressAnchorButtonIdState,
                        bibleTtsLongPressMenuWindowIdState,
                        controlButtonBoundsByWindowIdState,
                        contentScaleSourceWindowIdState,
                        contentScaleReleaseHoldState,
                        bibleContentScalePreviewPercentageState,
                        overflowMenuLayoutReportState,
                        bibleSessionState,
                        lastShownWindowIndex,
                        navigationHistoryPopupItems,
                        navigationHistoryPopupHighlightIndex,
                        navigationHistoryPopupHasCopyItem,
                        formatNavigationHistoryForCopy,
                        displayWindow,
                    )
                }
            }
        }

        is WorkspaceWindowContent.Commentary -> {
            // Takes the first Bible window in list order, not the active one. With no Bible
            // window, it falls back to the profile's primary Bible module, while bibleWindowId
            // below is null in that case.
            val bibleModuleAbbreviation =
                windows.firstOrNull { it.content is WorkspaceWindowContent.Bible }
                    ?.let { (it.content as WorkspaceWindowContent.Bible).moduleAbbreviation }
                    ?: profilePrefs.workspace.primaryBibleModuleAbbreviation
            val bibleWindowId = windows.firstOrNull { it.content is WorkspaceWindowContent.Bible }?.id
            // Only the Commentary branch waits for the startup splash. Until it ends, the window
            // is a plain background fill, and neither the balloon host nor the commentary body is
            // composed, so no commentary content loads. Dictionary and Notes windows compose
            // normally during the splash.
            if (showStartupSplash) {
                Box(Modifier.fillMaxSize().background(interfaceStyleColors().background))
            } else {
                // Only balloon entries whose source window is this one are passed in, so each
                // window hosts its own balloons even though the stack is shared. Commentary and
                // Dictionary balloons use the shared study content scale and its preview.
                WorkspaceAncillaryDictionaryBalloonHost(
                    window.id,
                    state.dictionaryArticleBalloonStack.entries.filter { it.sourceWindowId == window.id },
                    ModuleHtmlArticleBalloonHostDependencies(
                        dependencies.commentaryWindow.loader,
                        dependencies.dictionaryWindow.loader,
                        dependencies.commentaryWindow.htmlBaseUrl,
                        dependencies.dictionaryWindow.htmlBaseUrl,
                        profilePrefs.bible.strongShowing,
                    ),
                    state.studyContentScalePercentage,
                    studyContentScalePreviewPercentageState.value,
                    profilePrefs.bible.interaction.pinchChangesContentScale,
                    profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
                    wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                        profilePrefs.bible.interaction.bibleWindowTapAction,
                        profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
                    ),
                    onEvent = onEvent,
                    onPushOverlay = { overlay: WorkspaceOverlay -> pushOverlay(overlay) },
                    isFavoriteTopic = { request: DictionaryArticleBalloonRequest ->
                        isDictionaryTopicFavorite(favoriteDictionaryTopicsState, request)
                    },
                    onToggleFavoriteTopic = { request: DictionaryArticleBalloonRequest ->
                        toggleDictionaryTopicFavorite(scope, dependencies, request)
                    },
                    topicCandidatesOverlayId = topicCandidatesEntryForWindow?.id,
                    topicCandidatesRequest = topicCandidatesRequestForWindow,
                    controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
                    windowWidthPixels = windowPixelRect.width,
                    windowHeightPixels = windowPixelRect.height,
                ) {
                    // The commentary body gets the first Bible window's id and module, not the
                    // active window's.
                    CommentaryWindowBody(
                        dependencies,
                        window,
                        content,
                        state,
                        profilePrefs,
                        currentBibleWindow,
                        shownWindowIndexById,
                        onEvent,
                        freeformMoveResize,
                        maximizedWindowId,
                        pushOverlay,
                        bibleWindowId,
                        bibleModuleAbbreviation,
                        favoriteCommentariesState,
                        scope,
                        commentaryWindowControlButtonArrangement,
                        commentaryModuleQuickSelectionInput,
                        studyContentScalePreviewPercentageState,
                        lastShownWindowIndex,
                        pendingCommentaryFindQueryState,
                    )
                }
            }
        }

        is WorkspaceWindowContent.Dictionary -> {
            // Decides whether the body treats this window as a lexicon. Both the lexicon and the
            // dictionary quick selection inputs are passed, and this flag selects between them.
            val isLexiconFace = content.windowKind == DictionaryWindowKind.LEXICON
            // Same balloon host setup as the Commentary branch. It is not held back by the startup
            // splash.
            WorkspaceAncillaryDictionaryBalloonHost(
                window.id,
                state.dictionaryArticleBalloonStack.entries.filter { it.sourceWindowId == window.id },
                ModuleHtmlArticleBalloonHostDependencies(
                    dependencies.commentaryWindow.loader,
                    dependencies.dictionaryWindow.loader,
                    dependencies.commentaryWindow.htmlBaseUrl,
                    dependencies.dictionaryWindow.htmlBaseUrl,
                    profilePrefs.bible.strongShowing,
                ),
                state.studyContentScalePercentage,
                studyContentScalePreviewPercentageState.value,
                profilePrefs.bible.interaction.pinchChangesContentScale,
                profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
                wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                    profilePrefs.bible.interaction.bibleWindowTapAction,
                    profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
                ),
                onEvent = onEvent,
                onPushOverlay = { overlay: WorkspaceOverlay -> pushOverlay(overlay) },
                isFavoriteTopic = { request: DictionaryArticleBalloonRequest ->
                    isDictionaryTopicFavorite(favoriteDictionaryTopicsState, request)
                },
                onToggleFavoriteTopic = { request: DictionaryArticleBalloonRequest ->
                    toggleDictionaryTopicFavorite(scope, dependencies, request)
                },
                topicCandidatesOverlayId = topicCandidatesEntryForWindow?.id,
                topicCandidatesRequest = topicCandidatesRequestForWindow,
                controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
                windowWidthPixels = windowPixelRect.width,
                windowHeightPixels = windowPixelRect.height,
            ) {
                // The lexicon flag and firstShownDictionaryWindowId are passed through, and
                // lastShownWindowIndex comes from the shared window ordering.
                DictionaryWindowBody(
                    dependencies,
                    window,
                    content,
                    profilePrefs,
                    scope,
                    pushOverlay,
                    maximizedWindowId,
                    state,
                    onEvent,
                    dictionaryWindowControlButtonArrangement,
                    shownWindowIndexById,
                    lastShownWindowIndex,
                    firstShownDictionaryWindowId,
                    isLexiconFace,
                    lexiconModuleQuickSelectionInput,
                    dictionaryModuleQuickSelectionInput,
                    freeformWindowMove,
                    freeformMoveResize,
                    navigationHistoryClearItemText,
                    navigationHistoryLastStrongUsageItemText,
                    navigationHistoryLastCrossReferencesItemText,
                    navigationHistoryPopupWindowId,
                    navigationHistoryPopupAnchorButtonId,
                    density,
                    favoriteDictionaryTopicsState,
                    studyContentScalePreviewPercentageState,
                    activeBibleLanguageState,
                    controlButtonBoundsByWindowIdState,
                    navigationHistoryPopupItems,
                    navigationHistoryPopupHighlightIndex,
                )
            }
        }

        is WorkspaceWindowContent.Notes -> {
            // Notes follow the active Bible window, or the first Bible window when none is active.
            val sourceBible =
                windows.firstOrNull { it.id == activeWindowId }?.content as? WorkspaceWindowContent.Bible
                    ?: windows.mapNotNull { it.content as? WorkspaceWindowContent.Bible }.firstOrNull()
            // The remember key resets the value to "en" whenever the source module changes, and it
            // stays "en" when there is no source Bible. Unlike the Bible branch, the reload below
            // is keyed on the module only, so a book change within the same module keeps the
            // language of the book current at load time.
            val notesModuleLanguageState = remember(sourceBible?.moduleAbbreviation) { mutableStateOf("en") }
            // With no source Bible, nothing is loaded and the language stays "en".
            LaunchedEffect(sourceBible?.moduleAbbreviation) {
                if (sourceBible != null) {
                    notesModuleLanguageState.value = loadBibleModuleLanguage(
                        sourceBible.moduleAbbreviation,
                        sourceBible.currentBibleReference().bookNumber,
                    )
                }
            }
            // Notes have their own content scale, separate from the study scale used by Commentary
            // and Dictionary. The same value goes to the balloon host and to the notes body, so
            // both stay at one scale.
            val notesContentScale = state.notesContentScalePercentage
            // Same balloon host setup as the other ancillary windows, except that it uses the
            // notes content scale and its preview instead of the study scale.
            WorkspaceAncillaryDictionaryBalloonHost(
                window.id,
                state.dictionaryArticleBalloonStack.entries.filter { it.sourceWindowId == window.id },
                ModuleHtmlArticleBalloonHostDependencies(
                    dependencies.commentaryWindow.loader,
                    dependencies.dictionaryWindow.loader,
                    dependencies.commentaryWindow.htmlBaseUrl,
                    dependencies.dictionaryWindow.htmlBaseUrl,
                    profilePrefs.bible.strongShowing,
                ),
                notesContentScale,
                notesContentScalePreviewPercentageState.value,
                profilePrefs.bible.interaction.pinchChangesContentScale,
                profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
                wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                    profilePrefs.bible.interaction.bibleWindowTapAction,
                    profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
                ),
                onEvent = onEvent,
                onPushOverlay = { overlay: WorkspaceOverlay -> pushOverlay(overlay) },
                isFavoriteTopic = { request: DictionaryArticleBalloonRequest ->
                    isDictionaryTopicFavorite(favoriteDictionaryTopicsState, request)
                },
                onToggleFavoriteTopic = { request: DictionaryArticleBalloonRequest ->
                    toggleDictionaryTopicFavorite(scope, dependencies, request)
                },
                topicCandidatesOverlayId = topicCandidatesEntryForWindow?.id,
                topicCandidatesRequest = topicCandidatesRequestForWindow,
                controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
                windowWidthPixels = windowPixelRect.width,
                windowHeightPixels = windowPixelRect.height,
            ) {
                // sourceBible is null when the workspace has no Bible window, so the notes body
                // has to work without a source module.
                NotesWindowBody(
                    dependencies,
                    window,
                    content,
                    sourceBible,
                    profilePrefs,
                    maximizedWindowId,
                    state,
                    shownWindowIndexById,
                    onEvent,
                    freeformMoveResize,
                    pushOverlay,
                    notesContentScale,
                    noteWindowControlButtonArrangement,
                    notesModuleLanguageState,
                    notesContentScalePreviewPercentageState,
                    lastShownWindowIndex,
                    pendingNotesSearchFocusState,
                    pendingNotesEnterEditModeState,
                    notesEditingEnabledByWindowIdState,
                )
            }
        }
    }
}
