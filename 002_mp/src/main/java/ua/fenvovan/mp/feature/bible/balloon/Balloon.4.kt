package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.overlay.BalloonContentReadiness
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController

@Composable
private fun RenderButtons(latestButtons: State<(@Composable () -> Unit)?>) {
    // A null lambda renders nothing.
    latestButtonsContent(latestButtons)?.invoke()
}

@Composable
private fun RenderHostSpaceOverlay(latestHostSpaceOverlay: State<(@Composable () -> Unit)?>) {
    latestHostSpaceOverlayContent(latestHostSpaceOverlay)?.invoke()
}

@Composable
private fun RenderFrameSpaceOverlay(
    latestFrameSpaceOverlay: State<(@Composable (BalloonFrameSpace) -> Unit)?>,
    frameSpace: BalloonFrameSpace,
) {
    latestFrameSpaceOverlayContent(latestFrameSpaceOverlay)?.invoke(frameSpace)
}

private fun DrawScope.drawPointerAndBackground(
    scrollController: BibleScrollController,
    anchorGeometry: BibleRemarkAnchorGeometry?,
    laidOutDrawState: BalloonDrawState,
    pointerTipInsetPx: Float,
    hostShift: Offset,
    hostFillLayout: Boolean,
    placementMode: BalloonPlacementMode,
) {
    // Read so the draw is redone on every scroll invalidation tick.
    @Suppress("UNUSED_EXPRESSION")
    scrollController.drawInvalidationTick
    val geometry = anchorGeometry
    val bodyOrigin = Offset(
        laidOutDrawState.placement.contentLeftPx,
        laidOutDrawState.placement.contentTopPx,
    )
    // A null side means neither side fits; the pointer is then not drawn. Without anchor geometry,
    // the side chosen at layout is reused.
    val sideFromBottom = if (geometry != null) {
        balloonPointerSideForTips(
            bodyTopPx = bodyOrigin.y,
            bodyBottomPx = bodyOrigin.y + size.height,
            tipFromBottomY = pointerTipFor(
                geometry, scrollController, pointerTipInsetPx, hostShift, fromBottom = true,
            ).y,
            tipFromTopY = pointerTipFor(
                geometry, scrollController, pointerTipInsetPx, hostShift, fromBottom = false,
            ).y,
        )
    } else {
        laidOutDrawState.placement.pointerFromBottom
    }
    // Recompute the viewport-space pointer tip so the pointer follows its
    // word when the user scrolls.
    val pointerTipViewport = geometry?.let {
        remarkBalloonPointerTipViewport(
            pointerTipInContent = it.tipInContentSpace,
            buffer = scrollController.drawOffsetPx,
            sideFromBottom = sideFromBottom ?: true,
            wordHeightPx = it.wordHeightPx,
            tipInsetPx = pointerTipInsetPx,
        ) + hostShift
    } ?: laidOutDrawState.placement.pointerTipViewport
    // Draw in the body's own coordinates: the body fills the draw area and the
    // pointer tip and root are shifted by the body origin.
    drawBalloonBackground(
        laidOutDrawState.copy(
            placement = laidOutDrawState.placement.copy(
                contentLeftPx = 0f,
                contentTopPx = 0f,
                contentWidthPx = size.width,
                contentHeightPx = size.height,
                pointerTipViewport = pointerTipViewport - bodyOrigin,
                pointerRootXPx = laidOutDrawState.placement.pointerRootXPx - bodyOrigin.x,
                pointerFromBottom = sideFromBottom ?: true,
            ),
        ),
        // No pointer in host-fill layout, when no side fits, or without anchor
        // geometry outside the compact mode.
        drawPointer = !hostFillLayout && sideFromBottom != null &&
            (geometry != null || placementMode == BalloonPlacementMode.COMPACT),
    )
}

@Composable
private fun RenderMovableContent(movableContent: @Composable () -> Unit) {
    movableContent()
}

private fun ApplyPlacementAlpha(
    editingLayout: Boolean,
    placedBodySizePx: IntSize,
    hasButtons: Boolean,
    placedButtonsSizePx: IntSize,
    contentReadiness: BalloonContentReadiness,
    bodySizePx: MutableState<IntSize>,
    buttonsSizePx: MutableState<IntSize>,
    graphicsLayer: GraphicsLayerScope,
) {
    // The balloon stays nearly transparent until its content is shown and the
    // placement matches the measured body and buttons sizes; editing layout
    // always counts as current.
    val placementCurrent = editingLayout || (
        bodySizePxValue(bodySizePx) == placedBodySizePx &&
            (!hasButtons || buttonsSizePxValue(buttonsSizePx) == placedButtonsSizePx)
        )
    // The alpha stays just above zero rather than at zero while content is not shown or the
    // placement is stale.
    graphicsLayer.alpha = if (contentReadiness.isShown && placementCurrent) 1f else 0.004f
}

/**
 * Each coordinate is rounded to the nearest whole pixel.
 */
private fun Density.contentOffset(laidOutPlacement: BalloonPlacement): IntOffset =
    IntOffset(
        x = laidOutPlacement.contentLeftPx.roundToInt(),
        y = laidOutPlacement.contentTopPx.roundToInt(),
    )

private fun Density.buttonsOffset(
    laidOutPlacement: BalloonPlacement,
    buttonsWidthPx: Int,
): IntOffset =
    IntOffset(
        x = (laidOutPlacement.contentLeftPx + laidOutPlacement.contentWidthPx - buttonsWidthPx).roundToInt(),
        y = (laidOutPlacement.contentTopPx + laidOutPlacement.contentHeightPx).roundToInt(),
    )

private fun onBodySizeMeasured(
    contentReadiness: BalloonContentReadiness,
    bodySizePx: MutableState<IntSize>,
    measured: IntSize,
) {
    // Written only on change, so an equal measurement causes no state write.
    if (bodySizePxValue(bodySizePx) != measured) {
        setBodySizePx(bodySizePx, measured)
    }
    // The body counts as measured only with both sides above zero, so a zero-size pass sets
    // readiness back to false.
    contentReadiness.setBodyMeasured(measured.width > 0 && measured.height > 0)
}

private fun onButtonsSizeMeasured(buttonsSizePx: MutableState<IntSize>, measured: IntSize) {
    // Written only on change, so an equal measurement causes no state write.
    if (buttonsSizePxValue(buttonsSizePx) != measured) {
        setButtonsSizePx(buttonsSizePx, measured)
    }
}

private fun Density.hostShiftOffset(hostShift: Offset): IntOffset =
    IntOffset(hostShift.x.roundToInt(), hostShift.y.roundToInt())
