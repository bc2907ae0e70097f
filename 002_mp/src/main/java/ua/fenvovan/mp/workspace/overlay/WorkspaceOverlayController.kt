/*
 * Maintains the workspace's stack of overlays by rewriting the overlays list inside the UI state
 * flow shared with the store. Pushing first notifies the Bible navigation history, then tags the
 * overlay with an id from a per-instance counter. Dismissals hand the list to
 * WorkspaceOverlayStack helpers or filter it by singleton type. Every change goes through
 * MutableStateFlow.update, so concurrent changes retry against the latest state instead of
 * overwriting each other.
 */
package ua.fenvovan.mp.workspace.overlay

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleNavigationHistoryController

class WorkspaceOverlayController internal constructor(
    private val store: WorkspaceStateStore,
    private val workspace: WorkspaceViewModel,
) {
    private val stateFlow: MutableStateFlow<WorkspaceViewModel.WorkspaceUiState> = store.stateFlow
    /**
     * Incremented before use, so the first id is "overlay-1"; ids are unique only within this
     * controller instance.
     */
    private var nextOverlayId = 0L

    /**
     * Read through workspace on each access rather than cached.
     */
    private val bibleNavigationHistory: WorkspaceBibleNavigationHistoryController
        get() = workspace.bibleNavigationHistory

    fun pushOverlay(overlay: WorkspaceOverlay) {
        bibleNavigationHistory.markNavigationHistoryAncillaryAccess(overlay)
        nextOverlayId += 1L
        val entry = WorkspaceOverlayEntry(
            id = "overlay-$nextOverlayId",
            overlay = overlay,
        )
        stateFlow.update { state ->
            state.copy(overlays = WorkspaceOverlayStack.push(state.overlays, entry))
        }
    }

    fun dismissOverlay(id: String) {
        stateFlow.update { state ->
            state.copy(overlays = WorkspaceOverlayStack.dismiss(state.overlays, id))
        }
    }

    fun dismissTopOverlay() {
        stateFlow.update { state ->
            state.copy(overlays = WorkspaceOverlayStack.dismissTop(state.overlays))
        }
    }

    fun dismissOverlayOfType(type: WorkspaceOverlaySingletonType) {
        stateFlow.update { state ->
            state.copy(overlays = WorkspaceOverlayStack.dismissOfType(state.overlays, type))
        }
    }

    /**
     * A null keep clears every overlay; otherwise all entries of the kept type stay, even if there
     * are several.
     */
    internal fun dismissOverlaysExcept(keep: WorkspaceOverlaySingletonType?) {
        stateFlow.update { state ->
            state.copy(
                overlays =
                    if (keep == null) {
                        emptyList()
                    } else {
                        state.overlays.filter { it.overlay.singletonType() == keep }
                    },
            )
        }
    }

    fun onOpenMemorize(openSelectedPreview: Boolean = false) {
        pushOverlay(
            WorkspaceOverlay.Memorize(
                openSelectedPreview = openSelectedPreview,
            ),
        )
    }
}
