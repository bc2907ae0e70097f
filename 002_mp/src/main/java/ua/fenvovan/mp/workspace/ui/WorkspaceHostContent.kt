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
import ua.fenvovan.mp.domain.notification.ActableNotificationEvent
import ua.fenvovan.mp.domain.notification.ActableNotificationIntent
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.workspace.interfaceScalePercentage
import ua.fenvovan.mp.domain.profile.workspace.notesContentScalePercentage
import ua.fenvovan.mp.domain.profile.workspace.studyContentScalePercentage
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileSession

/**
 * Compose content as an object: the host passes an instance where a composable lambda is expected,
 * and invoke() is the body. State arrives as a State holder so it is read during composition.
 */
internal class WorkspaceHostContent(
    private val dependencies: WorkspaceScreenDependencies,
    private val onEvent: (WorkspaceUiEvent) -> Unit,
    private val session: WorkspaceProfileSession,
    private val viewModel: WorkspaceViewModel,
    private val state: State<WorkspaceViewModel.WorkspaceUiState>,
) : @Composable () -> Unit {
    /**
     * Reads state.value at the call site, so each read inside invoke() happens during composition
     * and changes to the state trigger recomposition.
     */
    private fun uiState(): WorkspaceViewModel.WorkspaceUiState = state.value

    @Composable
    override fun invoke() {
        val notificationCenter = dependencies.actableNotificationCenter
        // Starts at null, so no banner shows until the center's active flow emits a notification.
        val activeNotification by notificationCenter.active.collectAsState(null)
        // Keyed on the center instance: collection restarts only if a different center is
        // supplied, and stops when this content leaves composition.
        LaunchedEffect(notificationCenter) {
            notificationCenter.events.collect { event ->
                when (event) {
                    is ActableNotificationEvent.Action -> {
                        // A download intent becomes a ShowDownloadDialog UI event carrying its
                        // request. Dismissed events need no handling here.
                        when (val intent = event.notification.actionIntent) {
                            is ActableNotificationIntent.DownloadModules ->
                                onEvent(WorkspaceUiEvent.ShowDownloadDialog(intent.request))
                        }
                    }
                    is ActableNotificationEvent.Dismissed -> {}
                }
            }
        }
        val memorize = session.profile.prefs.memorize
        // Re-runs whenever the memorize prefs value changes. Enabling memorizes the current window
        // orientation at once. Disabling turns off keep-awake.
        LaunchedEffect(memorize) {
            if (memorize.enabled) {
                session.orientationPanelRuntime.memorizeWindowOrientationNow()
            } else {
                // Nothing happens when no orientation controller is provided.
                dependencies.screenOrientationController?.keepScreenAwake(false)
            }
        }
        // Applied to the outermost Box so it covers the workspace, the banner and the recovery
        // overlay alike.
        Box(modifier = Modifier.fillMaxSize().automaticScreenOffUserInteraction()) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // weight(1f) gives the workspace all height the banner does not take, so a shown
                // banner shrinks the workspace rather than covering it.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The screen state is rebuilt on every recomposition. Some values come from
                    // the session profile rather than uiState. When deviceAppState is null,
                    // orientation lock falls back to SYSTEM and every scale falls back to 100.
                    // cloudAuthPending is true only while a pending active-profile cloud update
                    // exists.
                    WorkspaceScreen(
                dependencies = dependencies,
                state = WorkspaceScreenState(
                    windows = uiState().windows,
                    activeWindowId = session.profile.workspace.activeWindowId,
                    prefs = session.profile.prefs,
                    activeCollectionId = session.profile.prefs.annotation.activeCollectionId,
                    bibleSharingSetId = session.profile.prefs.bible.sharing.sharingSetId,
                    bibleCopyingSetId = session.profile.prefs.bible.sharing.copyingSetId,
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
                    canPersistStartupState = !uiState().startupBibleWindowInitialLoadResolved
                        && !uiState().showStartupRecoveryDialog,
                    bibleWindowViewModelEpoch = uiState().bibleWindowViewModelEpoch,
                    overlays = uiState().overlays,
                    troubleshootLogSizeBytes = uiState().troubleshootLogSizeBytes,
                    troubleshootOpenReason = uiState().troubleshootOpenReason,
                    troubleshootSendResult = uiState().troubleshootSendResult,
                    cloudOAuthErrorMessage = uiState().cloudOAuthErrorMessage,
                    cloudOAuthBootstrapProviderId = uiState().cloudOAuthBootstrapProviderId,
                    cloudProviderId = session.profile.sync.provider,
                    activeAppearanceStyleName = uiState().activeAppearanceStyleName.orEmpty(),
                    windowAppearanceStyles = uiState().windowAppearanceStyles,
                    appearanceMode = uiState().appearanceMode,
                    screenOrientationLock = uiState().deviceAppState?.screenOrientationLock
                        ?: ScreenOrientationLock.SYSTEM,
                    studyScalePercentage = uiState().deviceAppState?.studyContentScalePercentage() ?: 100,
                    notesScalePercentage = uiState().deviceAppState?.notesContentScalePercentage() ?: 100,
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
                    pendingDictionaryModuleHtmlPickerModuleIds =
                        uiState().pendingModuleHtmlDictionaryTopicCandidates,
                    pendingDictionaryModuleHtmlMissMessage =
                        uiState().pendingModuleHtmlDictionaryTopicMissMessage,
                    unreadableProfileNotice = uiState().unreadableProfileNotice,
                    favoriteBibleModuleNotice = uiState().favoriteBibleModuleNotice,
                    pendingAppendSelectionToNote = uiState().pendingAppendSelectionToNote,
                    pendingLazyDictionaryFaceResolve = uiState().pendingLazyDictionaryFaceResolve,
                    pendingWordFaceSwitchWindowId = uiState().pendingWordFaceSwitchWindowId,
                    pendingBalloonSwitchToDictionaryFace = uiState().pendingBalloonSwitchToDictionaryFace,
                    cloudAuthPending = uiState().pendingActiveProfileCloudUpdate != null,
                ),
                onEvent = onEvent,
                bibleNavigationHistory = viewModel.bibleNavigationHistory::historyEntries,
                appearance = viewModel.appearance::setWindowAppearanceStyle,
                bibleWindows = viewModel.bibleWindows::bibleWindowState,
                appearanceStyles = viewModel.appearance::saveAppearanceStyle,
                appearanceLookup = viewModel.appearance::appearanceStyle,
                runtimeActions = { request -> viewModel.handleRuntimeAction(request) },
                dictionaryWindows = viewModel.dictionaryWindows::dictionaryWindowState,
                dictionaryWindowLookup = viewModel.dictionaryWindows::dictionaryWindow,
            )
            // Drawn after the workspace inside the weighted Box, so it overlays the bottom of the
            // workspace area and stays above the banner.
            if (uiState().showArrangementUndoNotice) {
                ArrangementUndoNotice(
                    onUndoClick = { onEvent(WorkspaceUiEvent.UndoArrangementPerformed) },
                    onDismissClick = { onEvent(WorkspaceUiEvent.DismissArrangementUndoNotice) },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
                }
                // Shown below the workspace only while a notification is active. Actions go back
                // to the center with both the notification id and the action id.
                activeNotification?.let { notification ->
                    ActableNotificationBanner(
                        notification = notification,
                        onAction = { actionId ->
                            notificationCenter.invokeAction(notification.id, actionId)
                        },
                    )
                }
            }
            // Placed last in the outer Box so it draws over the workspace, undo notice and banner.
            // It is sized using the host size held in uiState.
            if (uiState().showStartupRecoveryDialog) {
                WorkspaceStartupRecoveryOverlay(
                    dependencies = dependencies,
                    hostSize = uiState().hostSize,
                    onRetry = viewModel.startup::retryStartup,
                    onResetWorkspace = viewModel.startup::resetWorkspace,
                    onOpenTroubleshooting = viewModel.startup::openTroubleshooting,
                    onDismiss = viewModel.startup::dismissRecovery,
                )
            }
        }
    }
}
