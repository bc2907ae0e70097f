/*
 * Supports the Bible balloon overlay by positioning a frame, tracking where its host sits and
 * keeping the balloon registered in a shared layer. Several MutableState holders link the pieces:
 * onHostLaidOut writes the host's size and its origin within the BalloonLayer, and BalloonFrame
 * passes the same size holders on to the graphics-layer step and to BalloonFrameContent. A layer
 * entry stays registered only while its disposable effect is active. balloonUpdateScope hands its
 * whole argument set to Balloon unchanged.
 */
package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.overlay.BalloonContentReadiness
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController

// The balloon frame: fills the frame area, applies a graphics layer whose block is rebuilt only
// when the placed sizes, button presence or content readiness change, and lays out the content.
@Composable
private fun BalloonFrame(
    editingLayout: Boolean,
    placedBodySizePx: IntSize,
    hasButtons: Boolean,
    placedButtonsSizePx: IntSize,
    contentReadiness: BalloonContentReadiness,
    bodySizePxDelegate: MutableState<IntSize>,
    buttonsSizePxDelegate: MutableState<IntSize>,
    hostFillLayout: Boolean,
    verticalMarginPx: Int,
    hostFillButtonsHeightPx: Int,
    edgeToEdgeBottomSystemInsetPx: Int,
    frameViewportHeightPx: Int,
    placement: BalloonPlacement,
    density: Density,
    bodySizeModifier: Modifier,
    drawState: BalloonDrawState,
    onBoundsInParentChanged: (LayoutCoordinates) -> Unit,
    hostShift: IntOffset,
    scrollController: BibleScrollController?,
    anchorGeometry: BibleRemarkAnchorGeometry?,
    pointerTipInsetPx: Float,
    placementMode: BalloonPlacementMode,
    buttons: @Composable (() -> Unit)?,
    buttonsWidthPx: Int,
    hostSpaceOverlay: @Composable () -> Unit,
    frameSpaceOverlay: @Composable (Modifier) -> Unit,
    frameViewportWidthPx: Int,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    editingPlacement: BalloonPlacement,
    cornerRadius: Dp,
    contentPadding: Dp,
    movableContent: @Composable () -> Unit,
    movableButtons: @Composable () -> Unit,
    hostSizePxDelegate: MutableState<IntSize>,
    movableHostSpaceOverlay: @Composable () -> Unit,
    movableFrameSpaceOverlay: @Composable (Modifier) -> Unit,
    frameModifier: Modifier,
) {
    // Remembering the lambda keeps the same instance across recompositions, so graphicsLayer gets
    // a new block only when one of these five keys changes. The two size delegates are handed over
    // as state holders and are not keys.
    val layerBlock = remember<GraphicsLayerScope.() -> Unit>(
        editingLayout,
        placedBodySizePx,
        hasButtons,
        placedButtonsSizePx,
        contentReadiness,
    ) {
        {
            // Runs inside the layer block, so it is evaluated when the layer is updated rather
            // than during composition.
            applyFrameGraphicsLayer(
                editingLayout,
                placedBodySizePx,
                hasButtons,
                placedButtonsSizePx,
                contentReadiness,
                bodySizePxDelegate,
                buttonsSizePxDelegate,
            )
        }
    }
    // The graphics layer comes after fillMaxSize, so its block applies to the whole area the frame
    // fills.
    BoxWithConstraints(
        modifier = frameModifier.fillMaxSize().graphicsLayer(layerBlock),
    ) {
        // contentReadiness is used twice: it keys the layer block above and is also passed into
        // the content here.
        BalloonFrameContent(
            hostFillLayout,
            verticalMarginPx,
            hostFillButtonsHeightPx,
            edgeToEdgeBottomSystemInsetPx,
            frameViewportHeightPx,
            placement,
            density,
            bodySizeModifier,
            drawState,
            onBoundsInParentChanged,
            hostShift,
            contentReadiness,
            scrollController,
            anchorGeometry,
            pointerTipInsetPx,
            placementMode,
            buttons,
            buttonsWidthPx,
            hostSpaceOverlay,
            frameSpaceOverlay,
            frameViewportWidthPx,
            viewportWidthPx,
            viewportHeightPx,
            bodySizePxDelegate,
            editingPlacement,
            cornerRadius,
            contentPadding,
            movableContent,
            buttonsSizePxDelegate,
            movableButtons,
            hostSizePxDelegate,
            movableHostSpaceOverlay,
            movableFrameSpaceOverlay,
        )
    }
}

/**
 * Layout callback for the host. It stores the latest coordinates and writes the derived values
 * into states that other code reads.
 */
private fun onHostLaidOut(
    hostCoordinatesHolder: BalloonHostCoordinates,
    balloonLayer: BalloonLayer?,
    hostOriginInLayerDelegate: MutableState<Offset?>,
    hostSizePxDelegate: MutableState<IntSize>,
    laidOut: LayoutCoordinates,
) {
    // Keeps the live LayoutCoordinates so later code can query the host's position without waiting
    // for another layout pass.
    hostCoordinatesHolder.coordinates = laidOut

    // The host's top-left in the balloon layer's coordinate space; null without a layer.
    hostOriginInLayerDelegate.value = balloonLayer?.originOf(laidOut)

    // Size is in pixels. Assigning an equal IntSize leaves the state value equal, so size readers
    // see a change only when the host is actually resized.
    hostSizePxDelegate.value = laidOut.size
}

/**
 * Pins a frame to a pixel rectangle. It is offset to the rectangle's top-left corner and forced to
 * exactly its width and height, converted to dp.
 */
@Composable
private fun viewportFrame(
    viewport: IntRect,
    density: Density,
    frame: @Composable (Modifier) -> Unit,
) {
    // The lambda form of offset is read at placement time. Its receiver is the Density, which is
    // passed on below.
    val offsetModifier = Modifier.offset {
        // For example, a viewport of IntRect(10, 40, 310, 540) gives an offset of (10, 40). At
        // density 2, its 300x500 px size becomes 150x250 dp.
        viewportOffset(viewport, this)
    }.requiredSize(
        with(density) { viewport.width.toDp() },
        with(density) { viewport.height.toDp() },
    )
    // requiredSize above fixes the size even when the parent's constraints are smaller or larger.
    // The frame is then drawn from the top-start corner with an empty modifier.
    Box(offsetModifier, Alignment.TopStart) {
        frame(Modifier)
    }
}

/**
 * Viewport left and top are already in pixels, so they become the offset directly with no unit
 * conversion.
 */
private fun viewportOffset(viewport: IntRect, density: Density): IntOffset {
    return IntOffset(viewport.left, viewport.top)
}

// Keeps this balloon's entry in the layer while the effect is active.
private fun DisposableEffectScope.registerLayerEntry(
    balloonLayer: BalloonLayer,
    layerEntry: BalloonLayer.Entry,
): DisposableEffectResult {
    // Adds the entry to the layer as soon as the effect starts.
    balloonLayer.add(layerEntry)
    // When the effect leaves composition, or its keys change, the same entry is removed. This way
    // the layer never keeps an entry whose balloon is gone.
    return onDispose {
        balloonLayer.remove(layerEntry)
    }
}

/**
 * Forwards every argument by name to Balloon without changing it. The anchor positions stay
 * lambdas, so this function never evaluates them.
 */
@Composable
private fun balloonUpdateScope(
    anchorCenterXViewport: () -> Float,
    anchorLineTopViewportY: () -> Float,
    anchorLineHeightPx: () -> Float,
    anchorTipYViewport: () -> Float,
    anchorGeometry: BibleRemarkAnchorGeometry?,
    scrollController: BibleScrollController?,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    maxContentWidthPx: Int,
    maxContentHeightPx: Int,
    placementMode: BalloonPlacementMode,
    editingLatchedPlaceAbove: Boolean?,
    edgeToEdgeHost: Boolean,
    contentPadding: Dp,
    avoidRects: List<IntRect>,
    placeTipOutsideWordBox: Boolean,
    onBoundsInParentChanged: (LayoutCoordinates) -> Unit,
    modifier: Modifier,
    backgroundColor: Color,
    borderColor: Color,
    cornerRadius: Dp,
    elevation: Dp,
    buttons: @Composable (() -> Unit)?,
    hostSpaceOverlay: @Composable () -> Unit,
    frameSpaceOverlay: @Composable (Modifier) -> Unit,
    content: @Composable () -> Unit,
) {
    Balloon(
        anchorCenterXViewport = anchorCenterXViewport,
        anchorLineTopViewportY = anchorLineTopViewportY,
        anchorLineHeightPx = anchorLineHeightPx,
        anchorTipYViewport = anchorTipYViewport,
        anchorGeometry = anchorGeometry,
        scrollController = scrollController,
        viewportWidthPx = viewportWidthPx,
        viewportHeightPx = viewportHeightPx,
        maxContentWidthPx = maxContentWidthPx,
        maxContentHeightPx = maxContentHeightPx,
        placementMode = placementMode,
        editingLatchedPlaceAbove = editingLatchedPlaceAbove,
        edgeToEdgeHost = edgeToEdgeHost,
        contentPadding = contentPadding,
        avoidRects = avoidRects,
        placeTipOutsideWordBox = placeTipOutsideWordBox,
        onBoundsInParentChanged = onBoundsInParentChanged,
        modifier = modifier,
        backgroundColor = backgroundColor,
        borderColor = borderColor,
        cornerRadius = cornerRadius,
        elevation = elevation,
        buttons = buttons,
        hostSpaceOverlay = hostSpaceOverlay,
        frameSpaceOverlay = frameSpaceOverlay,
        content = content,
    )
}
