/*
 * Places a draggable find-in-book panel over a window, keeps it inside the window, and reports
 * where it was dropped as a relative position. The overlay reads a saved relative position and a
 * change callback from composition locals and turns them into a pixel offset through
 * resolveFindPanelPositionPx. It holds that offset in local state, which follows recomputed
 * positions except during a drag. Drags are clamped by clampFindPanelPosition, and on drag end the
 * offset is turned back into percentages. All helpers measure positions against the same travel
 * range, from 0 to window size minus panel size.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption

/**
 * Draws nothing when open is false. Otherwise it fills the available space, routes back presses to
 * onClose and draws the panel at positionPx, hidden until its real size is known.
 */
@Composable
fun FindInBibleBookPanelOverlay(
    open: Boolean,
    state: FindInBibleBookState,
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeightPx: Int,
    panelHiddenPx: Float,
    controlPanelAutoHide: Boolean,
    modifier: Modifier = Modifier,
    onQueryChanged: (String) -> Unit,
    onOptionToggled: (FindInBibleBookOption) -> Unit,
    onPreviousMatch: () -> Unit,
    onNextMatch: () -> Unit,
    onSearchSubmitted: (String) -> Unit,
    onClose: () -> Unit,
    showMatchOptions: Boolean = true,
    matchCountOverride: Int? = null,
    activeMatchIndexOverride: Int? = null,
    onSearchInModules: (() -> Unit)? = null,
    searchInModulesIcon: ImageVector? = FenvoVanIcons.search,
    searchInModulesContentDescription: String? = null,
) {
    if (!open) return

    OverlayBackHandler(onBack = onClose)
    val savedPosition = LocalFindInBibleBookPanelPosition.current
    val onPositionChanged = LocalFindInBibleBookPanelPositionChange.current
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val windowWidthPx = with(density) { maxWidth.roundToPx() }
        val windowHeightPx = with(density) { maxHeight.roundToPx() }
        val estimatedPanelSize = IntSize(
            width = with(density) { findInBibleBookPanelWidth().roundToPx() },
            height = with(density) { findInBibleBookPanelEstimatedHeight().roundToPx() },
        )
        // Starts from the estimated width and height so that a position can be resolved before the
        // first measurement. onSizeChanged later replaces this with the real size, which re-runs
        // the position resolution.
        var panelSize by remember(open) { mutableStateOf(estimatedPanelSize) }
        var hasMeasuredLayout by remember(open) { mutableStateOf(false) }
        var isPanelVisible by remember(open) { mutableStateOf(false) }
        var requestInitialFocus by remember(open) { mutableStateOf(true) }
        // Recomputed whenever the saved position, the window size, the measured panel size or any
        // control panel setting changes.
        val resolvedPosition = remember(
            savedPosition,
            windowWidthPx,
            windowHeightPx,
            panelSize,
            controlPanelPlacement,
            controlPanelHeightPx,
            panelHiddenPx,
            controlPanelAutoHide,
        ) {
            resolveFindPanelPositionPx(
                savedPosition = savedPosition,
                windowWidthPx = windowWidthPx,
                windowHeightPx = windowHeightPx,
                panelSize = panelSize,
                controlPanelPlacement = controlPanelPlacement,
                controlPanelHeightPx = controlPanelHeightPx,
                panelHiddenPx = panelHiddenPx,
                controlPanelAutoHide = controlPanelAutoHide,
            )
        }
        var positionPx by remember(open) { mutableStateOf(resolvedPosition) }
        var isDragging by remember(open) { mutableStateOf(false) }

        // Takes each newly resolved position, except while a drag is in progress. Without this
        // check, a size change in the middle of a drag would snap the panel away from the pointer.
        LaunchedEffect(resolvedPosition) {
            if (!isDragging) {
                positionPx = resolvedPosition
            }
        }
        // Show the panel only one frame after its real size has been measured.
        LaunchedEffect(open, hasMeasuredLayout) {
            if (open && hasMeasuredLayout) {
                withFrameNanos { }
                isPanelVisible = true
            } else {
                // Closing the panel, or losing the measurement, hides it again so that the next
                // appearance waits for a fresh measurement.
                isPanelVisible = false
            }
        }

        FindInBibleBookPanel(
            state = state,
            modifier = Modifier
                .alpha(if (isPanelVisible) 1f else 0f)
                .offset {
                    if (isPanelVisible) {
                        IntOffset(positionPx.x.roundToInt(), positionPx.y.roundToInt())
                    } else {
                        // Keep the invisible panel off-screen while it is being measured.
                        IntOffset(-panelSize.width, -panelSize.height)
                    }
                }
                .onSizeChanged { size ->
                    if (panelSize != size) {
                        panelSize = size
                    }
                    // Set on every size callback, even when the size is unchanged. A panel whose
                    // real size equals the estimate still becomes visible, because the visibility
                    // effect keys on this flag rather than on panelSize.
                    hasMeasuredLayout = true
                }
                .zIndex(4f),
            onDrag = { dragAmount ->
                isDragging = true
                positionPx = clampFindPanelPosition(
                    position = positionPx + dragAmount,
                    windowWidthPx = windowWidthPx,
                    windowHeightPx = windowHeightPx,
                    panelSize = panelSize,
                )
            },
            onDragEnd = {
                isDragging = false
                if (panelSize.width > 0 && panelSize.height > 0) {
                    onPositionChanged(
                        positionPx.toRelativePosition(
                            windowWidthPx = windowWidthPx,
                            windowHeightPx = windowHeightPx,
                            panelSize = panelSize,
                        )
                    )
                }
            },
            onQueryChanged = onQueryChanged,
            onOptionToggled = onOptionToggled,
            onPreviousMatch = onPreviousMatch,
            onNextMatch = onNextMatch,
            onSearchSubmitted = onSearchSubmitted,
            onClose = onClose,
            requestFocusOnAppear = isPanelVisible && requestInitialFocus,
            showMatchOptions = showMatchOptions,
            matchCountOverride = matchCountOverride,
            activeMatchIndexOverride = activeMatchIndexOverride,
            onSearchInModules = onSearchInModules,
            searchInModulesIcon = searchInModulesIcon ?: FenvoVanIcons.search,
            searchInModulesContentDescription = searchInModulesContentDescription,
        )
        // Once the panel is visible, waits one frame and then clears the flag. This makes
        // requestFocusOnAppear true only for the first visible frames, so later recompositions do
        // not pull focus back into the panel.
        LaunchedEffect(isPanelVisible) {
            if (isPanelVisible && requestInitialFocus) {
                withFrameNanos { }
                requestInitialFocus = false
            }
        }
    }
}

/**
 * Bundles every input into a FindInBibleBookPanelLayoutKey and returns that key's
 * resolvePositionPx result.
 */
fun resolveFindPanelPositionPx(
    savedPosition: FindInBibleBookPanelRelativePosition?,
    windowWidthPx: Int,
    windowHeightPx: Int,
    panelSize: IntSize,
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeightPx: Int,
    panelHiddenPx: Float,
    controlPanelAutoHide: Boolean,
): Offset {
    return FindInBibleBookPanelLayoutKey(
        savedPosition = savedPosition,
        windowWidthPx = windowWidthPx,
        windowHeightPx = windowHeightPx,
        panelSize = panelSize,
        controlPanelPlacement = controlPanelPlacement,
        controlPanelHeightPx = controlPanelHeightPx,
        panelHiddenPx = panelHiddenPx,
        controlPanelAutoHide = controlPanelAutoHide,
    ).resolvePositionPx()
}

/**
 * Centres the panel horizontally and places it against the visible part of the control panel. For
 * example, with a window of 1000x800, a panel of 400x200, a control panel 60 high and 20 hidden:
 * maxX is 600, so x is 300; maxY is 600 and the visible height is 40. The result is y 40 for TOP
 * or y 560 for BOTTOM.
 */
fun defaultFindPanelPositionPx(
    windowWidthPx: Int,
    windowHeightPx: Int,
    panelSize: IntSize,
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeightPx: Int,
    panelHiddenPx: Float,
    controlPanelAutoHide: Boolean,
): Offset {
    val maxX = horizontalTravelPx(windowWidthPx = windowWidthPx, panelWidthPx = panelSize.width)
    val maxY = verticalTravelPx(windowHeightPx = windowHeightPx, panelHeightPx = panelSize.height)
    val controlVisiblePx = controlPanelHeightPx - bibleWindowControlPanelHiddenPx(
        controlPanelAutoHide = controlPanelAutoHide,
        controlPanelHeightPx = controlPanelHeightPx,
        panelHiddenPx = panelHiddenPx,
    ).roundToInt()
    // A hidden amount larger than the control panel height would give a negative visible height.
    // Clamping it to 0 leaves the panel at the window edge instead.
    val controlVisibleSafePx = controlVisiblePx.coerceAtLeast(0)
    val x = maxX / 2f
    // Place the panel next to the visible part of the control panel.
    val y = when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> controlVisibleSafePx.toFloat().coerceIn(0f, maxY)
        ControlPanelPlacement.BOTTOM -> (maxY - controlVisibleSafePx).coerceIn(0f, maxY)
    }
    return Offset(x, y)
}

/**
 * Keeps each axis inside 0..travel. When the panel is larger than the window, the travel is 0, so
 * the position is pinned to 0.
 */
fun clampFindPanelPosition(
    position: Offset,
    windowWidthPx: Int,
    windowHeightPx: Int,
    panelSize: IntSize,
): Offset {
    val maxX = horizontalTravelPx(windowWidthPx = windowWidthPx, panelWidthPx = panelSize.width)
    val maxY = verticalTravelPx(windowHeightPx = windowHeightPx, panelHeightPx = panelSize.height)
    return Offset(
        x = position.x.coerceIn(0f, maxX),
        y = position.y.coerceIn(0f, maxY),
    )
}

/**
 * Converts a pixel offset into percentages of the travel range. For example, x 300 with a travel
 * of 600 gives 50 percent.
 */
private fun Offset.toRelativePosition(
    windowWidthPx: Int,
    windowHeightPx: Int,
    panelSize: IntSize,
): FindInBibleBookPanelRelativePosition {
    // The minimum of 1 pixel avoids dividing by zero when the panel is as wide or as tall as the
    // window. In that case the offset is 0 and the percentage comes out as 0.
    val maxX = horizontalTravelPx(windowWidthPx = windowWidthPx, panelWidthPx = panelSize.width).coerceAtLeast(1f)
    val maxY = verticalTravelPx(windowHeightPx = windowHeightPx, panelHeightPx = panelSize.height).coerceAtLeast(1f)
    return FindInBibleBookPanelRelativePosition.normalized(
        xPercent = x / maxX * 100f,
        yPercent = y / maxY * 100f,
    )
}

/**
 * The free horizontal space, never negative. For example, a 1000 window and a 400 panel give 600,
 * while a 300 window and a 400 panel give 0.
 */
internal fun horizontalTravelPx(windowWidthPx: Int, panelWidthPx: Int): Float =
    (windowWidthPx - panelWidthPx).coerceAtLeast(0).toFloat()

/**
 * The vertical counterpart of horizontalTravelPx, using the same clamp at zero.
 */
internal fun verticalTravelPx(windowHeightPx: Int, panelHeightPx: Int): Float =
    (windowHeightPx - panelHeightPx).coerceAtLeast(0).toFloat()
