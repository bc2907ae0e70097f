package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseRequest
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowHost
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowHostActions
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowTypeMenuProps
import ua.fenvovan.mp.feature.module.ModuleManagementDirection
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_book
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_chapter
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_fragment
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_verse
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.commentarySyncRestoreArrowPointsUp
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

// Hosts a commentary window of the workspace and routes its callbacks to workspace events and overlays.
@Composable
private fun CommentaryWorkspaceWindow(
    dependencies: WorkspaceScreenDependencies,
    window: WorkspaceWindow,
    content: WorkspaceWindowContent.Commentary,
    state: WorkspaceScreenState,
    profilePrefs: ProfilePrefs,
    currentBibleWindow: WorkspaceWindow?,
    shownWindowIndexById: Map<String, Int>,
    onEvent: (WorkspaceUiEvent) -> Unit,
    freeformMoveResize: FreeformMoveResizeChrome,
    maximizedWindowId: String?,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    bibleWindowId: String?,
    bibleModuleAbbreviation: String?,
    favoriteCommentaries: State<Map<String, Set<FavoriteCommentaryKey>>>,
    scope: CoroutineScope,
    commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement,
    commentaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    studyContentScalePreviewPercentage: MutableState<Int?>,
    lastShownWindowIndex: Int,
    pendingCommentaryFindQuery: MutableState<Pair<String, String>?>,
) {
    // Several values are derived here rather than passed through. navigationRequestId takes the
    // larger of the two counters, so the host sees a new value only when that maximum grows. For
    // example, with syncFollowTick 5 and navigationRequestId 3 it gets 5. If navigationRequestId
    // then rises to 4, it still gets 5. A window missing from shownWindowIndexById gets index -1,
    // which turns off both previous and next. Otherwise previous needs index above 0, and next
    // needs index below lastShownWindowIndex. With lastShownWindowIndex 2, the window at 0 has
    // only next, and the one at 2 has only previous. With no current Bible window, the sync
    // restore arrow defaults to pointing down (false). The empty messages go in the fixed order
    // book, chapter, fragment, current verse. They are resolved here because stringResource is
    // composable and cannot be called inside the callbacks.
    CommentaryWindowHost(
        dependencies = dependencies.commentaryWindow,
        windowId = window.id,
        moduleAbbreviation = content.moduleAbbreviation,
        bibleModuleAbbreviation = bibleModuleAbbreviation,
        reference = content.effectiveReference(),
        showMode = content.showMode,
        modifier = Modifier.fillMaxSize(),
        synchronizeWindow = content.synchronizeWindow,
        navigationRequestId = maxOf(content.syncFollowTick, content.navigationRequestId),
        studyContentScalePercentage = state.studyContentScalePercentage,
        studyContentScalePreviewPercentage = studyContentScalePreviewPercentage.value,
        pinchChangesContentScale = profilePrefs.bible.interaction.pinchChangesContentScale,
        onStudyContentScalePreviewChange = { percentage ->
            studyContentScalePreviewPercentage.value = percentage
        },
        onStudyContentScaleChange = { percentage ->
            onEvent(WorkspaceUiEvent.StudyContentScaleChange(percentage))
        },
        hyperlink = content.hyperlink,
        tappedFootnoteMarker = content.tappedFootnoteMarker,
        controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
        wordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
            profilePrefs.bible.interaction.bibleWindowTapAction,
            profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
        ),
        onWordActivation = { activation ->
            onEvent(WorkspaceUiEvent.ModuleWordActivate(window.id, content.moduleAbbreviation, activation))
        },
        commentarySyncRestoreArrowPointsUp = currentBibleWindow?.let { bibleWindow ->
            commentarySyncRestoreArrowPointsUp(window.bounds, bibleWindow.bounds)
        } ?: false,
        typeMenuProps = CommentaryWindowTypeMenuProps(
            icon = icon(content),
            contentDescription = contentDescription(content),
            hasPreviousWindow = (shownWindowIndexById[window.id] ?: -1) > 0,
            hasNextWindow = (shownWindowIndexById[window.id] ?: -1).let { index ->
                index >= 0 && index < lastShownWindowIndex
            },
            controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
            onOpen = { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) },
            onSwitchWithPrevious = { onEvent(WorkspaceUiEvent.SwitchBibleWindowWithPrevious(window.id)) },
            onSwitchWithNext = { onEvent(WorkspaceUiEvent.SwitchBibleWindowWithNext(window.id)) },
            onClose = { onEvent(WorkspaceUiEvent.WindowClose(window.id)) },
            onControlPanelPlacementChange = { placement ->
                onEvent(
                    WorkspaceUiEvent.ProfilePrefsChange(
                        profilePrefs.copy(
                            workspace = profilePrefs.workspace.copy(
                                controlPanel = profilePrefs.workspace.controlPanel.copy(placement = placement),
                            ),
                        ),
                    ),
                )
            },
            onToggleMoveResizeMode = freeformMoveResize.onToggleMoveResizeMode,
        ),
        controlButtonArrangement = commentaryWindowControlButtonArrangement,
        isMaximized = window.id == maximizedWindowId,
        moduleQuickSelectionInput = commentaryModuleQuickSelectionInput,
        // Only a find query addressed to this window is handed over.
        pendingFindQuery = pendingCommentaryFindQuery.value?.takeIf { it.first == window.id }?.second,
        onPendingFindQueryConsumed = {
            if (pendingCommentaryFindQuery.value?.first == window.id) {
                // Clear only while the pending query still names this window. A query queued for
                // another window after this one was handed over then survives this window's
                // consumption.
                pendingCommentaryFindQuery.value = null
            }
        },
        tts = profilePrefs.tts,
        actions = CommentaryWindowHostActions(
            onReferenceChange = { reference ->
                onEvent(WorkspaceUiEvent.CommentaryReferenceChange(window.id, reference))
            },
            onHyperlinkOpen = { moduleAbbreviation, reference ->
                onEvent(WorkspaceUiEvent.CommentaryHyperlinkOpen(window.id, moduleAbbreviation, reference))
            },
            onWordActivation = { moduleAbbreviation, activation ->
                onEvent(WorkspaceUiEvent.ModuleWordActivate(window.id, moduleAbbreviation, activation))
            },
            onFocus = { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) },
            onModuleSelectionOpen = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.ModuleSelection(window.id, ModuleKind.COMMENTARY))
            },
            onModuleSelect = { moduleAbbreviation ->
                onEvent(WorkspaceUiEvent.CommentaryModuleSelect(window.id, moduleAbbreviation))
            },
            onModuleManagementOpen = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(
                    WorkspaceOverlay.ModuleManagement(
                        ModuleKind.COMMENTARY,
                        ModuleManagementDirection.MODULES,
                    ),
                )
            },
            onShowModeChange = { windowId, showMode ->
                onEvent(WorkspaceUiEvent.CommentaryShowModeChange(windowId, showMode))
            },
            onSynchronizationChange = { windowId, enabled ->
                onEvent(WorkspaceUiEvent.CommentarySynchronizationChange(windowId, enabled))
            },
            onFootnoteDismiss = { windowId ->
                onEvent(WorkspaceUiEvent.CommentaryFootnoteDismiss(windowId))
            },
            footnoteText = { moduleAbbreviation, marker ->
                dependencies.commentaryWindow.footnoteText(moduleAbbreviation, marker)
            },
            onCommentaryForVerseOpen = {
                if (bibleWindowId != null) {
                    // With no Bible window nothing opens. A null bibleModuleAbbreviation is passed
                    // as it stands. The reference is this commentary window's effective reference
                    // from the content captured when this composition ran.
                    pushOverlay(
                        WorkspaceOverlay.CommentaryForVerse(
                            CommentaryForVerseRequest(
                                bibleWindowId,
                                bibleModuleAbbreviation,
                                content.effectiveReference(),
                            ),
                        ),
                    )
                }
            },
            onSearchOpen = { query ->
                pushOverlay(WorkspaceOverlay.CommentarySearch(window.id, query))
            },
            onExternalLinkOpen = { url ->
                onEvent(WorkspaceUiEvent.OpenExternalLink(url))
            },
            onControlButtonsOpen = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.CommentaryWindowControlButtons)
            },
            isFavorite = { moduleAbbreviation, key ->
                favoriteCommentaries.value[moduleAbbreviation]?.contains(key) == true
            },
            onFavoriteToggle = {
                val key = FavoriteCommentaryKey.of(content.effectiveReference(), content.showMode)
                scope.launch {
                    // The key is built from the reference and show mode before launching, so the
                    // toggle uses what the window showed at the click. It runs in the given scope
                    // and does not run if that scope is already cancelled. The star updates only
                    // when favoriteCommentaries emits the changed map. isFavorite reads the
                    // current map on each call.
                    dependencies.favoriteCommentaries.toggle(content.moduleAbbreviation, key)
                }
            },
            onWordLookup = { word ->
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.WordLookup(word))
            },
            emptyMessages = listOf(
                stringResource(Res.string.commentaries_none_for_book),
                stringResource(Res.string.commentaries_none_for_current_chapter),
                stringResource(Res.string.commentaries_none_for_current_fragment),
                stringResource(Res.string.commentaries_none_for_current_verse),
            ),
        ),
    )
}
