package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.overlay.BalloonContentReadiness
import ua.fenvovan.mp.common.ui.overlay.LocalBalloonContentReadiness
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController

// Lays out the balloon body, its buttons and the host / frame space overlays inside the
// balloon's BoxWithConstraints.
@Composable
private fun BoxWithConstraintsScope.BalloonBoxContent(
    hostFillLayout: Boolean,
    verticalMarginPx: Int,
    hostFillButtonsHeightPx: Int,
    edgeToEdgeBottomSystemInsetPx: Int,
    frameViewportHeightPx: Int,
    placement: BalloonPlacement,
    density: Density,
    bodySizeModifier: Modifier,
    drawState: BalloonDrawState,
    onBoundsInParentChanged: (Rect) -> Unit,
    hostShift: Offset,
    contentReadiness: BalloonContentReadiness,
    scrollController: BibleScrollController,
    anchorGeometry: BibleRemarkAnchorGeometry,
    pointerTipInsetPx: Float,
    placementMode: BalloonPlacementMode,
    buttons: (@Composable () -> Unit)?,
    buttonsWidthPx: Int,
    hostSpaceOverlay: (@Composable () -> Unit)?,
    frameSpaceOverlay: (@Composable (BalloonFrameSpace) -> Unit)?,
    frameViewportWidthPx: Int,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    bodySizePx: MutableState<IntSize>,
    editingPlacement: BalloonPlacement?,
    cornerRadius: Dp,
    contentPadding: Dp,
    movableContent: @Composable () -> Unit,
    buttonsSizePx: MutableState<IntSize>,
    movableButtons: @Composable () -> Unit,
    hostSizePx: MutableState<IntSize>,
    movableHostSpaceOverlay: @Composable () -> Unit,
    movableFrameSpaceOverlay: @Composable (BalloonFrameSpace) -> Unit,
) {
    // in host-fill mode the placement follows the actual layout constraints
    val hostFillLaidOut =
        if (hostFillLayout) {
            // Both axes are clamped to at least 1 px so the host-fill placement never gets zero
            // layout constraints. The same clamped height feeds the remaining-inset calculation
            // below.
            val layoutHeightPx = constraints.maxHeight.coerceAtLeast(1)
            calculateBalloonHostFillPlacement(
                constraints.maxWidth.coerceAtLeast(1),
                layoutHeightPx,
                verticalMarginPx,
                hostFillButtonsHeightPx,
                remainingBalloonBottomSystemInsetPx(
                    edgeToEdgeBottomSystemInsetPx,
                    frameViewportHeightPx,
                    layoutHeightPx,
                ),
            )
        } else {
            null
        }
    // Once host fill produces a placement, it replaces the given one everywhere below: bounds,
    // body offset, buttons offset and drawing.
    val laidOutPlacement = hostFillLaidOut ?: placement
    val laidOutBodySizeModifier =
        if (hostFillLaidOut != null) {
            Modifier.requiredSize(
                with(density) { hostFillLaidOut.contentWidthPx.toDp() },
                with(density) { hostFillLaidOut.contentHeightPx.toDp() },
            )
        } else {
            bodySizeModifier
        }
    // The draw state must carry the placement actually laid out, or the background would be drawn
    // for a different placement than the body.
    val laidOutDrawState =
        if (hostFillLaidOut != null) drawState.copy(placement = hostFillLaidOut) else drawState

    // report the balloon bounds relative to the host
    SideEffect {
        // Bounds span totalHeightPx rather than the body height and are shifted by -hostShift into
        // host coordinates. For example, contentLeftPx 40 with hostShift (10, -200) reports left
        // 30, and the top moves down by 200.
        onBoundsInParentChanged(
            Rect(
                Offset(laidOutPlacement.contentLeftPx, laidOutPlacement.contentTopPx),
                Size(laidOutPlacement.contentWidthPx, laidOutPlacement.totalHeightPx),
            ).translate(-hostShift),
        )
    }

    Box(
        modifier =
            Modifier
                .offset { contentOffset(laidOutPlacement, this) }
                .then(laidOutBodySizeModifier)
                .onSizeChanged { onBodySizeChanged(contentReadiness, bodySizePx, it) }
                .drawBehind {
                    drawBalloonBehind(
                        scrollController,
                        anchorGeometry,
                        laidOutDrawState,
                        pointerTipInsetPx,
                        hostShift,
                        hostFillLayout,
                        placementMode,
                    )
                },
    ) {
        // The inner box fills the body only when its size is forced (host fill or editing).
        // Otherwise it wraps its content.
        val contentBoxModifier =
            if (hostFillLaidOut == null && editingPlacement == null) Modifier else Modifier.fillMaxSize()
        Box(modifier = contentBoxModifier.clip(RoundedCornerShape(cornerRadius)).padding(contentPadding)) {
            // Content sees the same readiness object that receives the body size changes.
            CompositionLocalProvider(LocalBalloonContentReadiness provides contentReadiness) {
                movableContent()
            }
        }
    }

    // Without buttons, nothing is measured and buttonsSizePx keeps its last value.
    if (buttons != null) {
        Box(
            modifier =
                Modifier
                    .offset { buttonsOffset(laidOutPlacement, buttonsWidthPx, this) }
                    .onSizeChanged { onButtonsSizeChanged(buttonsSizePx, it) },
        ) {
            movableButtons()
        }
    }

    if (hostSpaceOverlay != null) {
        // The overlay is never smaller than the viewport, even when the measured host size is
        // smaller or still zero.
        Box(
            modifier =
                Modifier
                    .offset { hostShiftOffset(hostShift, this) }
                    .requiredSize(
                        with(density) { hostSizePx.value.width.coerceAtLeast(viewportWidthPx).toDp() },
                        with(density) { hostSizePx.value.height.coerceAtLeast(viewportHeightPx).toDp() },
                    ),
        ) {
            movableHostSpaceOverlay()
        }
    }

    if (frameSpaceOverlay != null) {
        // The host rect uses the same offset and clamped size as the host-space overlay box, so
        // both describe one area.
        val frameSpace =
            BalloonFrameSpace(
                IntSize(frameViewportWidthPx, frameViewportHeightPx),
                Rect(
                    hostShift,
                    Size(
                        hostSizePx.value.width.coerceAtLeast(viewportWidthPx).toFloat(),
                        hostSizePx.value.height.coerceAtLeast(viewportHeightPx).toFloat(),
                    ),
                ),
            )
        // Unbounded wrapping lets the overlay take the full frame viewport size from the top-start
        // corner, even beyond the incoming constraints.
        Box(
            modifier =
                Modifier
                    .wrapContentSize(Alignment.TopStart, unbounded = true)
                    .requiredSize(
                        with(density) { frameViewportWidthPx.toDp() },
                        with(density) { frameViewportHeightPx.toDp() },
                    ),
        ) {
            movableFrameSpaceOverlay(frameSpace)
        }
    }
}
