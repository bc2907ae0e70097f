package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

private fun isFavoriteBalloonRequest(
    favoriteDictionaryTopics: State<FavoriteItemsState<String>>,
    balloonRequest: DictionaryArticleBalloonRequest
): Boolean {
    // Favorite status is keyed by both module abbreviation and topic, so the same topic in another
    // module is checked separately.
    return readFavoriteDictionaryTopics(favoriteDictionaryTopics).isFavorite(
        balloonRequest.moduleAbbreviation,
        balloonRequest.topic
    )
}

private fun forwardOverlay(pushOverlay: (WorkspaceOverlay) -> Unit, overlay: WorkspaceOverlay) {
    pushOverlay(overlay)
}

private fun launchBalloonRequestIfTopic(
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
    balloonRequest: DictionaryArticleBalloonRequest
) {
    // A blank topic, including one of only spaces, returns before any coroutine is launched, so no
    // article load starts.
    if (balloonRequest.topic.isBlank()) {
        return
    }
    // The load runs in the given scope, so this function returns before the article has loaded.
    scope.launch {
        loadDictionaryBalloonArticle(
            dependencies = dependencies,
            request = balloonRequest
        )
    }
}

private fun setStudyContentScalePreview(state: MutableState<Int?>, percentage: Int?) {
    writeStudyContentScalePreview(state, percentage)
}

private fun commitStudyContentScale(
    onEvent: (WorkspaceUiEvent) -> Unit,
    percentage: Int
) {
    // Only the commit sends an event; the preview setter writes local state only.
    onEvent(WorkspaceUiEvent.WorkspaceStudyContentScaleCommitted(percentage))
}

private fun showStrongNumberUsage(
    pushOverlay: (WorkspaceOverlay) -> Unit,
    topic: String
) {
    pushOverlay(WorkspaceOverlay.StrongNumberUsage(topic))
}

// Back and forward buttons open the navigation history popup; the favorite button opens favorite dictionary topics.
private fun handleNavigationButtonClick(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    navigationHistoryClearItemText: String,
    navigationHistoryLastStrongUsageItemText: String,
    navigationHistoryLastCrossReferencesItemText: String,
    buttonId: String
) {
    // Any other button id falls through without sending an event or pushing an overlay.
    when (buttonId) {
        "navigate_back",
        "navigate_forward" -> {
            // Focus is sent before the history request, so this window is focused first; the
            // favorite branch keeps the same order.
            onEvent(WorkspaceUiEvent.WindowFocus(window.id))
            onEvent(
                WorkspaceUiEvent.OpenNavigationHistory(
                    window.id,
                    navigationHistoryClearItemText,
                    "",
                    navigationHistoryLastStrongUsageItemText,
                    navigationHistoryLastCrossReferencesItemText,
                    buttonId
                )
            )
        }
        "favorite" -> {
            onEvent(WorkspaceUiEvent.WindowFocus(window.id))
            pushOverlay(WorkspaceOverlay.FavoriteItems(FavoriteKind.DICTIONARY_TOPICS))
        }
    }
}

private fun recordControlButtonBounds(
    window: WorkspaceWindow,
    controlButtonBoundsByWindowId: MutableState<Map<String, Map<String, Rect>>>,
    buttonId: String,
    bounds: Rect
) {
    // Reads the whole map, updates the entry for this window and button, and writes the new map
    // back as one value.
    writeControlButtonBounds(
        controlButtonBoundsByWindowId,
        readControlButtonBounds(controlButtonBoundsByWindowId).updateButtonBounds(
            window.id,
            buttonId,
            bounds
        )
    )
}

private fun onNavigationHistoryItemSelected(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    index: Int
) {
    onEvent(
        WorkspaceUiEvent.NavigationHistoryPopupItemSelected(
            window.id,
            index
        )
    )
}

@Composable
private fun WorkspaceNavigationHistoryPopup(
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow
) {
    // Remembered per onEvent, so the menu gets the same dismiss lambda across recompositions.
    val onDismissRequest = remember(onEvent) {
        { onEvent(WorkspaceUiEvent.CloseNavigationHistory) }
    }
    // Also keyed on window, so the click handler is rebuilt when the window changes and sends the
    // current window id.
    val onItemClick = remember(onEvent, window) {
        { index: Int -> onNavigationHistoryItemSelected(onEvent, window, index) }
    }
    WorkspaceNavigationHistoryMenu(
        items = navigationHistoryPopupItems,
        highlightIndex = navigationHistoryPopupHighlightIndex,
        onDismissRequest = onDismissRequest,
        onItemClick = onItemClick
    )
}

// Offset of the top-left corner of the bounds, rounded to whole pixels.
private fun Rect.toOffset(density: Density): IntOffset = IntOffset(
    x = left.roundToInt(),
    y = top.roundToInt()
)
