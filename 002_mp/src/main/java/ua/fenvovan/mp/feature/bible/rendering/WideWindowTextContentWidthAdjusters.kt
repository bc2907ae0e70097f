/*
 * Overlays a wide window with two draggable boundary grips and two snap buttons that set the
 * maximum width of the text content. The working width is a dp float, previewMaxWidthDp. It is
 * seeded from savedMaxWidthDp through resolvedDragWidthDp and re-synced from it whenever no drag
 * is running, and the policy object turns it into pixel positions for the grips and buttons. A
 * drag streams each new width to onPreviewMaxWidthChanged, then commits the final width through
 * onMaxWidthChanged, clears the preview with null and calls onDismissedAfterDrag. The snap buttons
 * toggle between full width and an inset width and commit at once, while BoundaryGrip only draws
 * lines at a given x.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.background
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import kotlin.math.abs
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_content_width_inset_from_full
import ua.fenvovan.mp.shared.generated.resources.bible_window_content_width_snap_to_full

/**
 * Boundary grips and snap buttons for adjusting the text content width in a wide window.
 */
@Composable
fun WideWindowTextContentWidthAdjusters(
    layout: WideWindowTextContentWidthLayout,
    savedMaxWidthDp: Float?,
    visible: Boolean,
    onPreviewMaxWidthChanged: (Float?) -> Unit,
    onMaxWidthChanged: (Float) -> Unit,
    onDismissedAfterDrag: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning here removes all the remembered state below from composition, so the drag flags
    // and preview width start over when the adjusters are shown again.
    if (!layout.limitEnabled || !visible) return

    val density = LocalDensity.current
    val touchStripWidth = WideWindowTextContentWidthDimensions.boundaryTouchStripWidth
    val availableWidthDp = with(density) { layout.availableWidthPx.toDp() }
    val colors = interfaceStyleColors()
    // isDragging is a key of the re-sync effect, enables the back handler only when false, and
    // thickens both grips while true.
    var isDragging by remember { mutableStateOf(false) }
    var activeBoundary by remember { mutableStateOf<BoundarySide?>(null) }
    // The initial preview is the saved width resolved against the available width, so a null saved
    // value starts at the policy's default.
    var previewMaxWidthDp by remember {
        mutableFloatStateOf(
            resolvedDragWidthDp(
                savedMaxWidthDp = savedMaxWidthDp,
                availableWidthDp = availableWidthDp,
            ),
        )
    }
    // Follow the saved width whenever no drag is in progress.
    LaunchedEffect(savedMaxWidthDp, availableWidthDp, isDragging) {
        // Skipping the re-sync during a drag stops it from overwriting the width the gesture
        // writes. Because isDragging is a key, the effect runs again when the drag ends and resets
        // the preview to whatever savedMaxWidthDp is at that moment.
        if (!isDragging) {
            previewMaxWidthDp =
                resolvedDragWidthDp(savedMaxWidthDp = savedMaxWidthDp, availableWidthDp = availableWidthDp)
        }
    }
    // The gesture block and the click lambda outlive individual recompositions, so they read these
    // State holders at use time rather than captured values that would hold the width and
    // callbacks from when they were created.
    val latestPreviewMaxWidthDp = rememberUpdatedState(previewMaxWidthDp)
    val latestAvailableWidthDp = rememberUpdatedState(availableWidthDp)
    val latestOnPreviewMaxWidthChanged = rememberUpdatedState(onPreviewMaxWidthChanged)
    val latestOnMaxWidthChanged = rememberUpdatedState(onMaxWidthChanged)
    val latestOnDismissedAfterDrag = rememberUpdatedState(onDismissedAfterDrag)

    // Back dismisses the overlay only between drags; during a drag this handler is disabled.
    OverlayBackHandler(enabled = !isDragging, onBack = onDismissedAfterDrag)

    // Grips and buttons are laid out from the preview width, not the saved one, so they follow the
    // finger during a drag.
    val previewLayout = WideWindowTextContentWidthPolicy.layout(
        availableWidthPx = layout.availableWidthPx,
        density = density,
        savedMaxWidthDp = previewMaxWidthDp,
    )
    val leftBoundaryXPx = WideWindowTextContentWidthDimensions.visibleBoundaryXPx(
        boundaryXPx = previewLayout.contentOffsetXPx,
        availableWidthPx = layout.availableWidthPx,
        density = density,
    )
    // The right boundary is the content's left offset plus its width, passed through the same
    // visible-position adjustment as the left one.
    val rightBoundaryXPx = WideWindowTextContentWidthDimensions.visibleBoundaryXPx(
        boundaryXPx = previewLayout.contentOffsetXPx + previewLayout.contentWidthPx,
        availableWidthPx = layout.availableWidthPx,
        density = density,
    )
    val isAtFullWidth = WideWindowTextContentWidthPolicy.isAtFullWidth(
        widthDp = previewMaxWidthDp,
        availableWidthDp = availableWidthDp,
    )
    val snapToFullAccessibilityText = stringResource(Res.string.bible_window_content_width_snap_to_full)
    val insetFromFullAccessibilityText = stringResource(Res.string.bible_window_content_width_inset_from_full)
    val snapToEdgeButtonWidthDp = WideWindowTextContentWidthDimensions.snapToEdgeButtonWidth
    val snapToEdgeButtonHeightDp = WideWindowTextContentWidthDimensions.snapToEdgeButtonHeight
    val snapToEdgeButtonWidthPx = with(density) { snapToEdgeButtonWidthDp.roundToPx() }
    val snapToEdgeButtonGapPx = with(density) {
        WideWindowTextContentWidthDimensions.snapToEdgeButtonGap.roundToPx()
    }
    // At full width the buttons sit inside the boundaries, otherwise in the margin outside them.
    // Example with a grip extent of 12px, a gap of 8px and a 40px button: a left boundary at 200px
    // gives 200 − 12 − 8 − 40 = 140, and a left boundary at 0 at full width gives 0 + 12 + 8 = 20.
    val boundaryGripOuterExtentPx = WideWindowTextContentWidthDimensions.gripOuterExtentPx(density).toInt()
    val snapButtonLeftXPx = if (isAtFullWidth) {
        leftBoundaryXPx + boundaryGripOuterExtentPx + snapToEdgeButtonGapPx
    } else {
        leftBoundaryXPx - boundaryGripOuterExtentPx - snapToEdgeButtonGapPx - snapToEdgeButtonWidthPx
    }.coerceIn(
        0,
        (layout.availableWidthPx - snapToEdgeButtonWidthPx).coerceAtLeast(0),
    )
    val snapButtonRightXPx = if (isAtFullWidth) {
        rightBoundaryXPx - boundaryGripOuterExtentPx - snapToEdgeButtonGapPx - snapToEdgeButtonWidthPx
    } else {
        rightBoundaryXPx + boundaryGripOuterExtentPx + snapToEdgeButtonGapPx
    }.coerceIn(
        0,
        (layout.availableWidthPx - snapToEdgeButtonWidthPx).coerceAtLeast(0),
    )
    // At full width the buttons inset the content from the edges; otherwise they snap it to full width
    // (`Float.MAX_VALUE` is resolved to the available width).
    val handleSnapButtonClick: () -> Unit = remember(
        latestAvailableWidthDp,
        latestPreviewMaxWidthDp,
        density,
        latestOnMaxWidthChanged,
        latestOnPreviewMaxWidthChanged,
    ) {
        {
            // Both buttons share this lambda, so either one performs the same toggle, judged from
            // the latest preview width at click time.
            val target = if (WideWindowTextContentWidthPolicy.isAtFullWidth(
                    widthDp = latestPreviewMaxWidthDp.value,
                    availableWidthDp = latestAvailableWidthDp.value,
                )
            ) {
                WideWindowTextContentWidthPolicy.insetFromFullWidthDp(
                    availableWidthDp = latestAvailableWidthDp.value,
                    sideInsetDp = WideWindowTextContentWidthDimensions.snapButtonSideInsetDp(density).value,
                )
            } else {
                Float.MAX_VALUE
            }
            // The preview is set locally first so the buttons flip immediately. The callback then
            // receives the unresolved target (Float.MAX_VALUE for full width), and the preview is
            // cleared with null.
            previewMaxWidthDp = resolvedDragWidthDp(
                savedMaxWidthDp = target,
                availableWidthDp = latestAvailableWidthDp.value,
            )
            latestOnMaxWidthChanged.value(target)
            latestOnPreviewMaxWidthChanged.value(null)
        }
    }
    // zIndex 5 draws this overlay above lower siblings. The pointerInput block restarts,
    // cancelling any running gesture, when the available width or the strip width changes.
    Box(
        modifier = modifier
            .zIndex(5f)
            .fillMaxSize()
            .pointerInput(layout.availableWidthPx, touchStripWidth) {
                val touchStripWidthPx = touchStripWidth.toPx()
                awaitEachGesture {
                    // The press is accepted even if a child has already consumed it, so deciding
                    // whether a grip was hit rests only on the strip-distance check below.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Boundaries are recomputed from the latest preview width at each press,
                    // because the composed values captured when the block started may be stale.
                    val gestureLayout = WideWindowTextContentWidthPolicy.layout(
                        availableWidthPx = layout.availableWidthPx,
                        density = this,
                        savedMaxWidthDp = latestPreviewMaxWidthDp.value,
                    )
                    val gestureLeftXPx = WideWindowTextContentWidthDimensions.visibleBoundaryXPx(
                        boundaryXPx = gestureLayout.contentOffsetXPx,
                        availableWidthPx = layout.availableWidthPx,
                        density = this,
                    )
                    val gestureRightXPx = WideWindowTextContentWidthDimensions.visibleBoundaryXPx(
                        boundaryXPx = gestureLayout.contentOffsetXPx + gestureLayout.contentWidthPx,
                        availableWidthPx = layout.availableWidthPx,
                        density = this,
                    )
                    val halfStripPx = touchStripWidthPx / 2f
                    // Only a press inside a grip's touch strip starts a drag.
                    val side = when {
                        // The left grip is tested first, so it wins where the two strips overlap.
                        // With a half strip of 24px, boundaries at 100 and 130 and a press at 115,
                        // the left grip is chosen.
                        abs(down.position.x - gestureLeftXPx) <= halfStripPx -> BoundarySide.LEFT
                        abs(down.position.x - gestureRightXPx) <= halfStripPx -> BoundarySide.RIGHT
                        else -> return@awaitEachGesture
                    }
                    // Consuming the down marks the press as handled by this drag; presses outside
                    // both strips return earlier and are left untouched.
                    down.consume()
                    activeBoundary = side
                    isDragging = true
                    // widthDp accumulates across moves, and each step starts from the previous
                    // clamped value. Overshoot past a limit is therefore discarded: dragging 50dp
                    // beyond the maximum and then back 10dp narrows the content at once.
                    var widthDp = latestPreviewMaxWidthDp.value
                    try {
                        while (true) {
                            // The loop ends when an event lacks this pointer or when the pointer
                            // is released.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) {
                                change.consume()
                                break
                            }
                            val deltaPx = change.positionChange().x
                            if (deltaPx != 0f) {
                                // Moving a boundary outwards widens the content.
                                val direction = if (activeBoundary == BoundarySide.RIGHT) 1f else -1f
                                // Pixel deltas become dp before the sign is applied. At density 2,
                                // moving the right grip by +30px adds 15dp, while moving the left
                                // grip by +30px removes 15dp, and the result is clamped again.
                                widthDp = resolvedDragWidthDp(
                                    savedMaxWidthDp = widthDp + direction * deltaPx.toDp().value,
                                    availableWidthDp = latestAvailableWidthDp.value,
                                )
                                previewMaxWidthDp = widthDp
                                latestOnPreviewMaxWidthChanged.value(widthDp)
                                change.consume()
                            }
                        }
                        // Reached only on a normal end of the loop, so even a press without
                        // movement commits the starting width. If the gesture is cancelled,
                        // nothing is committed, but finally still resets the flags.
                        latestOnMaxWidthChanged.value(widthDp)
                        latestOnPreviewMaxWidthChanged.value(null)
                    } finally {
                        activeBoundary = null
                        isDragging = false
                    }
                    // Dismissal follows every completed drag. A cancellation exception leaves the
                    // block before this call.
                    latestOnDismissedAfterDrag.value()
                }
            },
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false,
    ) {
        BoundaryGrip(
            boundaryXPx = leftBoundaryXPx,
            colors = colors,
            isActive = isDragging,
        )
        BoundaryGrip(
            boundaryXPx = rightBoundaryXPx,
            colors = colors,
            isActive = isDragging,
        )
        // One snap button beside each boundary; the chevrons point the way the boundary will move.
        SquareIconButton(
            onClick = handleSnapButtonClick,
            imageVector = if (isAtFullWidth) FenvoVanIcons.chevronRightBold else FenvoVanIcons.chevronLeftBold,
            contentDescription = if (isAtFullWidth) {
                insetFromFullAccessibilityText
            } else {
                snapToFullAccessibilityText
            },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset { IntOffset(snapButtonLeftXPx, 0) }
                .background(colors.separator),
            buttonWidth = snapToEdgeButtonWidthDp,
            buttonSize = snapToEdgeButtonHeightDp,
            iconSize = snapToEdgeButtonWidthDp,
        )
        SquareIconButton(
            onClick = handleSnapButtonClick,
            imageVector = if (isAtFullWidth) FenvoVanIcons.chevronLeftBold else FenvoVanIcons.chevronRightBold,
            contentDescription = if (isAtFullWidth) {
                insetFromFullAccessibilityText
            } else {
                snapToFullAccessibilityText
            },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset { IntOffset(snapButtonRightXPx, 0) }
                .background(colors.separator),
            buttonWidth = snapToEdgeButtonWidthDp,
            buttonSize = snapToEdgeButtonHeightDp,
            iconSize = snapToEdgeButtonWidthDp,
        )
    }
}

/**
 * Resolves a saved or dragged width to the width shown: a full-width preference becomes the
 * available width, other values are clamped between the minimum content width and the
 * available width, and no value falls back to the policy's default.
 */
internal fun resolvedDragWidthDp(
    savedMaxWidthDp: Float?,
    availableWidthDp: Dp,
): Float {
    return when {
        // The full-width preference is tested before the range clamp, so such a value maps to the
        // whole available width instead of being clamped. Otherwise, with a minimum of 400dp and
        // 800dp available, 300 becomes 400 and 900 becomes 800.
        WideWindowTextContentWidthPolicy.isFullWidthPreference(savedMaxWidthDp) -> availableWidthDp.value
        savedMaxWidthDp != null -> savedMaxWidthDp.coerceIn(
            WideWindowTextContentWidthPolicy.minimumContentWidthDp(availableWidthDp).value,
            availableWidthDp.value,
        )
        else -> WideWindowTextContentWidthPolicy.resolvedMaxWidthDp(
            savedMaxWidthDp = null,
            availableWidthDp = availableWidthDp,
        ).value
    }
}

/**
 * Draws one grip as a full-height strip of the touch-strip width, offset by half its width so that
 * its centre lies on boundaryXPx, the same x the press test measures from.
 */
@Composable
private fun BoundaryGrip(
    boundaryXPx: Int,
    colors: InterfaceStyleColors,
    isActive: Boolean,
) {
    val density = LocalDensity.current
    val stripWidth = WideWindowTextContentWidthDimensions.boundaryTouchStripWidth
    val stripWidthPx = with(density) { stripWidth.roundToPx() }
    val lineColor = colors.separator
    // isActive is the shared drag flag, so both grips double their stroke during a drag, not only
    // the one being dragged.
    val lineWidthScale = if (isActive) 2f else 1f
    Box(
        modifier = Modifier
            .offset { IntOffset(boundaryXPx - stripWidthPx / 2, 0) }
            .width(stripWidth)
            .fillMaxHeight(),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false,
    ) {
        // A guide line along the boundary with grip marks on either side of it.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val centerX = size.width / 2f
            drawLine(
                color = lineColor,
                start = Offset(centerX, 0f),
                end = Offset(centerX, size.height),
                strokeWidth = WideWindowTextContentWidthDimensions.boundaryGuideLineWidth.toPx() * lineWidthScale,
                cap = StrokeCap.Butt,
            )
            val markLengthPx = WideWindowTextContentWidthDimensions.boundaryGripMarkLength.toPx()
            // The grip marks are centred vertically, spanning markLengthPx around the middle of
            // the strip.
            val markTopPx = (size.height - markLengthPx) / 2f
            val markBottomPx = markTopPx + markLengthPx
            val offsetPx = WideWindowTextContentWidthDimensions.gripMarkCenterOffsetPx(this)
            val thicknessPx = WideWindowTextContentWidthDimensions.boundaryGripMarkThickness.toPx() * lineWidthScale
            // Index 0 is drawn left of the guide line and every later index to the right, each at
            // the same centre offset.
            for (i in 0 until WideWindowTextContentWidthDimensions.boundaryGripMarkCount) {
                val sign = if (i == 0) -1f else 1f
                val markCenterX = centerX + (sign * offsetPx)
                drawLine(
                    color = lineColor,
                    start = Offset(markCenterX, markTopPx),
                    end = Offset(markCenterX, markBottomPx),
                    strokeWidth = thicknessPx,
                    cap = StrokeCap.Butt,
                )
            }
        }
    }
}
