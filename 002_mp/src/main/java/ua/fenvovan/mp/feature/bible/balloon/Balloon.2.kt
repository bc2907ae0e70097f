package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import ua.fenvovan.mp.common.ui.inset.platformBottomSafeAreaInsetPx
import ua.fenvovan.mp.common.ui.overlay.BalloonContentReadiness
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController

private val BalloonPointerHeight = 0.dp

private val BalloonPointerRootHalfWidth = 0.dp

private val BalloonPointerTipHalfWidth = 0.dp

private val BalloonBorderWidth = 0.dp

private val BalloonContentPadding = UiDimensions.spaceLg

private val BalloonHorizontalMargin = 0.dp

private val BalloonVerticalMargin = 0.dp

private val BalloonPointerVisibilityGap = 0.dp

private val BalloonPointerTipInset = 0.dp

/**
 * Places a framed body, with optional buttons, beside an anchor line. It draws inside the balloon
 * layer when a layer exists and has a non-empty viewport, and draws in place otherwise. The anchor
 * callbacks are read during composition, so a change they report is only picked up on the next
 * recomposition.
 */
@Composable
fun Balloon(
    anchorCenterXViewport: () -> Float,
    anchorLineTopViewportY: () -> Float?,
    anchorLineHeightPx: () -> Int,
    anchorTipYViewport: (() -> Float?)? = null,
    anchorGeometry: BibleRemarkAnchorGeometry?,
    scrollController: BibleScrollController,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    maxContentWidthPx: Int,
    maxContentHeightPx: Int = viewportHeightPx,
    placementMode: BalloonPlacementMode? = BalloonPlacementMode.COMPACT,
    editingLatchedPlaceAbove: Boolean? = null,
    edgeToEdgeHost: Boolean = false,
    contentPadding: Dp = BalloonContentPadding,
    avoidRects: List<Rect> = emptyList(),
    placeTipOutsideWordBox: Boolean = false,
    onBoundsInParentChanged: (Rect) -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = interfaceStyleColors().balloonBackground,
    borderColor: Color = interfaceStyleColors().separator,
    cornerRadius: Dp = UiDimensions.dialogCornerRadius,
    elevation: Dp = panelElevationDp(),
    buttons: (@Composable () -> Unit)? = null,
    hostSpaceOverlay: (@Composable () -> Unit)? = null,
    frameSpaceOverlay: (@Composable BalloonFrameSpace.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val pointerHeightPx = with(density) { BalloonPointerHeight.toPx() }
    val pointerRootHalfWidthPx = with(density) { BalloonPointerRootHalfWidth.toPx() }
    val pointerTipHalfWidthPx = with(density) { BalloonPointerTipHalfWidth.toPx() }
    val pointerVisibilityGapPx = with(density) { BalloonPointerVisibilityGap.toPx() }
    val pointerTipInsetPx = with(density) { BalloonPointerTipInset.toPx() }
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }
    val balloonBorderWidthPx = with(density) { BalloonBorderWidth.toPx() }
    val shadowElevationPx = with(density) { elevation.toPx() }
    val horizontalMarginPx = with(density) { BalloonHorizontalMargin.roundToPx() }
    val verticalMarginPx = with(density) { BalloonVerticalMargin.roundToPx() }
    val hasButtons = buttons != null

    val layer = LocalBalloonLayer.current
    val hostCoordinates = remember { BalloonHostCoordinates() }
    // Host origin inside the balloon layer, updated when the host is positioned.
    val hostOriginInLayer = remember { mutableStateOf<Offset?>(null) }
    val hostSizePx = remember { mutableStateOf(IntSize.Zero) }
    // Until onGloballyPositioned fills the state, the origin is derived from the last recorded
    // host coordinates.
    val hostOrigin = hostOriginInLayer.value
        ?: hostCoordinates.coordinates?.let { layer?.originOf(it) }
    // Layer bounds, trimmed at the top by the safe-drawing inset for edge-to-edge hosts and at the
    // bottom to the keyboard's top edge while the keyboard is shown.
    val layerViewport = layer?.let { host ->
        val layerSizePx = host.sizePx
        val keyboardBottomPx = WindowInsets.ime.getBottom(density)
        val layerTopInRootPx = host.topInRootPx() ?: 0f
        // With the keyboard shown, the bottom edge becomes the keyboard's top in layer space. For
        // example, a root height of 2000, keyboard 800 and layer top 100 give 1100, clamped to
        // 0..layer height. If the root height is unknown, the full layer height is kept.
        val imeHeightInLayerPx = if (keyboardBottomPx > 0) {
            host.rootHeightPx()
                ?.let { (it - keyboardBottomPx - layerTopInRootPx).roundToInt() }
                ?.coerceIn(0, layerSizePx.height)
                ?: layerSizePx.height
        } else {
            layerSizePx.height
        }
        // The result is clamped to 0..bottom so the rect's top never passes its bottom. For
        // example, a top inset of 96 with the layer at 40 gives 56.
        val topPaddingPx = if (edgeToEdgeHost) {
            (WindowInsets.safeDrawing.getTop(density) - layerTopInRootPx).roundToInt()
                .coerceIn(0, imeHeightInLayerPx)
        } else {
            0
        }
        // An empty viewport means the balloon is not drawn in the layer.
        IntRect(0, topPaddingPx, layerSizePx.width, imeHeightInLayerPx)
            .takeIf { it.width > 0 && it.height > 0 }
    }
    // The layer exists but the host has not been positioned yet. In that state nothing is drawn in
    // place, so the frame does not show in the host before moving to the layer.
    val hostCoordinatesPending = layerViewport != null && hostCoordinates.coordinates == null
    // Both values must be non-null. That lets layerViewport and hostOrigin smart-cast below.
    val usingHostModules = layerViewport != null && hostOrigin != null
    // Host content space -> layer viewport space.
    val hostToLayerShift = if (usingHostModules) {
        Offset(hostOrigin.x - layerViewport.left, hostOrigin.y - layerViewport.top)
    } else {
        Offset.Zero
    }
    // All placement below works in one frame: the layer's viewport while in the layer, else the
    // anchor viewport itself.
    val placementViewportWidthPx = if (usingHostModules) layerViewport.width else viewportWidthPx
    val placementViewportHeightPx = if (usingHostModules) layerViewport.height else viewportHeightPx

    val hostMargins = LocalBalloonHostMargins.current
    val compactArea = balloonCompactArea(
        viewportWidthPx = placementViewportWidthPx,
        hostMargins = if (usingHostModules) hostMargins else BalloonHostMargins.NONE,
    )
    val placementMaxContentWidthPx = if (usingHostModules) {
        balloonFrameMaxContentWidthPx(
            hostMaxContentWidthPx = maxContentWidthPx,
            anchorViewportWidthPx = viewportWidthPx,
            compactAreaWidthPx = compactArea.widthPx,
        )
    } else {
        maxContentWidthPx
    }
    // The height cap is scaled by the ratio of the layer viewport to the anchor viewport and never
    // drops below the given cap. For example, 600 * 1200 / 800 = 900. The divisor is forced to at
    // least 1 so a zero viewport height cannot divide by zero.
    val placementMaxContentHeightPx = if (usingHostModules) {
        max(
            maxContentHeightPx,
            maxContentHeightPx * placementViewportHeightPx /
                viewportHeightPx.coerceAtLeast(1),
        )
    } else {
        maxContentHeightPx
    }
    // Avoid rects arrive in host space and are moved into the layer viewport space used for
    // placement.
    val placementAvoidRects = if (hostToLayerShift == Offset.Zero) {
        avoidRects
    } else {
        avoidRects.map { it.translate(hostToLayerShift) }
    }

    // Movable content keeps its state when the frame moves between the host and the balloon layer;
    // the latest-state holders route fresh lambdas into it.
    val latestContent by rememberUpdatedState(content)
    val latestButtons by rememberUpdatedState(buttons)
    val latestHostSpaceOverlay by rememberUpdatedState(hostSpaceOverlay)
    val latestFrameSpaceOverlay by rememberUpdatedState(frameSpaceOverlay)
    // Each movable slot is created once and reads its lambda through the updated-state holders.
    // New content therefore shows without recreating the slot or losing its state.
    val movableContent = remember { movableContentOf { latestContent() } }
    val movableButtons = remember { movableContentOf { latestButtons?.invoke() } }
    val movableHostSpaceOverlay = remember { movableContentOf { latestHostSpaceOverlay?.invoke() } }
    val movableFrameSpaceOverlay = remember {
        movableContentOf { space: BalloonFrameSpace -> latestFrameSpaceOverlay?.invoke(space) }
    }

    var bodySizePx by remember { mutableStateOf(IntSize.Zero) }
    var buttonsSizePx by remember { mutableStateOf(IntSize.Zero) }
    val contentReadiness = remember { BalloonContentReadiness() }
    val hasPendingContent = contentReadiness.hasPendingContent
    // Keyed on the pending flag, so a change cancels the running branch. A timeout started while
    // content was pending is therefore never reported after it settles.
    LaunchedEffect(hasPendingContent) {
        if (hasPendingContent) {
            contentReadiness.onContentPending()
            // Fallback if the pending content never settles.
            delay(1500)
            contentReadiness.onPendingTimeout()
        } else {
            contentReadiness.onNoPendingContent()
            // Wait two frames so the settled content has been laid out.
            withFrameNanos { }
            withFrameNanos { }
            contentReadiness.onLaidOutWithoutPendingContent()
        }
    }
    val placedBodySizePx = bodySizePx
    val placedButtonsSizePx = buttonsSizePx

    // A null line top means no anchor line is known. Line top then falls back to 0 and the compact
    // latch is bypassed.
    val observedAnchorLineTop = anchorLineTopViewportY()?.plus(hostToLayerShift.y)
    val anchoredGeometry = anchorGeometry
    val anchorViewportCenterX = anchorCenterXViewport() + hostToLayerShift.x
    val anchorViewportLineTopY = observedAnchorLineTop ?: 0f
    val observedAnchorLineHeightPx = anchorLineHeightPx()
    // With word geometry, the tip is always recomputed from content space minus the current scroll
    // offset, and anchorTipYViewport is ignored.
    val observedAnchorTipY = if (anchoredGeometry != null) {
        anchoredGeometry.tipInContentSpace.y - scrollController.drawOffsetPx + hostToLayerShift.y
    } else {
        anchorTipYViewport?.invoke()?.plus(hostToLayerShift.y)
    }
    val observedAnchor = BalloonAnchorViewport(
        centerX = anchorViewportCenterX,
        lineTop = anchorViewportLineTopY,
        lineHeightPx = observedAnchorLineHeightPx,
        tipY = observedAnchorTipY,
    )
    // Compact balloons keep their first anchor until the placement frame changes; other modes
    // follow the live anchor.
    val compactAnchorLatch = remember(placementViewportWidthPx, placementViewportHeightPx, hostToLayerShift) {
        BalloonAnchorLatch()
    }
    val anchor = if (placementMode == BalloonPlacementMode.COMPACT && observedAnchorLineTop != null) {
        compactAnchorLatch.anchor ?: observedAnchor.also { compactAnchorLatch.anchor = it }
    } else {
        observedAnchor
    }
    val anchorCenterX = anchor.centerX
    val anchorLineTop = anchor.lineTop
    val anchorLineHeightPx = anchor.lineHeightPx
    val baseAnchorTipYViewport = anchor.tipY
    val isEditingBalloon = placementMode == BalloonPlacementMode.EDITING_HALF_SCREEN ||
        placementMode == BalloonPlacementMode.EDITING_FILL_VIEWPORT
    val isEditingFillViewport = placementMode == BalloonPlacementMode.EDITING_FILL_VIEWPORT
    val isArticleBalloon = placementMode == BalloonPlacementMode.ARTICLE
    val isHostPaddedBalloon = placementMode == BalloonPlacementMode.HOST_FILL
    // An explicit latched side wins. Otherwise the side is recomputed from the current anchor on
    // every recomposition.
    val editingLatchedPlaceAboveValue = editingLatchedPlaceAbove ?: remarkBalloonEditingPlaceAbove(
        anchorLineTop = anchorLineTop,
        anchorLineHeightPx = anchorLineHeightPx,
        viewportHeightPx = placementViewportHeightPx,
    )
    val articlePlaceAbove = if (isArticleBalloon) {
        articleBalloonPlaceAbove(
            anchorLineTop = anchorLineTop,
            anchorLineHeightPx = anchorLineHeightPx,
            viewportHeightPx = placementViewportHeightPx,
            hasWordGeometry = anchoredGeometry != null,
        )
    } else {
        true
    }
    // Both sizes stay zero until the buttons have been measured once.
    val buttonsHeightPx = if (hasButtons) buttonsSizePx.height else 0
    val buttonsWidthPx = if (hasButtons) buttonsSizePx.width else 0
    // Host-fill reserves at least balloonUnderButtonSize for the buttons, even before they are
    // measured.
    val placementButtonsHeightPx = if (isHostPaddedBalloon && hasButtons) {
        max(buttonsHeightPx, with(density) { balloonUnderButtonSize.roundToPx() })
    } else {
        buttonsHeightPx
    }
    // Bottom system inset: the larger of the safe-drawing and navigation-bar insets; edge-to-edge
    // hosts fall back to the platform's safe area when Compose reports none.
    val composeBottomSystemInsetPx = max(
        WindowInsets.safeDrawing.getBottom(density),
        WindowInsets.navigationBars.getBottom(density),
    )
    // Only edge-to-edge hosts reserve a bottom system inset; other hosts use 0.
    val hostBottomSystemInsetPx = if (edgeToEdgeHost) {
        composeBottomSystemInsetPx.takeIf { it > 0 } ?: platformBottomSafeAreaInsetPx()
    } else {
        0
    }
    val hostFillBottomClearancePx =
        balloonHostFillBottomClearancePx(verticalMarginPx, hostBottomSystemInsetPx)
    // Without a tip, the middle of the anchor line is used. For example, top 300 with height 40
    // gives 320.
    val compactAnchorTipY = baseAnchorTipYViewport
        ?: (anchorLineTop + anchorLineHeightPx / 2f)
    val compactPlaceAbove = balloonCompactPlaceAbove(
        anchorTipY = compactAnchorTipY,
        viewportHeightPx = placementViewportHeightPx,
        verticalMarginPx = verticalMarginPx,
        bottomSystemInsetPx = hostFillBottomClearancePx,
    )
    val compactPointerTipViewportY = if (anchoredGeometry != null) {
        remarkBalloonPointerTipY(
            anchorTipY =
            baseAnchorTipYViewport
                ?: (anchoredGeometry.tipInContentSpace.y - scrollController.drawOffsetPx + hostToLayerShift.y),
            placeAbove = compactPlaceAbove,
            wordHeightPx = anchoredGeometry.wordHeightPx,
            tipInset = pointerTipInsetPx,
        )
    } else {
        compactAnchorTipY
    }
    val compactAvailableChromeHeightPx = availableBalloonChromeHeightPx(
        placeAbove = compactPlaceAbove,
        anchorTipViewportY = compactPointerTipViewportY,
        viewportHeightPx = placementViewportHeightPx,
        verticalMarginPx = verticalMarginPx,
        pointerHeightPx = pointerHeightPx,
        pointerVisibilityGapPx = pointerVisibilityGapPx,
        bottomSystemInsetPx = hostFillBottomClearancePx,
    )
    // For example, a cap of 500 with 120 of buttons leaves 380 for the body. The floor of 1 keeps
    // the max height positive.
    val composeContentHeightCeilingPx = (
        placementMaxContentHeightPx - buttonsHeightPx
        ).coerceAtLeast(1)
    // Compact balloons are also limited to the space left on their side of the anchor.
    val clampedToBandMaxContentHeightPx =
        (compactAvailableChromeHeightPx - buttonsHeightPx).coerceAtLeast(1)
    // Only compact placement is also limited by the band left on the chosen side of the anchor.
    val composeBalloonMaxContentHeight = if (
        !isHostPaddedBalloon && !isEditingBalloon && !isArticleBalloon
    ) {
        min(
            composeContentHeightCeilingPx,
            clampedToBandMaxContentHeightPx,
        )
    } else {
        composeContentHeightCeilingPx
    }
    val balloonMaxContentWidth = placementMaxContentWidthPx.coerceAtLeast(1)
    // Host-fill spans the whole placement viewport, so the floating and frame heights are passed
    // as the same value.
    val hostPaddedPlacement = if (isHostPaddedBalloon) {
        calculateBalloonHostFillPlacement(
            viewportWidthPx = placementViewportWidthPx,
            viewportHeightPx = placementViewportHeightPx,
            horizontalMarginPx = verticalMarginPx,
            buttonsHeightPx = placementButtonsHeightPx,
            bottomSystemInsetPx = remainingBalloonBottomSystemInsetPx(
                layerBottomSystemInsetPx = hostBottomSystemInsetPx,
                floatingHeightPx = placementViewportHeightPx,
                frameHeightPx = placementViewportHeightPx,
            ),
        )
    } else {
        null
    }
    val editingPlacement = if (isEditingBalloon) {
        val remarkPointerTipY = if (anchoredGeometry != null) {
            remarkBalloonPointerTipY(
                anchorTipY = anchoredGeometry.tipInContentSpace.y -
                    scrollController.drawOffsetPx + hostToLayerShift.y,
                placeAbove = editingLatchedPlaceAboveValue,
                wordHeightPx = anchoredGeometry.wordHeightPx,
                tipInset = pointerTipInsetPx,
            )
        } else {
            anchorLineTop + anchorLineHeightPx / 2f
        }
        calculateBalloonEditingPlacement(
            anchorCenterX = anchorCenterX,
            viewportWidthPx = placementViewportWidthPx,
            viewportHeightPx = placementViewportHeightPx,
            horizontalMarginPx = horizontalMarginPx,
            verticalMarginPx = verticalMarginPx,
            cornerRadiusPx = cornerRadiusPx,
            pointerRootHalfWidthPx = pointerRootHalfWidthPx,
            pointerHeightPx = pointerHeightPx,
            pointerVisibilityGapPx = pointerVisibilityGapPx,
            anchorLineTop = anchorLineTop,
            anchorLineHeightPx = anchorLineHeightPx,
            placeAbove = editingLatchedPlaceAboveValue,
            pointerTipViewport = Offset(anchorCenterX, remarkPointerTipY),
            fillViewport = isEditingFillViewport,
        )
    } else {
        null
    }
    val placement = if (isArticleBalloon) {
        val articleViewportHeight = placementViewportHeightPx
        // Uses the last measured body height. Before the first measurement this is 1, and
        // placement settles once onSizeChanged reports the real size.
        val articleContentHeight = bodySizePx.height.coerceAtLeast(1)
        val articlePlacement = calculateBalloonArticlePlacement(
            anchorCenterX = anchorCenterX,
            viewportWidthPx = placementViewportWidthPx,
            viewportHeightPx = articleViewportHeight,
            verticalMarginPx = verticalMarginPx,
            cornerRadiusPx = cornerRadiusPx,
            pointerRootHalfWidthPx = pointerRootHalfWidthPx,
            pointerHeightPx = pointerHeightPx,
            pointerVisibilityGapPx = pointerVisibilityGapPx,
            anchorLineTop = anchorLineTop,
            anchorLineHeightPx = anchorLineHeightPx,
            contentHeightPx = articleContentHeight + buttonsHeightPx,
            placeAbove = articlePlaceAbove,
            hasWordGeometry = anchorGeometry != null,
            anchorTipY = baseAnchorTipYViewport,
            wordHeightPx = anchorGeometry?.wordHeightPx,
            pointerTipInsetPx = pointerTipInsetPx,
        )
        // The buttons take their height out of the body area.
        if (buttonsHeightPx > 0) {
            // For example, 500 of placed height with 100 of buttons leaves a 400 body. The floor
            // of 1 keeps the body non-empty.
            articlePlacement.copy(
                contentHeightPx =
                (articlePlacement.contentHeightPx - buttonsHeightPx).coerceAtLeast(1f),
                buttonsHeightPx = buttonsHeightPx,
            )
        } else {
            articlePlacement
        }
    } else {
        // Precedence is host-fill, then editing, then compact. Only one of the first two can be
        // non-null for a given mode.
        hostPaddedPlacement
            ?: editingPlacement
            ?: calculateBalloonPlacement(
                anchorCenterX = anchorCenterX,
                contentWidthPx = bodySizePx.width.coerceAtLeast(1),
                contentHeightPx = bodySizePx.height.coerceAtLeast(1),
                contentLeftPx = compactArea.leftPx,
                viewportWidthPx = compactArea.widthPx,
                viewportHeightPx = placementViewportHeightPx,
                horizontalMarginPx = horizontalMarginPx,
                verticalMarginPx = verticalMarginPx,
                cornerRadiusPx = cornerRadiusPx,
                pointerRootHalfWidthPx = pointerRootHalfWidthPx,
                pointerHeightPx = pointerHeightPx,
                pointerVisibilityGapPx = pointerVisibilityGapPx,
                anchorLineTop = anchorLineTop,
                anchorLineHeightPx = anchorLineHeightPx,
                buttonsHeightPx = buttonsHeightPx,
                anchorTipY = baseAnchorTipYViewport,
                wordHeightPx = anchorGeometry?.wordHeightPx,
                pointerTipInsetPx = pointerTipInsetPx,
                bottomSystemInsetPx = hostFillBottomClearancePx,
                avoidRects = placementAvoidRects,
                placeTipOutsideWordBox = placeTipOutsideWordBox,
            )
    }
    val drawState = BalloonDrawState(
        placement = placement,
        buttonsWidthPx = buttonsWidthPx,
        cornerRadiusPx = cornerRadiusPx,
        pointerRootHalfWidthPx = pointerRootHalfWidthPx,
        pointerTipHalfWidthPx = pointerTipHalfWidthPx,
        balloonBorderWidthPx = balloonBorderWidthPx,
        shadowElevationPx = shadowElevationPx,
        backgroundColor = backgroundColor,
        borderColor = borderColor,
    )

    // Fixed-size body for host-fill and editing placements; otherwise the body is capped.
    val bodySizeModifier = if (hostPaddedPlacement != null) {
        Modifier.requiredSize(
            with(density) { hostPaddedPlacement.contentWidthPx.toDp() },
            with(density) { hostPaddedPlacement.contentHeightPx.toDp() },
        )
    } else if (editingPlacement != null) {
        Modifier.requiredSize(
            with(density) { editingPlacement.contentWidthPx.toDp() },
            with(density) { editingPlacement.contentHeightPx.toDp() },
        )
    } else if (isArticleBalloon) {
        Modifier
            .width(with(density) { placementViewportWidthPx.toDp() })
            .heightIn(max = with(density) { composeBalloonMaxContentHeight.toDp() })
    } else {
        Modifier
            .widthIn(max = with(density) { balloonMaxContentWidth.toDp() })
            .heightIn(max = with(density) { composeBalloonMaxContentHeight.toDp() })
    }

    val frame: @Composable (Modifier) -> Unit = { frameModifier ->
        Box(
            modifier = frameModifier
                .fillMaxSize()
                .onSizeChanged { hostSizePx.value = it },
        ) {
            movableHostSpaceOverlay()
            Column(
                modifier = Modifier.onGloballyPositioned { coordinates ->
                    onBoundsInParentChanged(coordinates.boundsInParent().translate(-hostToLayerShift))
                },
            ) {
                // requiredSize sits outside the padding, so fixed sizes include the padding.
                // Because onSizeChanged comes after padding, bodySizePx reports the size inside
                // it.
                Box(
                    modifier = bodySizeModifier
                        .padding(contentPadding)
                        .onSizeChanged { bodySizePx = it },
                ) {
                    movableContent()
                }
                if (hasButtons) {
                    Box(modifier = Modifier.onSizeChanged { buttonsSizePx = it }) {
                        movableButtons()
                    }
                }
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                hostCoordinates.coordinates = coordinates
                hostOriginInLayer.value = layer?.originOf(coordinates)
                hostSizePx.value = coordinates.size
            },
    ) {
        // Drawn in place only when there is no balloon layer to draw it in.
        if (!usingHostModules && !hostCoordinatesPending) {
            frame(Modifier)
        }
    }

    val layerEntry = remember { BalloonLayer.Entry() }
    // The caller's composition locals, such as density and theme, are captured so the layer
    // renders the frame with them.
    val locals = currentCompositionLocalContext
    if (usingHostModules && layer != null) {
        val viewport = layerViewport
        layerEntry.locals = locals
        // Reassigned on every recomposition so the layer always draws with the current viewport.
        layerEntry.content = {
            frame(
                Modifier
                    .offset { IntOffset(viewport.left, viewport.top) }
                    .requiredSize(
                        with(density) { viewport.width.toDp() },
                        with(density) { viewport.height.toDp() },
                    ),
            )
        }
        // The entry is added once per layer. It is removed when the layer changes or when this
        // branch leaves composition, for example when usingHostModules turns false.
        DisposableEffect(layer, layerEntry) {
            layer.add(layerEntry)
            onDispose { layer.remove(layerEntry) }
        }
    }
}
