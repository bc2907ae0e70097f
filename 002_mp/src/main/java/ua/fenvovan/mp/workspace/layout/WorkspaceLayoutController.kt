/*
 * Keeps the workspace window layout in the store's shared state flow. It reacts to host size and
 * orientation changes, switches between tiled flow arrangement and free placement, and handles
 * window focus, close, maximize, move and resize. In tiled mode, arrangeWindows recomputes bounds
 * through WorkspaceFlowTiling from the current arrangement, the shown windows in list order and
 * the saved per-orientation weights. Free mode edits bounds directly. Changes that can be undone
 * first capture a snapshot of the arrangements, window bounds and saved device layout, and
 * restoreArrangement writes it back. The preview origin, the undo snapshot and the in-progress
 * tiled drag live as fields here rather than in the flow.
 */
package ua.fenvovan.mp.workspace.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.ui.layout.isLandscapeLayout
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceFlowRules
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayout
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayoutMode
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleWindowController
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleWindowMenuController
import ua.fenvovan.mp.workspace.model.WorkspaceFlowTiling
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.isBibleWindowMaximized
import ua.fenvovan.mp.workspace.model.resolvedTileGapPx
import ua.fenvovan.mp.workspace.model.shownWindows
import ua.fenvovan.mp.workspace.model.WorkspaceWindowTiling.adjustTiledResizeBounds
import ua.fenvovan.mp.workspace.model.splitBoundsHorizontallyRight
import ua.fenvovan.mp.workspace.model.splitBoundsVerticallyBelow
import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController
import ua.fenvovan.mp.workspace.windowsync.WorkspaceBiblePositionSyncController

/**
 * Coordinates workspace surface layout, arrangement, and window drag/resize.
 */
internal class WorkspaceLayoutController(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
) {
    /**
     * Reference to the store's flow, taken once at construction; every read and update below goes
     * through this object.
     */
    private val stateFlow: MutableStateFlow<WorkspaceViewModel.WorkspaceUiState> = store.stateFlow

    /**
     * These collaborators are read from the view model on each access rather than cached in
     * fields.
     */
    private val biblePositionSync: WorkspaceBiblePositionSyncController get() = workspace.biblePositionSync

    private val bibleWindowMenu: WorkspaceBibleWindowMenuController get() = workspace.bibleWindowMenu

    private val bibleWindows: WorkspaceBibleWindowController get() = workspace.bibleWindows

    private val startup: WorkspaceStartupController get() = workspace.startup

    /**
     * Set when an arrangement preview starts; updateArrangement compares against it to detect a
     * change back to the arrangement the preview began with.
     */
    private var arrangementPreviewOrigin: ArrangementSnapshot? = null
    /**
     * Held only while the undo notice is offered; updateArrangement and onFreeArrangementChanged
     * clear it first through dismissArrangementUndoNotice.
     */
    private var arrangementBeforeUndoableChange: ArrangementSnapshot? = null
    /**
     * Offset accumulated over successive drag events of one window in tiled mode; cleared on
     * focus, orientation placement and after a swap.
     */
    private var tiledDrag: TiledDrag? = null

    fun onWorkspaceSizeChanged(size: IntSize, tileGapPx: Float) {
        val snapshot = stateFlow.value
        // Returning early when neither size nor gap changed keeps repeated layout passes from
        // re-tiling.
        if (size == snapshot.hostSize && tileGapPx == snapshot.tileGapPx) return
        val wasLandscape = snapshot.landscapeHost
        // The previous orientation is passed in, so the result may depend on it as well as on
        // width and height.
        val isLandscape = isLandscapeLayout(size.width.toFloat(), size.height.toFloat(), wasLandscape)
        stateFlow.update { it.copy(landscapeHost = isLandscape, hostSize = size, tileGapPx = tileGapPx) }
        // An orientation flip reloads saved per-orientation placements; otherwise this only
        // re-tiles, which does nothing in free mode because evenWhenFree stays false.
        if (isLandscape != wasLandscape) {
            applyOrientationPlacement()
        } else {
            arrangeWindows()
        }
    }

    private fun applyOrientationPlacement() {
        // An offset accumulated against the old geometry would point at the wrong swap targets
        // after reordering.
        tiledDrag = null
        val current = stateFlow.value
        // Without a saved device layout there are no placements to apply, so this falls back to
        // plain re-tiling.
        val layout = current.profileSession?.deviceWorkspace?.workspaceLayout ?: run {
            arrangeWindows()
            return
        }
        val isLandscape = current.landscapeHost
        val placementById = layout.windows.associate { it.workspaceWindowId to it.placement(isLandscape) }
        // List order decides tile positions in arrangeWindows. Windows without a placement get a
        // null order, which compareBy sorts before any number; the sort is stable, so ties keep
        // their previous order.
        stateFlow.update { state ->
            state.copy(windows = state.windows.sortedWith(compareBy { placementById[it.id]?.order }))
        }
        // Free mode first tiles every shown window, keeping saved weights, so windows without
        // saved bounds still get a position. Shown windows that have saved bounds for this
        // orientation are then overwritten with them.
        if (stateFlow.value.freeArrangement) {
            arrangeWindows(resetWeights = false, evenWhenFree = true)
            stateFlow.update { state ->
                state.copy(
                    windows = state.windows.map { window ->
                        val sizing = placementById[window.id] ?: return@map window
                        // Hidden windows keep whatever bounds they already had.
                        if (!window.shown) return@map window
                        val bounds = sizing.bounds ?: return@map window
                        window.copy(bounds = WorkspaceWindowBounds.from(bounds))
                    },
                )
            }
        } else {
            arrangeWindows()
        }
    }

    fun onLayoutSelected(mode: WorkspaceLayoutMode) {
        updateArrangement { it.copy(mode = mode) }
    }

    fun onFlowRulesChanged(rules: WorkspaceFlowRules) {
        updateArrangement { it.copy(rules = rules.normalized()) }
    }

    /**
     * A transform that changes nothing returns early. If a preview is running and the new
     * arrangement equals the one the preview started from for the current orientation, the whole
     * snapshot is restored, including bounds, z order and saved layout, so the windows end exactly
     * where they began. Otherwise the arrangement is applied, any maximized window is cleared,
     * every window is re-tiled even in free mode with saved weights kept, and persistence is
     * scheduled.
     */
    private fun updateArrangement(transform: (WorkspaceArrangement) -> WorkspaceArrangement) {
        // Any new arrangement change drops a pending undo.
        dismissArrangementUndoNotice()
        val snapshot = stateFlow.value
        val next = transform(snapshot.arrangement)
        if (next == snapshot.arrangement) return
        val origin = arrangementPreviewOrigin
        if (origin != null && origin.layout.arrangement(snapshot.landscapeHost) == next) {
            restoreArrangement(origin)
            return
        }
        stateFlow.update { it.withArrangement(next).copy(maximizedWindowId = null) }
        arrangeWindows(resetWeights = false, evenWhenFree = true)
        persistence.scheduleWorkspacePersistence()
    }

    fun onFreeArrangementChanged(free: Boolean) {
        dismissArrangementUndoNotice()
        if (free == stateFlow.value.freeArrangement) return
        // Entering free mode leaves bounds untouched, so the tiled positions become the starting
        // free positions.
        if (free) {
            stateFlow.update { it.withFreeArrangement(true) }
        } else {
            // Leaving free mode re-tiles and discards the free positions, so they are captured
            // first and offered for undo.
            val before = captureArrangement()
            stateFlow.update { it.withFreeArrangement(false).copy(maximizedWindowId = null) }
            arrangeWindows()
            offerUndo(before)
        }
        persistence.scheduleWorkspacePersistence()
    }

    fun onShowWindowResizeGripsChanged(show: Boolean) {
        persistence.persistWorkspaceChrome { it.copy(showWindowResizeGrips = show) }
    }

    fun onArrangementPreviewStarted() {
        // Only captures the origin. Finishing the preview just forgets it, and a restore happens
        // only through updateArrangement.
        arrangementPreviewOrigin = captureArrangement()
    }

    fun onArrangementPreviewFinished() {
        arrangementPreviewOrigin = null
    }

    fun onResetArrangement() {
        // A maximized window is restored first. With no shown windows, nothing is re-tiled and no
        // undo is offered.
        onWindowRestore()
        if (stateFlow.value.windows.shownWindows().isEmpty()) return
        val before = captureArrangement()
        // resetWeights makes arrangeWindows ignore the saved layout, so no saved window or line
        // weights are passed to the tiling. evenWhenFree applies the reset in free mode too.
        arrangeWindows(resetWeights = true, evenWhenFree = true)
        persistence.scheduleWorkspacePersistence()
        offerUndo(before)
    }

    fun onUndoArrangementChange() {
        // Without a held snapshot there is nothing to undo, and the notice state is left as is.
        val snapshot = arrangementBeforeUndoableChange ?: return
        dismissArrangementUndoNotice()
        restoreArrangement(snapshot)
    }

    fun dismissArrangementUndoNotice() {
        arrangementBeforeUndoableChange = null
        // Writes only when the notice is actually visible.
        if (stateFlow.value.showArrangementUndoNotice) {
            stateFlow.update { it.copy(showArrangementUndoNotice = false) }
        }
    }

    /**
     * layout packs the four current arrangements (tiled and free, landscape and portrait) into a
     * WorkspaceLayout. workspaceLayout is the saved device layout with per-window placements, null
     * when there is no session.
     */
    private data class ArrangementSnapshot(
        val layout: WorkspaceLayout,
        val windowsById: Map<String, WorkspaceWindow>,
        val maximizedWindowId: String?,
        val workspaceLayout: WorkspaceLayout?,
    )

    private fun offerUndo(before: ArrangementSnapshot) {
        arrangementBeforeUndoableChange = before
        stateFlow.update { it.copy(showArrangementUndoNotice = true) }
    }

    fun onWindowFocus(id: String) {
        tiledDrag = null
        // maxZ is taken before any change; an empty window list gives 0.
        val maxZ = stateFlow.value.windows.maxOfOrNull { it.zIndex } ?: 0f
        val window = stateFlow.value.windows.firstOrNull { it.id == id } ?: return
        // With no profile session this is true, but the update below returns the state unchanged
        // while persistence and the bible notifications still run.
        val activeWindowChanged = stateFlow.value.profileSession?.profile?.workspace?.activeWindowId != id
        if (activeWindowChanged) {
            stateFlow.update { state ->
                val session = state.profileSession ?: return@update state
                state.copy(
                    profileSession = session.copy(
                        profile = session.profile.copy(
                            workspace = session.profile.workspace.copy(activeWindowId = id),
            ),
        ),
            )
            }
            persistence.scheduleWorkspacePersistence()
            bibleWindowMenu.dismissBibleWindowMenusExcept(id)
            bibleWindows.notifyCurrentBibleWindowIfBible(id)
        }
        // A window already at the highest z keeps its value. Otherwise it gets the incremented
        // counter. For example, after arranging z is 1, 2, 3 with nextZIndex 4, and focusing the
        // first window gives it 5.
        if (window.zIndex >= maxZ) {
            return
        }
        store.nextZIndex += 1f
        store.updateWindow(id) { it.copy(zIndex = store.nextZIndex) }
    }

    fun onWindowClose(id: String) {
        // Runs before the shown check, so it also runs for ids that are hidden or unknown.
        biblePositionSync.restoreTemporarySyncBreakIfNeeded(id)
        val previous = stateFlow.value
        // Only a shown window can be closed. Closing hides it through shown = false and keeps its
        // entry in the list.
        val closing = previous.windows.firstOrNull { it.id == id && it.shown } ?: return
        val remainingShown = previous.windows.filter { it.id != id && it.shown }
        val previousActiveId = previous.profileSession?.profile?.workspace?.activeWindowId
        // The previous active window stays active if it is still shown, else the first remaining
        // shown window, else an empty id. Example: with A, B and C shown and B active, closing B
        // makes A active, while closing A keeps B.
        val newActiveId = remainingShown.firstOrNull { it.id == previousActiveId }?.id
            ?: remainingShown.firstOrNull()?.id
            ?: ""

        stateFlow.update { current ->
            val session = current.profileSession?.copy(
                profile = current.profileSession.profile.copy(
                    workspace = current.profileSession.profile.workspace.copy(activeWindowId = newActiveId),
            ),
            ) ?: current.profileSession
            current.copy(
                profileSession = session,
                windows = current.windows.map { w ->
                    if (w.id == closing.id) w.copy(shown = false) else w
                },
                maximizedWindowId = current.maximizedWindowId?.takeIf { it != closing.id },
            )
        }
        // The bible session follows the new active id before re-tiling. The state is written
        // immediately rather than scheduled.
        bibleWindows.restoreBibleSessionFromWorkspace(newActiveId)
        arrangeWindows()
        startup.resolveStartupSplashIfNoBibleWindowShown()
        persistence.persistWorkspaceNow()
    }

    fun onWindowMaximize(id: String) {
        val active = stateFlow.value.windows.firstOrNull { it.id == id && it.shown } ?: return
        // Maximizing the already maximized window toggles it back.
        if (stateFlow.value.maximizedWindowId == active.id) {
            onWindowRestore()
            return
        }
        // Focusing first raises the window and makes it the active one before it is maximized.
        onWindowFocus(active.id)
        stateFlow.update { it.copy(maximizedWindowId = active.id) }
    }

    fun onWindowRestore() {
        if (stateFlow.value.maximizedWindowId == null) return
        stateFlow.update { it.copy(maximizedWindowId = null) }
    }

    internal fun restoreIfNotesWindowMaximized(id: String) {
        // Restores only when this id is maximized and its content is a notes window.
        if (stateFlow.value.maximizedWindowId != id) return
        val isNotesWindow = stateFlow.value.windows.any { it.id == id && it.content is WorkspaceWindowContent.Notes }
        if (!isNotesWindow) return
        onWindowRestore()
    }

    internal fun restoreIfBibleMaximized() {
        if (stateFlow.value.windows.isBibleWindowMaximized(stateFlow.value.maximizedWindowId)) {
            onWindowRestore()
        }
    }

    fun onWindowMoved(id: String, dragAmount: Offset, hostSize: IntSize) {
        // Free mode moves the window itself by the drag. Tiled mode never moves bounds while
        // dragging and only looks for a swap target.
        if (stateFlow.value.freeArrangement) {
            store.updateWindow(id) {
                it.copy(
                    bounds = it.bounds.movedBy(dragAmount = dragAmount, hostSize = hostSize),
                )
            }
            persistence.scheduleWorkspacePersistence()
            return
        }
        // Guards the divisions by host size below; the drag offset is not recorded in that case.
        if (hostSize.width <= 0 || hostSize.height <= 0) return
        // A drag of a different window restarts accumulation from zero.
        val accumulated = (tiledDrag?.takeIf { it.windowId == id }?.offset ?: Offset.Zero) + dragAmount
        tiledDrag = TiledDrag(windowId = id, offset = accumulated)
        val shown = stateFlow.value.windows.shownWindows()
        val dragged = shown.firstOrNull { it.id == id } ?: return
        // Center of the dragged window in host fractions plus the accumulated offset. Example: x
        // 0, width 0.5 and 300 px on a 1000 px host give centerX 0.55.
        val centerX = dragged.bounds.xFraction + dragged.bounds.widthFraction / 2f + accumulated.x / hostSize.width
        val centerY = dragged.bounds.yFraction + dragged.bounds.heightFraction / 2f + accumulated.y / hostSize.height
        // The first other shown window, in list order, whose bounds contain the center (edges
        // included) is the target. The 0.55 example hits a window spanning 0.5 to 1.0.
        val target = shown.firstOrNull { candidate ->
            candidate.id != id &&
                centerX >= candidate.bounds.xFraction && centerX <= candidate.bounds.rightFraction &&
                centerY >= candidate.bounds.yFraction && centerY <= candidate.bounds.bottomFraction
        } ?: return
        tiledDrag = null
        swapWindows(id, target.id)
    }

    /**
     * Swaps list positions, which set tile order, and swaps the two windows' saved weights for the
     * current orientation. Each tile slot therefore keeps its size while the contents trade
     * places. If either id is missing, state is unchanged, but re-tiling and persistence still
     * run.
     */
    internal fun swapWindows(firstId: String, secondId: String) {
        stateFlow.update { snapshot ->
            val firstIndex = snapshot.windows.indexOfFirst { it.id == firstId }
            val secondIndex = snapshot.windows.indexOfFirst { it.id == secondId }
            if (firstIndex < 0 || secondIndex < 0) return@update snapshot
            val swapped = snapshot.windows.toMutableList().apply {
                val first = this[firstIndex]
                this[firstIndex] = this[secondIndex]
                this[secondIndex] = first
            }
            val session = snapshot.profileSession
            val device = session?.deviceWorkspace
            val layout = device?.workspaceLayout
            val isLandscape = snapshot.landscapeHost
            // A window with no saved entry yields a null weight, and that null is what its partner
            // receives.
            val firstWeight = layout?.windows?.firstOrNull { it.workspaceWindowId == firstId }
                ?.placement(isLandscape)?.weight
            val secondWeight = layout?.windows?.firstOrNull { it.workspaceWindowId == secondId }
                ?.placement(isLandscape)?.weight
            val swappedSession = if (session != null && device != null && layout != null) {
                session.copy(
                    deviceWorkspace = device.copy(
                        workspaceLayout = layout.copy(
                            windows = layout.windows.map { entry ->
                            when (entry.workspaceWindowId) {
                                firstId -> entry.withPlacement(
                                    landscape = isLandscape,
                                    placement = entry.placement(isLandscape).copy(weight = secondWeight),
                                )
                                secondId -> entry.withPlacement(
                                    landscape = isLandscape,
                                    placement = entry.placement(isLandscape).copy(weight = firstWeight),
                                )
                                else -> entry
                            }
                            },
                        ),
                    ),
                )
            } else {
                session
            }
            snapshot.copy(windows = swapped, profileSession = swappedSession)
        }
        arrangeWindows()
        persistence.scheduleWorkspacePersistence()
    }

    fun onWindowResized(
        id: String,
        dragAmount: Offset,
        hostSize: IntSize,
        fromLeft: Boolean = false,
        fromTop: Boolean = false,
    ) {
        // Free mode resizes only this window; fromLeft and fromTop pick which edges follow the
        // drag.
        if (stateFlow.value.freeArrangement) {
            store.updateWindow(id) {
                it.copy(
                    bounds = it.bounds.resizedBy(
                        dragAmount = dragAmount,
                        hostSize = hostSize,
                        fromLeft = fromLeft,
                        fromTop = fromTop,
                    ),
                )
            }
        } else {
            // Tiled mode hands every shown window's bounds to adjustTiledResizeBounds. Only ids
            // present in the returned map get new bounds.
            val adjusted = adjustTiledResizeBounds(
                boundsById = stateFlow.value.windows.shownWindows().map { it.id to it.bounds },
                resizedWindowId = id,
                dragAmount = dragAmount,
                hostSize = hostSize,
            )
            stateFlow.update { snapshot ->
                snapshot.copy(
                    windows = snapshot.windows.map { window ->
                        adjusted[window.id]?.let { bounds -> window.copy(bounds = bounds) } ?: window
                    },
                )
            }
        }
        persistence.scheduleWorkspacePersistence()
    }

    /**
     * A no-op in free mode unless evenWhenFree is set. Shown windows get tiled bounds in list
     * order and z-indices 1 to n in that order, hidden windows are untouched, and nextZIndex
     * becomes n + 1. Three shown windows end with z 1, 2 and 3 and nextZIndex 4.
     */
    internal fun arrangeWindows(resetWeights: Boolean = false, evenWhenFree: Boolean = false) {
        val snapshot = stateFlow.value
        if (snapshot.freeArrangement && !evenWhenFree) return
        val windows = snapshot.windows
        val shown = windows.shownWindows()
        val layout = snapshot.profileSession?.deviceWorkspace?.workspaceLayout?.takeIf { !resetWeights }
        val boundsByWindow = flowBounds(snapshot.arrangement, shown, layout, snapshot.landscapeHost)
            .let { boundsList -> shown.mapIndexed { index, window -> window.id to boundsList[index] } }.toMap()
        stateFlow.update { state ->
            state.copy(
                windows = windows.map { window ->
                    val bounds = boundsByWindow[window.id] ?: return@map window
                    window.copy(bounds = bounds, zIndex = (shown.indexOfFirst { it.id == window.id } + 1).toFloat())
                },
            )
        }
        store.nextZIndex = shown.size.toFloat() + 1f
    }

    /**
     * In free mode, splits the bounds of [sourceWindow] for a partner window: to the right when side by side,
     * below when stacked. Returns null otherwise.
     */
    internal fun freeSplitBounds(sourceWindow: WorkspaceWindow?): Pair<WorkspaceWindowBounds, WorkspaceWindowBounds>? {
        val snapshot = stateFlow.value
        if (!snapshot.freeArrangement || sourceWindow == null) return null
        val gapPx = resolvedTileGapPx(snapshot.tileGapPx)
        return when (snapshot.layoutMode) {
            WorkspaceLayoutMode.SIDE_BY_SIDE ->
                splitBoundsHorizontallyRight(sourceWindow.bounds, snapshot.hostSize, gapPx)
            WorkspaceLayoutMode.STACKED ->
                splitBoundsVerticallyBelow(sourceWindow.bounds, snapshot.hostSize, gapPx)
        }
    }

    /** Bounds for a new window of [kind] appended to the tiling flow. */
    internal fun addedWindowBounds(kind: WorkspaceFlowTiling.Kind): WorkspaceWindowBounds {
        // Tiles the shown windows plus the new kind and returns the last entry. No saved window or
        // line weights are passed here, unlike in flowBounds.
        val snapshot = stateFlow.value
        val shown = snapshot.windows.shownWindows()
        val kinds = shown.map { WorkspaceFlowTiling.Kind.of(it.content) } + kind
        return WorkspaceFlowTiling.bounds(
            arrangement = snapshot.arrangement,
            kinds = kinds,
            hostSize = snapshot.hostSize,
            tileGapPx = resolvedTileGapPx(snapshot.tileGapPx),
        ).last()
    }

    private fun flowBounds(
        arrangement: WorkspaceArrangement,
        windows: List<WorkspaceWindow>,
        layout: WorkspaceLayout?,
        isLandscape: Boolean,
    ): List<WorkspaceWindowBounds> {
        val snapshot = stateFlow.value
        // Saved weights are looked up by window id for the given orientation. Windows without an
        // entry pass null, and a null layout passes no weights at all.
        val savedById = layout?.windows.orEmpty().associate { it.workspaceWindowId to it.placement(isLandscape).weight }
        return WorkspaceFlowTiling.bounds(
            arrangement = arrangement,
            kinds = windows.map { WorkspaceFlowTiling.Kind.of(it.content) },
            windowWeights = windows.map { savedById[it.id]?.toFloat() },
            lineWeights = layout?.lineWeights(isLandscape)?.map { it.toFloat() }.orEmpty(),
            hostSize = snapshot.hostSize,
            tileGapPx = resolvedTileGapPx(snapshot.tileGapPx),
        )
    }

    /**
     * Whole windows are kept by id, but restoreArrangement reads back only their bounds and
     * zIndex.
     */
    private fun captureArrangement(): ArrangementSnapshot {
        val snapshot = stateFlow.value
        return ArrangementSnapshot(
            layout = WorkspaceLayout(
                landscape = snapshot.landscapeArrangement,
                portrait = snapshot.portraitArrangement,
                landscapeFree = snapshot.landscapeFreeArrangement,
                portraitFree = snapshot.portraitFreeArrangement,
            ),
            windowsById = snapshot.windows.associateBy { it.id },
            maximizedWindowId = snapshot.maximizedWindowId,
            workspaceLayout = snapshot.profileSession?.deviceWorkspace?.workspaceLayout,
        )
    }

    private fun restoreArrangement(snapshot: ArrangementSnapshot) {
        stateFlow.update { state ->
            val session = state.profileSession
            val savedWorkspaceLayout = snapshot.workspaceLayout
            val layout = snapshot.layout
            state.copy(
                profileSession = if (session != null && savedWorkspaceLayout != null) {
                    session.copy(
                        deviceWorkspace = session.deviceWorkspace.copy(workspaceLayout = savedWorkspaceLayout),
                    )
                } else {
                    session
                },
                landscapeArrangement = layout.landscape,
                portraitArrangement = layout.portrait,
                landscapeFreeArrangement = layout.landscapeFree,
                portraitFreeArrangement = layout.portraitFree,
                maximizedWindowId = snapshot.maximizedWindowId?.takeIf { maximizedId ->
                    state.windows.any { it.id == maximizedId && it.shown }
                },
                windows = state.windows.map { window ->
                    val saved = snapshot.windowsById[window.id] ?: return@map window
                    window.copy(bounds = saved.bounds, zIndex = saved.zIndex)
                },
            )
        }
        // Continues the z counter above the highest restored value, or starts at 1 when there are
        // no windows.
        store.nextZIndex = stateFlow.value.windows.maxOfOrNull { it.zIndex }?.plus(1f) ?: 1f
        val currentIds = stateFlow.value.windows.map { it.id }.toSet()
        // If any window was added or removed since the capture (hidden windows count), re-tiling
        // places the unmatched ones; this returns early in free mode.
        if (snapshot.windowsById.keys != currentIds) {
            arrangeWindows()
        }
        persistence.scheduleWorkspacePersistence()
    }

    /**
     * Window whose drag is being accumulated, and its total offset in pixels.
     */
    private data class TiledDrag(
        val windowId: String,
        val offset: Offset,
    )
}
