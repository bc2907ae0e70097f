/*
 * Renders the workspace host: the top-level composable picks, from the workspace UI state, either
 * a startup splash (with an optional recovery dialog) or the loaded workspace, and the class
 * renders the loaded workspace body. Before it branches, the function builds one event dispatcher,
 * starts the host-composed, visibility and indexing effects, and applies orientation lock and
 * automatic screen-off, so these also hold during the splash. The loaded path needs a profile
 * session and wraps WorkspaceContent in composition locals. Those locals pair values with change
 * callbacks that lead back to the view model. The class is a composable function object that reads
 * the shared State on each call and maps it, together with the profile session, into a
 * WorkspaceScreenState. It then draws notices, a notification banner and a recovery overlay on
 * top.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.notification.ActableNotificationBanner
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.workspace.interfaceScalePercentage
import ua.fenvovan.mp.domain.profile.workspace.notesContentScalePercentage
import ua.fenvovan.mp.domain.profile.workspace.studyContentScalePercentage
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileSession
import androidx.compose.foundation.background
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.Material1Defaults
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationStage
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition
import ua.fenvovan.mp.feature.bible.rendering.LocalWideWindowTextContentMaxWidthChange
import ua.fenvovan.mp.feature.bible.rendering.LocalWideWindowTextContentMaxWidthDp
import ua.fenvovan.mp.feature.bible.window.BackgroundScrollCommit
import ua.fenvovan.mp.feature.bible.window.BibleShownFragmentRange
import ua.fenvovan.mp.feature.bible.window.LocalBackgroundScrollCommitRegistrar
import ua.fenvovan.mp.feature.bible.window.LocalBibleShownFragmentRangeQuery
import ua.fenvovan.mp.feature.bible.window.LocalBibleShownFragmentRangeRegistrar
import ua.fenvovan.mp.feature.bible.window.LocalFindInBibleBookPanelPosition
import ua.fenvovan.mp.feature.bible.window.LocalFindInBibleBookPanelPositionChange
import ua.fenvovan.mp.feature.modulehtml.LocalModuleHtmlFullScreenController
import ua.fenvovan.mp.feature.modulehtml.LocalShowFullScreenNormalizationButton
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_none
import ua.fenvovan.mp.shared.generated.resources.module_management_context_dialog_title
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.title_favorite_bible_module
import ua.fenvovan.mp.common.ui.control.AutoDismissToast
import ua.fenvovan.mp.workspace.bible.FavoriteBibleModuleNotice
import ua.fenvovan.mp.shared.generated.resources.app_startup_installing_module
import ua.fenvovan.mp.shared.generated.resources.app_startup_removing_module
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_email_subject
import ua.fenvovan.mp.workspace.model.shownWindows

/**
 * Implements a composable function type, so an instance can be passed or invoked wherever a
 * composable lambda is expected. It keeps the State object rather than a value, so each invocation
 * sees the latest UI state.
 */
internal class WorkspaceHostContent(
    private val dependencies: WorkspaceScreenDependencies,
    private val onEvent: (WorkspaceUiEvent) -> Unit,
    private val session: WorkspaceProfileSession,
    private val viewModel: WorkspaceViewModel,
    private val state: State<WorkspaceViewModel.WorkspaceUiState>,
) : @Composable () -> Unit {
    /**
     * Reads state.value on every call rather than caching it. Inside composition each read is
     * recorded, so a new UI state value makes the content recompose with fresh fields.
     */
    private fun uiState(): WorkspaceViewModel.WorkspaceUiState = state.value

    @Composable
    override fun invoke() {
        // Taking the center from dependencies once per composition keeps the banner, its action
        // callback and the effect key on the same instance.
        val notificationCenter = dependencies.actableNotificationCenter
        // Collected with null as the initial value, so no banner is drawn until the center's flow
        // emits an active notification.
        val activeNotification by notificationCenter.active.collectAsState(null)
        // Keyed by the notification center: the collector coroutine starts once, is cancelled when
        // the host leaves composition, and restarts only if a different center instance arrives.
        // It is invoked with the effect's CoroutineScope as its argument.
        LaunchedEffect(notificationCenter) {
            ActionEventsCollector(notificationCenter, onEvent)(this)
        }
        // The modifier sits on the outermost box, so it covers the whole host area, including the
        // banner and the recovery overlay drawn later in this box.
        Box(modifier = Modifier.fillMaxSize().automaticScreenOffUserInteraction()) {
            // The column stacks the screen area above the banner, so a banner moves the screen up
            // instead of covering it.
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // weight(1f) gives the screen area whatever height the banner leaves. For example,
                // an 800 px host with an 80 px banner leaves 720 px for the screen.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The screen state merges two sources: profile data from the session (active
                    // window, prefs, annotation collection, sharing sets, sync provider, device
                    // workspace) and everything else from the UI state. When deviceAppState is
                    // null, orientation falls back to SYSTEM and each of the three scale
                    // percentages falls back to 100.
                    WorkspaceScreen(
                dependencies = dependencies,
                state = WorkspaceScreenState(
                    windows = uiState().windows,
                    activeWindowId = session.profile.workspace.activeWindowId,
                    profilePrefs = session.profile.prefs,
                    activeAnnotationCollection = session.profile.prefs.annotation.activeCollectionId,
                    sharingSet = session.profile.prefs.bible.sharing.sharingSetId,
                    copyingSet = session.profile.prefs.bible.sharing.copyingSetId,
                    synchronizeBibleWindows = session.profile.workspace.synchronizeBibleWindows,
                    freeArrangement = uiState().freeArrangement,
                    arrangement = uiState().arrangement,
                    landscapeHost = uiState().landscapeHost,
                    maximizedWindowId = uiState().maximizedWindowId,
                    mainMenuTabYFraction = uiState().mainMenuTabYFraction,
                    mainMenuArrangement = uiState().mainMenuArrangement,
                    bibleWindowControlButtonArrangement = uiState().bibleWindowControlButtonArrangement,
                    commentaryWindowControlButtonArrangement = uiState().commentaryWindowControlButtonArrangement,
                    dictionaryWindowControlButtonArrangement = uiState().dictionaryWindowControlButtonArrangement,
                    noteWindowControlButtonArrangement = uiState().noteWindowControlButtonArrangement,
                    noteFormattingControlButtonArrangement = uiState().noteFormattingControlButtonArrangement,
                    bibleActionModeButtonArrangements = uiState().bibleActionModeButtonArrangements,
                    // True while the startup Bible window is still loading and no recovery dialog is shown.
                    showStartupSplash = !uiState().startupBibleWindowInitialLoadResolved
                        && !uiState().showStartupRecoveryDialog,
                    bibleWindowViewModelEpoch = uiState().bibleWindowViewModelEpoch,
                    overlays = uiState().overlays,
                    troubleshootLogSizeBytes = uiState().troubleshootLogSizeBytes,
                    troubleshootOpenReason = uiState().troubleshootOpenReason,
                    troubleshootSendResult = uiState().troubleshootSendResult,
                    cloudOAuthErrorMessage = uiState().cloudOAuthErrorMessage,
                    cloudOAuthBootstrapProviderId = uiState().cloudOAuthBootstrapProviderId,
                    preferredCloudSyncProviderId = session.profile.sync.provider,
                    globalAppearanceStyleName = uiState().activeAppearanceStyleName.orEmpty(),
                    windowAppearanceStyles = uiState().windowAppearanceStyles,
                    appearanceMode = uiState().appearanceMode,
                    screenOrientationLock = uiState().deviceAppState?.screenOrientationLock
                        ?: ScreenOrientationLock.SYSTEM,
                    studyContentScalePercentage = uiState().deviceAppState?.studyContentScalePercentage() ?: 100,
                    notesContentScalePercentage = uiState().deviceAppState?.notesContentScalePercentage() ?: 100,
                    interfaceScalePercentage = uiState().deviceAppState?.interfaceScalePercentage() ?: 100,
                    deviceWorkspace = session.deviceWorkspace,
                    navigationHistoryPopupWindowId = uiState().navigationHistoryPopupWindowId,
                    navigationHistoryPopupAnchorButtonId = uiState().navigationHistoryPopupAnchorButtonId,
                    navigationHistoryPopupItems = uiState().navigationHistoryPopupItems,
                    navigationHistoryPopupHighlightIndex = uiState().navigationHistoryPopupHighlightIndex,
                    navigationHistoryPopupHasCopyItem = uiState().navigationHistoryPopupHasCopyItem,
                    navigationHistoryPopupPrefixActions = uiState().navigationHistoryPopupPrefixActions,
                    deviceAppState = uiState().deviceAppState,
                    bibleWindowMenuEditScopes = uiState().bibleWindowMenuEditScopes,
                    bibleWindowButtonOverflowWindowIds = uiState().bibleWindowButtonOverflowWindowIds,
                    shownFeaturesFlushRequestId = uiState().shownFeaturesFlushRequestId,
                    versificationContentReloadRequestId = uiState().versificationContentReloadRequestId,
                    balloonDismissRequestId = uiState().balloonDismissRequestId,
                    dictionaryArticleBalloonStack = uiState().dictionaryArticleBalloonStack,
                    commentaryArticleBalloonRequest = uiState().commentaryArticleBalloonRequest,
                    commentaryOverDictionaryBalloon = uiState().commentaryOverDictionaryBalloon,
                    pendingModuleHtmlDictionaryTopicCandidates =
                        uiState().pendingModuleHtmlDictionaryTopicCandidates,
                    pendingModuleHtmlDictionaryTopicMissMessage =
                        uiState().pendingModuleHtmlDictionaryTopicMissMessage,
                    unreadableProfileNotice = uiState().unreadableProfileNotice,
                    favoriteBibleModuleNotice = uiState().favoriteBibleModuleNotice,
                    pendingAppendSelectionToNote = uiState().pendingAppendSelectionToNote,
                    pendingLazyDictionaryFaceResolve = uiState().pendingLazyDictionaryFaceResolve,
                    pendingWordFaceSwitchWindowId = uiState().pendingWordFaceSwitchWindowId,
                    pendingBalloonSwitchToDictionaryFace = uiState().pendingBalloonSwitchToDictionaryFace,
                    showActiveProfileCloudUpdateDialog = uiState().pendingActiveProfileCloudUpdate != null,
                ),
                onEvent = onEvent,
                formatNavigationHistoryForCopy = viewModel.bibleNavigationHistory::formatNavigationHistoryForCopy,
                loadBibleModuleLanguage = viewModel.appearance::bibleModuleLanguage,
                loadBibleModuleContainsStrongNumbers = viewModel.bibleWindows::bibleModuleContainsStrongNumbers,
                loadWindowModuleAppearanceStyle = viewModel.appearance::appearanceStyleForWindowModule,
                loadAutoSelectLanguages = viewModel.appearance::loadAppearanceStyleAutoSelectLanguages,
                loadInstalledModules = viewModel.bibleWindows::loadInstalledModules,
                loadDictionaryModules = viewModel.dictionaryWindows::loadDictionaryModules,
                loadStrongLexiconAbbreviations = viewModel.dictionaryWindows::loadStrongLexiconAbbreviations,
            )
            // The undo notice appears only while the flag is set, anchored to the bottom centre of
            // the screen area. Undo and timeout each send their own event, and the view model is
            // then expected to clear the flag.
            if (uiState().showArrangementUndoNotice) {
                // Both callbacks only dispatch events; the notice's visibility is decided solely
                // by showArrangementUndoNotice on the next state.
                ArrangementUndoNotice(
                    onUndo = { onEvent(WorkspaceUiEvent.UndoArrangementChange) },
                    onTimeout = { onEvent(WorkspaceUiEvent.DismissArrangementUndoNotice) },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
            // The favourite Bible module notice shows as a toast; when it goes, the notice is cleared.
            uiState().favoriteBibleModuleNotice?.let { notice ->
                val title = stringResource(Res.string.title_favorite_bible_module)
                // The same notice value also goes into WorkspaceScreenState above. Dismissing
                // sends ClearFavoriteBibleModuleNotice, and once the state's notice is null this
                // block stops composing the toast.
                AutoDismissToast(
                    message = when (notice) {
                        // The hint formats the long-touch tip with the favourite title. The
                        // Assigned and Cleared cases share one format string, filled with the
                        // module abbreviation or with the "none" label.
                        FavoriteBibleModuleNotice.AssignHint -> stringResource(Res.string.tip_long_touch_action, title)
                        is FavoriteBibleModuleNotice.Assigned ->
                            stringResource(Res.string.module_management_context_dialog_title, title, notice.moduleAbbreviation)
                        // Passing the "none" text in the abbreviation slot keeps the Cleared
                        // message worded like Assigned, so the user sees the favourite set to
                        // nothing.
                        FavoriteBibleModuleNotice.Cleared ->
                            stringResource(Res.string.module_management_context_dialog_title, title, stringResource(Res.string.action_none))
                    },
                    onDismiss = { onEvent(WorkspaceUiEvent.ClearFavoriteBibleModuleNotice) },
                )
            }
                }
                // The banner sits in the column under the screen area. Each action passes both the
                // notification id and the chosen action id back to the center, which decides what
                // happens.
                activeNotification?.let { notification ->
                    ActableNotificationBanner(
                        notification = notification,
                        onAction = { actionId ->
                            notificationCenter.performAction(notification.id, actionId)
                        },
                    )
                }
            }
            // Drawn last in the outer box, so it lies above the screen and the banner. While this
            // flag is true, showStartupSplash above is false, so the splash and the dialog are not
            // both requested.
            if (uiState().showStartupRecoveryDialog) {
                // Each recovery choice is a bound reference to the startup handler on the view
                // model. The overlay receives the host size held in UI state.
                WorkspaceStartupRecoveryOverlay(
                    dependencies = dependencies,
                    hostSize = uiState().hostSize,
                    onClearCache = viewModel.startup::onStartupRecoveryClearCache,
                    onResetWindows = viewModel.startup::onStartupRecoveryResetWindows,
                    onReset = viewModel.startup::onStartupRecoveryReset,
                    onCancel = viewModel.startup::onStartupRecoveryCancel,
                )
            }
        }
    }
}

/**
 * Workspace host content: shows the startup splash (or the startup recovery dialog)
 * until the profile is loaded, then the main workspace with its composition locals.
 */
@Composable
internal fun WorkspaceHostContent(
    viewModel: WorkspaceViewModel,
    dependencies: WorkspaceScreenDependencies,
    stateDelegate: State<WorkspaceViewModel.WorkspaceUiState>,
) {
    // Resolved during composition because stringResource is composable. It is also a remember key
    // below, so a changed string value rebuilds the dispatcher.
    val troubleshootEmailSubject = stringResource(Res.string.troubleshoot_email_subject)
    // Keeps one dispatcher across recompositions. That matters because the find-panel callback
    // further down is remembered with onEvent as its key and would otherwise be rebuilt each time.
    val onEvent = remember(viewModel, troubleshootEmailSubject) {
        viewModel.workspaceEventDispatcher(
            troubleshootEmailSubject = troubleshootEmailSubject,
        )
    }
    // Null when no module operation is pending, so the splash gets no progress text. Otherwise the
    // stage picks the label and the module abbreviation fills it in, for example an INSTALLING
    // stage gives the installing label.
    val startupOperationText = stateDelegate.currentWorkspaceState().pendingModuleOperationProgress?.let { progress ->
        val operationLabelResource = when (progress.stage) {
            ModulePendingOperationStage.INSTALLING -> Res.string.app_startup_installing_module
            ModulePendingOperationStage.DELETING -> Res.string.app_startup_removing_module
        }
        // Computed before the splash/loaded branch, since only composable code can call
        // stringResource; the loaded branch simply ignores it.
        stringResource(operationLabelResource, progress.abbreviation)
    }
    // Kept in a local so the indexing effect below captures the coordinator rather than reading
    // dependencies inside the coroutine.
    val dictionaryLookupIndexingCoordinator = dependencies.dictionaryLookupIndexingCoordinator

    // Runs once per view model instance while the host stays composed, and runs again if a
    // different view model is passed.
    LaunchedEffect(viewModel) {
        viewModel.onWorkspaceHostComposed()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed by view model and lifecycle owner. The invocation's result is the
    // DisposableEffectResult this lambda must return, so its cleanup runs when either key changes
    // or the host leaves composition.
    DisposableEffect(viewModel, lifecycleOwner) {
        WorkspaceVisibilityEffect(lifecycleOwner, viewModel)(this)
    }
    // Restarts each time either flag changes. For example, the sequence false/false, then
    // true/false, then true/true gives three runs. The starter receives the State object, not the
    // two flag values.
    LaunchedEffect(
        stateDelegate.currentWorkspaceState().profileLoaded,
        stateDelegate.currentWorkspaceState().startupBibleWindowInitialLoadResolved,
    ) {
        StartupIndexingStarter(dictionaryLookupIndexingCoordinator, stateDelegate)()
    }
    // Applied before the branch, so the lock already holds on the splash; SYSTEM is used when
    // there is no deviceAppState yet.
    ApplyScreenOrientationLock(
        lock = stateDelegate.currentWorkspaceState().deviceAppState?.screenOrientationLock
            ?: ScreenOrientationLock.SYSTEM,
    )
    // Same pattern: screen-off settings apply from the first frame, falling back to
    // AutomaticScreenOff.DEFAULT without device state.
    ApplyAutomaticScreenOff(
        settings = stateDelegate.currentWorkspaceState().deviceAppState?.automaticScreenOff
            ?: AutomaticScreenOff.DEFAULT,
    )

    // The splash path covers the whole time the profile is not loaded and always ends in a return,
    // so the workspace body is never composed from here.
    if (!stateDelegate.currentWorkspaceState().profileLoaded) {
        // A null style means no appearance can be resolved yet, which selects the plain
        // placeholder splash below.
        val effectiveAppearanceStyle = resolvedAppearanceStyle(stateDelegate.currentWorkspaceState())
        val density = LocalDensity.current
        // Remembered on view model and density, so both splash variants share one listener, and a
        // density change yields a listener built with the new density.
        val onSplashSizeChanged = remember(viewModel, density) {
            SplashSizeChangedListener(viewModel, density)
        }
        if (effectiveAppearanceStyle == null) {
            // The ARGB value is converted once and used for both the navigation bar and the box
            // background, so the two match.
            val splashBackgroundColor = viewModel.startupSplashPlaceholderBackgroundArgb.toComposeColorFromArgb()
            SyncWorkspaceSystemBarAppearance(
                navigationBarColor = splashBackgroundColor,
            )
            // onSizeChanged reports the box's size in pixels to the listener each time it changes,
            // including during this placeholder stage.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(splashBackgroundColor)
                    .onSizeChanged(onSplashSizeChanged),
                contentAlignment = Alignment.TopStart,
            ) {
                // The scrim is composed before the recovery UI, so the dialog, when present, draws
                // on top of it.
                SplashStatusBarScrim()
                // With no resolved style, the recovery dialog is themed with Material1Defaults
                // plus the current appearance mode.
                if (stateDelegate.currentWorkspaceState().showStartupRecoveryDialog) {
                    WorkspaceAppearanceTheme(
                        appearanceStyle = Material1Defaults.appearanceStyle(),
                        appearanceMode = stateDelegate.currentWorkspaceState().appearanceMode,
                    ) {
                        // The recovery helper is built and then invoked at once, the same
                        // function-object pattern the class above uses.
                        WorkspaceHostStartupRecovery(
                            dependencies = dependencies,
                            viewModel = viewModel,
                            stateDelegate = stateDelegate,
                        )()
                    }
                }
            }
            // Stops this composition pass here, so the themed splash and the workspace below are
            // skipped.
            return
        }
        // With a resolved style, the themed splash gets the state, the progress text, the shared
        // size listener and the dispatcher.
        WorkspaceAppearanceTheme(
            appearanceStyle = effectiveAppearanceStyle,
            appearanceMode = stateDelegate.currentWorkspaceState().appearanceMode,
        ) {
            WorkspaceSplashContent(
                state = stateDelegate.currentWorkspaceState(),
                dependencies = dependencies,
                startupOperationText = startupOperationText,
                onSplashSizeChanged = onSplashSizeChanged,
                viewModel = viewModel,
                onEvent = onEvent,
            )
        }
        // Ends the splash path; the loaded workspace is reached only after profileLoaded becomes
        // true.
        return
    }

    // If the profile is marked loaded but has no session, nothing is composed this pass until a
    // state with a session arrives.
    val session = stateDelegate.currentWorkspaceState().profileSession ?: return
    // Once the profile is loaded, a missing resolved style falls back to Material1Defaults instead
    // of blocking the workspace.
    val effectiveAppearanceStyle = resolvedAppearanceStyle(stateDelegate.currentWorkspaceState())
        ?: Material1Defaults.appearanceStyle()
    // Remembered on the view model so the provided callback keeps one identity across
    // recompositions. It writes the new width through deviceDisplay.
    val onPersistWideWindowTextContentMaxWidthDp = remember(viewModel) {
        val onPersistWideWindowTextContentMaxWidthDp: (Float) -> Unit = { maxContentWidthDp ->
            viewModel.deviceDisplay.onWideWindowTextContentMaxWidthChanged(maxContentWidthDp)
        }
        onPersistWideWindowTextContentMaxWidthDp
    }
    // Keyed on the remembered dispatcher; the position change becomes a
    // FindInBibleBookPanelPositionChanged event rather than a direct view-model call.
    val onPersistFindInBibleBookPanelPosition = remember(onEvent) {
        val onPersistFindInBibleBookPanelPosition: (FindInBibleBookPanelRelativePosition) -> Unit = { position ->
            onEvent(
                WorkspaceUiEvent.FindInBibleBookPanelPositionChanged(position),
            )
        }
        onPersistFindInBibleBookPanelPosition
    }
    // The explicit type fixes the shape: a String and a range query go in, and a () -> Unit comes
    // back to the caller. Remembering it on commentaryWindows keeps one instance while that object
    // is unchanged.
    val backgroundBibleShownFragmentRangeRegistrar = remember(viewModel.commentaryWindows) {
        val backgroundBibleShownFragmentRangeRegistrar: (String, () -> BibleShownFragmentRange) -> () -> Unit =
            viewModel.commentaryWindows::registerShownFragmentRangeQuery
        backgroundBibleShownFragmentRangeRegistrar
    }
    // The query's result is nullable, so consumers must handle the case where no shown range is
    // available.
    val backgroundBibleShownFragmentRangeQuery = remember(viewModel.commentaryWindows) {
        val backgroundBibleShownFragmentRangeQuery: () -> BibleShownFragmentRange? =
            viewModel.commentaryWindows::currentShownFragmentRange
        backgroundBibleShownFragmentRangeQuery
    }
    // Each value/callback pair (width, panel position) reads from deviceAppState and writes back
    // through the view model or dispatcher. Both values are null when deviceAppState is null.
    CompositionLocalProvider(
        LocalBackgroundScrollCommitRegistrar provides viewModel.backgroundScrollCommitRegistrar,
        LocalBibleShownFragmentRangeRegistrar provides backgroundBibleShownFragmentRangeRegistrar,
        LocalBibleShownFragmentRangeQuery provides backgroundBibleShownFragmentRangeQuery,
        LocalWideWindowTextContentMaxWidthDp provides stateDelegate.currentWorkspaceState().deviceAppState?.wideWindowTextContentMaxWidthDp,
        LocalWideWindowTextContentMaxWidthChange provides onPersistWideWindowTextContentMaxWidthDp,
        LocalFindInBibleBookPanelPosition provides stateDelegate.currentWorkspaceState().deviceAppState?.findInBibleBookPanelPosition,
        LocalFindInBibleBookPanelPositionChange provides onPersistFindInBibleBookPanelPosition,
        LocalModuleHtmlFullScreenController provides dependencies.moduleHtmlFullScreenController,
        LocalShowFullScreenNormalizationButton provides session.profile.prefs.workspace.showMaximizedBibleNormalizationButton,
    ) {
        // Receives the State object rather than a snapshot, so the workspace body reads current
        // state itself; the style is already non-null here.
        WorkspaceContent(
            appearanceStyle = effectiveAppearanceStyle,
            uiState = stateDelegate,
            dependencies = dependencies,
            onEvent = onEvent,
            session = session,
            viewModel = viewModel,
        )
    }
}
