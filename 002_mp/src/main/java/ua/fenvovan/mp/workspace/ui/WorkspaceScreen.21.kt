package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

private fun pushWorkspaceOverlay(
    pushOverlay: (WorkspaceOverlay) -> Unit,
    overlay: WorkspaceOverlay,
) {
    pushOverlay(overlay)
}

private fun isDictionaryBalloonTopicFavorite(
    favoriteDictionaryTopics: State<FavoriteItemsState<String>>,
    balloonRequest: DictionaryArticleBalloonRequest,
): Boolean {
    // Reading State.value inside composition makes the caller recompose when the dictionary
    // favorites change.
    return favoriteDictionaryTopics.value.isFavorite(balloonRequest.moduleAbbreviation, balloonRequest.topic)
}

// Blank topics cannot be stored as favorites, so they are ignored.
private fun toggleDictionaryBalloonTopicFavorite(
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
    balloonRequest: DictionaryArticleBalloonRequest,
) {
    if (balloonRequest.topic.isNotBlank()) {
        // The toggle runs asynchronously in scope, so this returns before the favorite changes,
        // and the toggle stops if scope is cancelled first.
        scope.launch {
            dependencies.favoriteDictionaryTopics.toggle(balloonRequest.moduleAbbreviation, balloonRequest.topic)
        }
    }
}

private fun changeControlPanelPlacement(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    placement: ControlPanelPlacement,
) {
    // Each level is copied so that only the placement changes and every other profile setting is
    // kept. The event carries the whole updated ProfilePrefs.
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(
                workspace = profilePrefs.workspace.copy(
                    controlPanel = profilePrefs.workspace.controlPanel.copy(placement = placement),
                ),
            ),
        ),
    )
}

private fun activateFootnoteBibleHyperlink(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: BibleReference,
) {
    onEvent(WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(window.id, reference))
}

private fun openCommentaryArticle(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    moduleAbbreviation: String,
    reference: BibleReference,
) {
    onEvent(WorkspaceUiEvent.CommentaryOpenArticle(moduleAbbreviation, reference, window.id))
}

private fun openCommentaryDictionaryTopic(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    topic: String,
    linkAnchor: ModuleHtmlWordActivation?,
) {
    // A null linkAnchor is passed through unchanged.
    onEvent(
        WorkspaceUiEvent.OpenDictionaryTopic(
            topic,
            windowId = window.id,
            linkAnchor = linkAnchor,
        ),
    )
}

// The window is focused first so that the module change applies to it.
private fun selectCommentaryModule(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    moduleAbbreviation: String,
) {
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    onEvent(WorkspaceUiEvent.CommentaryModuleSelected(window.id, moduleAbbreviation))
}

private fun selectCommentaryShowMode(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
    mode: CommentaryShowMode,
) {
    onEvent(WorkspaceUiEvent.CommentaryShowModeSelected(windowId, mode))
}

private fun changeCommentaryWindowSynchronization(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
    synchronize: Boolean,
) {
    onEvent(WorkspaceUiEvent.CommentaryWindowSynchronizationChanged(windowId, synchronize))
}

private fun closeCommentaryWindow(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
) {
    onEvent(WorkspaceUiEvent.WindowClose(windowId))
}

private fun shareCommentaryText(
    dependencies: WorkspaceScreenDependencies,
    text: String,
    subject: String,
) {
    dependencies.commentaryForVerse.textShare.shareText(text, subject)
}

private fun openCommentarySearch(
    pushOverlay: (WorkspaceOverlay) -> Unit,
    window: WorkspaceWindow,
    query: String,
) {
    // The overlay keeps the window id so the search results belong to this window.
    pushOverlay(WorkspaceOverlay.CommentarySearch(window.id, query))
}

private fun maximizeCommentaryWindow(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
) {
    onEvent(WorkspaceUiEvent.WindowMaximize(windowId))
}

private fun isCommentaryFavorite(
    favoriteCommentaries: State<FavoriteItemsState<FavoriteCommentaryKey>>,
    moduleAbbreviation: String,
    key: FavoriteCommentaryKey,
): Boolean {
    return favoriteCommentaries.value.isFavorite(moduleAbbreviation, key)
}

// Only the "favorite" header button is handled here; other buttons are ignored.
private fun onCommentaryHeaderButtonClicked(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    buttonId: String,
) {
    // The id must match this literal exactly. The window is focused before the favorites overlay
    // opens, matching the order used when selecting a module.
    if (buttonId == "favorite") {
        onEvent(WorkspaceUiEvent.WindowFocus(window.id))
        pushOverlay(WorkspaceOverlay.FavoriteItems(FavoriteKind.COMMENTARIES))
    }
}

private fun previewStudyContentScale(
    studyContentScalePreviewPercentage: MutableState<Int?>,
    percentage: Int?,
) {
    // This only updates local preview state and sends no event. A null value removes the preview,
    // and nothing is stored until commitStudyContentScale.
    studyContentScalePreviewPercentage.value = percentage
}

private fun commitStudyContentScale(
    onEvent: (WorkspaceUiEvent) -> Unit,
    percentage: Int,
) {
    // The preview state is not cleared here. The caller resets it separately.
    onEvent(WorkspaceUiEvent.WorkspaceStudyContentScaleCommitted(percentage))
}

// Clears the pending find query once it has been consumed by the window it was meant for.
private fun consumePendingCommentaryFindQuery(
    window: WorkspaceWindow,
    pendingCommentaryFindQuery: MutableState<Pair<String, String>?>,
) {
    // The pair holds the target window id first. A query meant for another window is kept, and a
    // null value is left unchanged.
    if (pendingCommentaryFindQuery.value?.first == window.id) {
        pendingCommentaryFindQuery.value = null
    }
}

private fun activateCommentaryModuleHtmlWord(
    onEvent: (WorkspaceUiEvent) -> Unit,
    content: WorkspaceWindowContent,
    window: WorkspaceWindow,
    activation: ModuleHtmlWordActivation,
) {
    // Only commentary content is allowed here: any other WorkspaceWindowContent makes the cast
    // throw ClassCastException before an event is sent.
    onEvent(
        WorkspaceUiEvent.ModuleHtmlWordActivated(
            activation.word,
            activation.left,
            activation.top,
            activation.width,
            activation.height,
            (content as WorkspaceWindowContent.Commentary).moduleAbbreviation,
            window.id,
        ),
    )
}
