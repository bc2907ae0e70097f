package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.window.PendingOpenCommentaryArticleBalloon
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseRequest
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesRequest
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesUiEvent
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.note.AddSelectionToNoteRequest
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

private fun appendSelectionToNoteRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    request: AddSelectionToNoteRequest,
) {
    // Each request field is passed through unchanged.
    onEvent(
        WorkspaceUiEvent.AppendSelectionToNote(
            plainText = request.plainText,
            htmlText = request.htmlText,
            targetWindowId = request.targetWindowId,
            insertAtCaret = request.insertAtCaret,
            addAfterEmptyLine = request.addAfterEmptyLine,
        ),
    )
}

private fun commentaryForVerseRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    request: CommentaryForVerseRequest,
) {
    // The window is focused before the overlay is pushed, so the overlay is raised over the
    // focused window.
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.CommentaryForVerse(request = request))
}

private fun dictionaryTopicCandidatesRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    request: DictionaryTopicCandidatesRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.DictionaryTopicCandidates(request = request))
}

private fun commentaryOpenArticleRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    moduleAbbreviation: String,
    reference: BibleReference,
    hyperlink: CommentaryHyperlinkData?,
    tappedFootnoteMarker: String?,
) {
    // The focus event is sent before the open-article event, so the two arrive in this order.
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    onEvent(
        WorkspaceUiEvent.CommentaryOpenArticle(
            moduleAbbreviation = moduleAbbreviation,
            reference = reference,
            hyperlink = hyperlink,
            tappedFootnoteMarker = tappedFootnoteMarker,
        ),
    )
}

private fun commentaryArticleBalloonRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
    state: WorkspaceScreenState,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory,
    studyBalloonReturnCanGoBack: MutableState<Boolean>,
    studyBalloonReturnWindowId: MutableState<String?>,
    pending: PendingOpenCommentaryArticleBalloon,
) {
    // Before the balloon is shown, the return history, this window's footnote viewer and any
    // dictionary balloon are cleared. The commentary balloon then opens with no back history and
    // no other balloon beside it. All of these run before ShowCommentaryArticleBalloon is sent.
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    clearStudyBalloonReturnHistory(
        studyBalloonReturnHistory,
        studyBalloonReturnCanGoBack,
        studyBalloonReturnWindowId,
    )
    dependencies.bibleWindow.viewModelForWindow(window.id).footnotes.closeFootnoteViewerForNavigation()
    onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
    // Precondition: content must be a Bible window's content. Any other kind throws
    // ClassCastException here, after the clearing steps above have already run.
    val bibleModule = (content as WorkspaceWindowContent.Bible).moduleAbbreviation
    onEvent(
        WorkspaceUiEvent.ShowCommentaryArticleBalloon(
            request = CommentaryArticleBalloonRequest(
                moduleAbbreviation = pending.moduleAbbreviation,
                bibleModuleAbbreviation = bibleModule,
                reference = pending.reference,
                contentScalePercentage = state.studyContentScalePercentage,
                windowId = window.id,
                articleWordKey = pending.wordKey,
                scrollWordLocation = pending.scrollWordLocation,
                hyperlink = pending.hyperlink,
            ),
        ),
    )
}

private fun userDefinedCrossReferencesRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    userDefinedCrossReferencesRequest: MutableState<UserDefinedCrossReferencesRequest?>,
    request: UserDefinedCrossReferencesRequest,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    // Setting the state replaces any request not yet handled.
    userDefinedCrossReferencesRequest.value = request
}

private fun userDefinedCrossReferencesPositionRequested(
    userDefinedCrossReferencesViewModel: UserDefinedCrossReferencesViewModel,
    reference: BibleReference,
) {
    // The position goes straight to the view model, not through onEvent.
    userDefinedCrossReferencesViewModel.onEvent(
        UserDefinedCrossReferencesUiEvent.SetPosition(reference),
    )
}

private fun readingPlanItemAutoCompleted(
    onEvent: (WorkspaceUiEvent) -> Unit,
    item: ReadingPlanItem,
) {
    onEvent(WorkspaceUiEvent.ReadingPlanItemAutoCompleted(item = item))
}

private fun readingPlanAutoSelectNextRequested(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    item: ReadingPlanItem,
) {
    // Prefer the stored current item when it denotes the same plan item.
    val resolved =
        profilePrefs.readingPlan.currentItem
            ?.takeIf { current ->
                current.readingPlanAbbreviation == item.readingPlanAbbreviation &&
                    current.itemId() == item.itemId()
            } ?: item
    onEvent(
        WorkspaceUiEvent.ReadingPlanAutoSelectNextRequested(
            item = resolved,
            completedWindowId = window.id,
        ),
    )
}

private fun readingPlaceContentChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    content: ReadingPlaceProfileContent,
) {
    // The whole ProfilePrefs is sent with only readingPlaceContent replaced. Every other field
    // keeps its value from the profilePrefs snapshot passed in.
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(readingPlaceContent = content),
        ),
    )
}

private fun recordAnnotationRequestId(
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    window: WorkspaceWindow,
    requestId: Long,
) {
    // Only the latest request id is kept per window id, and each call overwrites the previous one.
    annotationsLaidOutByWindow[window.id] = requestId
}

private fun windowFocusOnPress(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    offset: Offset,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
}

private fun windowDragged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    hostSize: MutableState<IntSize>,
    change: PointerInputChange,
    dragAmount: Offset,
) {
    // Only mostly horizontal drags move the window.
    if (kotlin.math.abs(dragAmount.x) >= kotlin.math.abs(dragAmount.y)) {
        onEvent(
            WorkspaceUiEvent.WindowMoved(
                windowId = window.id,
                dragAmount = Offset(dragAmount.x, dragAmount.y),
                hostSize = hostSize.value,
            ),
        )
    }
}

private fun synchronizeBibleWindowsChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    synchronize: Boolean,
) {
    onEvent(WorkspaceUiEvent.SynchronizeBibleWindowsChanged(synchronize = synchronize))
}

private fun bibleWindowSynchronizationChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    synchronize: Boolean,
) {
    onEvent(
        WorkspaceUiEvent.BibleWindowSynchronizationChanged(
            windowId = window.id,
            synchronize = synchronize,
        ),
    )
}

private fun bibleReferenceTargetWindowChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    target: Boolean,
) {
    // A false target sends a null window id, which clears the target instead of pointing it at
    // another window.
    onEvent(
        WorkspaceUiEvent.BibleReferenceTargetWindowChanged(
            windowId = window.id.takeIf { target },
        ),
    )
}

private fun controlPanelPlacementChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    placement: ControlPanelPlacement,
) {
    // Only controlPanel.placement changes, through nested copies. All other workspace and profile
    // fields come from the profilePrefs passed in.
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(
                workspace =
                    profilePrefs.workspace.copy(
                        controlPanel =
                            profilePrefs.workspace.controlPanel.copy(placement = placement),
                    ),
            ),
        ),
    )
}

private fun controlPanelAutoHideChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    autoHide: Boolean,
) {
    // Only controlPanel.autoHide changes, and the rest is copied from the profilePrefs passed in.
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(
                workspace =
                    profilePrefs.workspace.copy(
                        controlPanel =
                            profilePrefs.workspace.controlPanel.copy(autoHide = autoHide),
                    ),
            ),
        ),
    )
}
