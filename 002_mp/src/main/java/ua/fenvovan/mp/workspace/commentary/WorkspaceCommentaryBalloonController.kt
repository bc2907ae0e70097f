package ua.fenvovan.mp.workspace.commentary

import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.workspace.WorkspaceStateStore

/**
 * Opens, restores and closes the commentary article balloon held in the workspace state, and
 * whether it is drawn over the dictionary article balloon.
 */
class WorkspaceCommentaryBalloonController internal constructor(
    private val store: WorkspaceStateStore,
) {
    private val stateFlow = store.stateFlow

    fun showCommentaryArticleBalloon(request: CommentaryArticleBalloonRequest) {
        stateFlow.update { it.copy(commentaryArticleBalloonRequest = request, commentaryOverDictionaryBalloon = false) }
    }

    /** Opens the commentary balloon on top of the open dictionary article balloon. */
    fun showCommentaryArticleBalloonOverDictionary(request: CommentaryArticleBalloonRequest) {
        stateFlow.update { it.copy(commentaryArticleBalloonRequest = request, commentaryOverDictionaryBalloon = true) }
    }

    fun restoreCommentaryArticleBalloon(request: CommentaryArticleBalloonRequest) {
        stateFlow.update { it.copy(commentaryArticleBalloonRequest = request) }
    }

    fun clearCommentaryArticleBalloon() {
        stateFlow.update { it.copy(commentaryArticleBalloonRequest = null, commentaryOverDictionaryBalloon = false) }
    }

    fun dismissCommentaryArticleBalloon() {
        clearCommentaryArticleBalloon()
    }

    /** Closes the commentary balloon only when it belongs to [windowId]. */
    internal fun dismissCommentaryArticleBalloonHostedIn(windowId: String) {
        if (stateFlow.value.commentaryArticleBalloonRequest?.sourceWindowId == windowId) {
            clearCommentaryArticleBalloon()
        }
    }

    /** The dictionary balloon goes back above the commentary balloon. */
    fun bringDictionaryBalloonToFront() {
        stateFlow.update { it.copy(commentaryOverDictionaryBalloon = false) }
    }
}
