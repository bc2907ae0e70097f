/*
 * Positions and draws an anchored balloon (a rounded body with an optional pointer and a buttons
 * strip) over a scrolling text host. Balloon reads the anchor lambdas and the measured body and
 * buttons sizes, picks a placement for the current mode and hands it to BalloonBoxContent, which
 * lays out the slots and draws the chrome behind the body. When a balloon layer and the host's
 * position in it are known, the frame is drawn in that layer and every coordinate is shifted from
 * host space into the layer's viewport; otherwise it is drawn in place. Measured sizes are written
 * back into state, which triggers another composition with a fresh placement. Until the placed
 * sizes match the measured ones and the content is ready, the frame stays almost transparent. Slot
 * content is wrapped in movable content so it keeps its state when the frame moves between the two
 * hosts.
 */
package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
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
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import ua.fenvovan.mp.common.ui.inset.platformBottomSafeAreaInsetPx
import ua.fenvovan.mp.common.ui.overlay.BalloonContentReadiness
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import ua.fenvovan.mp.common.ui.overlay.LocalBalloonContentReadiness

// Padding, pointer, shadow, border and margin values used when drawing a balloon.
val BalloonContentPadding = UiDimensions.spaceLg

/**
 * Length of the pointer from the body edge to its tip; the placement helpers reserve it as part of
 * the chrome height.
 */
private val BalloonPointerHeight = 10.dp

/**
 * The pointer's base is twice this wide, 20dp, where it meets the body edge.
 */
private val BalloonPointerRootHalfWidth = 10.dp

/**
 * The tip is a flat segment twice this wide, 2dp, not a single point, so the narrow end keeps some
 * visible width.
 */
private val BalloonPointerTipHalfWidth = 1.dp

/**
 * Fill of the shadow copy of the outline, drawn below and shifted down before the body is painted.
 */
private val BalloonShadowColor = Color.Black.copy(alpha = 0.2f)

/**
 * Colour of the ring strokes around the shadow; they overlap, so the alpha adds up near the
 * outline and fades toward the outer edge.
 */
private val BalloonShadowSoftEdgeColor = Color.Black.copy(alpha = 0.06f)

/**
 * Number of soft-edge rings; the drawing loop runs its own 1 until 4 range.
 */
private const val BalloonShadowSoftEdgeLayers = 3

/**
 * Ring n is stroked at elevation × 0.4 × n; with an 8px elevation the three rings are 3.2, 6.4 and
 * 9.6px wide.
 */
private const val BalloonShadowSoftEdgeWidthFactor = 0.4f

/**
 * Stroke width of the outline drawn over the body, buttons area and outward pointer.
 */
val BalloonBorderWidth = 1.dp

/**
 * Side margin, rounded to whole pixels before it reaches the compact and editing placement
 * helpers.
 */
private val BalloonHorizontalMargin = 8.dp

/**
 * Top and bottom margin, rounded to whole pixels; it also feeds the host-fill bottom clearance.
 */
private val BalloonVerticalMargin = 8.dp

/**
 * Passed to every placement helper and to the chrome-height calculation together with the pointer
 * height.
 */
val BalloonPointerVisibilityGap = 8.dp

/**
 * Distance the tip is pulled back from the word edge when the tip position is derived from anchor
 * geometry.
 */
private val BalloonPointerTipInset = 2.dp

/**
 * Alpha used while the balloon is settling; it is small enough to be unseen, while the frame is
 * still laid out, measured and drawn.
 */
private const val BalloonSettlingAlpha = 0.004f

/**
 * Places and draws one balloon. The anchor lambdas are read on every composition, so callers pass
 * live viewport values. The placement depends on sizes that are measured only after a first
 * layout, so the first frames run with zero or stale sizes at the settling alpha. Modes: COMPACT
 * and null use the measured body and a band clamp; EDITING_* and HOST_FILL use fixed body sizes;
 * ARTICLE uses the full frame width. onBoundsInParentChanged receives the body rectangle in host
 * space after each composition.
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
    // Every pixel size is taken from the current density on each composition, so a density change
    // re-derives all the geometry.
    val density = LocalDensity.current
    val pointerHeightPx = with(density) { BalloonPointerHeight.toPx() }
    val pointerRootHalfWidthPx = with(density) { BalloonPointerRootHalfWidth.toPx() }
    val pointerTipHalfWidthPx = with(density) { BalloonPointerTipHalfWidth.toPx() }
    val pointerVisibilityGapPx = with(density) { BalloonPointerVisibilityGap.toPx() }
    val pointerTipInsetPx = with(density) { BalloonPointerTipInset.toPx() }
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }
    val balloonBorderWidthPx = with(density) { BalloonBorderWidth.toPx() }
    val shadowElevationPx = with(density) { elevation.toPx() }
    // Margins are rounded to Int because the placement helpers take them as whole pixels, unlike
    // the pointer and corner sizes.
    val horizontalMarginPx = with(density) { BalloonHorizontalMargin.roundToPx() }
    val verticalMarginPx = with(density) { BalloonVerticalMargin.roundToPx() }
    // Buttons count as present whenever the slot is non-null, even before they have been measured.
    val hasButtons = buttons != null

    // A null layer means no balloon layer is provided; the balloon then always draws in place in
    // the host's own coordinates.
    val layer = LocalBalloonLayer.current
    // Holds the host's layout coordinates, written from onGloballyPositioned on the host Box
    // further down.
    val hostCoordinates = remember { BalloonHostCoordinates() }
    // Host origin inside the balloon layer, updated when the host is positioned.
    val hostOriginInLayer = remember { mutableStateOf<Offset?>(null) }
    // Host size, written on positioning and read when sizing the host-space overlay and the
    // frame-space host rect.
    val hostSizePx = remember { mutableStateOf(IntSize.Zero) }
    // The state value wins; before it is set, the origin is derived from the stored coordinates
    // when the layer can resolve them.
    val hostOrigin = hostOriginInLayer.value
        ?: hostCoordinates.coordinates?.let { layer?.originOf(it) }
    // Layer bounds, trimmed at the top by the safe-drawing inset for edge-to-edge hosts and at the
    // bottom to the keyboard's top edge while the keyboard is shown.
    val layerViewport = layer?.let { host ->
        val layerSizePx = host.sizePx
        // The keyboard's bottom inset in pixels; a positive value means the keyboard is showing.
        val keyboardBottomPx = WindowInsets.ime.getBottom(density)
        // The layer's top edge in the root, used to turn root-space insets into layer space; 0
        // when unknown.
        val layerTopInRootPx = host.topInRootPx() ?: 0f
        // With root height 2000, keyboard 800 and layer top 100, the usable bottom is 1100,
        // clamped to 0..layer height; an unknown root height keeps the full layer height.
        val imeHeightInLayerPx = if (keyboardBottomPx > 0) {
            host.rootHeightPx()
                ?.let { (it - keyboardBottomPx - layerTopInRootPx).roundToInt() }
                ?.coerceIn(0, layerSizePx.height)
                ?: layerSizePx.height
        } else {
            layerSizePx.height
        }
        // With a safe-drawing top of 90 and a layer top of 40, the first 50px are reserved; the
        // result is clamped so it cannot pass the keyboard edge.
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
    // While the layer exists but the host has not been positioned yet, the frame is drawn nowhere,
    // so it never appears in the wrong frame for one pass.
    val hostCoordinatesPending = layerViewport != null && hostCoordinates.coordinates == null
    // Both the layer viewport and the host origin are needed before coordinates can be moved into
    // layer space.
    val usingHostModules = layerViewport != null && hostOrigin != null
    // Host content space -> layer viewport space.
    val hostToLayerShift = if (usingHostModules) {
        // Host origin (0, 120) in a layer viewport starting at top 50 gives a shift of (0, 70);
        // every host-space anchor and rect adds this.
        Offset(hostOrigin.x - layerViewport.left, hostOrigin.y - layerViewport.top)
    } else {
        Offset.Zero
    }
    // All placement below works in one frame: the layer's viewport while in the layer, else the
    // anchor viewport itself.
    val placementViewportWidthPx = if (usingHostModules) layerViewport.width else viewportWidthPx
    // The anchor viewport height is used only when drawing in place.
    val placementViewportHeightPx = if (usingHostModules) layerViewport.height else viewportHeightPx

    // Host margins narrow the compact area only inside the layer; in place, NONE is passed.
    val hostMargins = LocalBalloonHostMargins.current
    // Horizontal band (left and width) that the compact placement fits into.
    val compactArea = balloonCompactArea(
        frameWidthPx = placementViewportWidthPx,
        hostMargins = if (usingHostModules) hostMargins else BalloonHostMargins.NONE,
    )
    // The caller's width cap is for the host; in the layer it is mapped onto the wider compact
    // area by balloonFrameMaxContentWidthPx.
    val placementMaxContentWidthPx = if (usingHostModules) {
        balloonFrameMaxContentWidthPx(
            hostMaxContentWidthPx = maxContentWidthPx,
            hostWidthPx = viewportWidthPx,
            frameAreaWidthPx = compactArea.widthPx,
        )
    } else {
        maxContentWidthPx
    }
    // Height cap scaled by frame/host height and never below the caller's value: cap 600, host
    // 1000, layer 1500 → max(600, 900) = 900; coerceAtLeast(1) keeps the divisor non-zero.
    val placementMaxContentHeightPx = if (usingHostModules) {
        max(
            maxContentHeightPx,
            maxContentHeightPx * placementViewportHeightPx /
                viewportHeightPx.coerceAtLeast(1),
        )
    } else {
        maxContentHeightPx
    }
    // Rects come in host space; they are translated only when there is a shift, otherwise the
    // caller's list is reused.
    val placementAvoidRects = if (hostToLayerShift == Offset.Zero) {
        avoidRects
    } else {
        avoidRects.map { it.translate(hostToLayerShift) }
    }

    // Movable content keeps its state when the frame moves between the host and the balloon layer;
    // the latest-state holders route fresh lambdas into it.
    val latestContent by rememberUpdatedState(content)
    // Each holder is updated every composition, so the movable wrappers below always invoke the
    // newest lambdas.
    val latestButtons by rememberUpdatedState(buttons)
    val latestHostSpaceOverlay by rememberUpdatedState(hostSpaceOverlay)
    val latestFrameSpaceOverlay by rememberUpdatedState(frameSpaceOverlay)
    // Created once; the wrappers read the holders, so the same movable slot recomposes with new
    // content instead of being recreated.
    val movableContent = remember { movableContentOf { latestContent() } }
    val movableButtons = remember { movableContentOf { latestButtons?.invoke() } }
    val movableHostSpaceOverlay = remember { movableContentOf { latestHostSpaceOverlay?.invoke() } }
    val movableFrameSpaceOverlay = remember {
        movableContentOf { space: BalloonFrameSpace -> latestFrameSpaceOverlay?.invoke(space) }
    }

    // Written from onSizeChanged; reading them during composition makes a new measurement trigger
    // a recomposition and a fresh placement.
    val bodySizePxState = remember { mutableStateOf(IntSize.Zero) }
    val buttonsSizePxState = remember { mutableStateOf(IntSize.Zero) }
    var bodySizePx by bodySizePxState
    var buttonsSizePx by buttonsSizePxState
    // One readiness object per balloon, provided to the body content through
    // LocalBalloonContentReadiness and read by the alpha logic.
    val contentReadiness = remember { BalloonContentReadiness() }
    val hasPendingContent = contentReadiness.hasPendingContent
    // Keyed on the pending flag, so when content settles the running coroutine is cancelled and
    // the 1500 ms fallback does not fire.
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
    // Snapshot of the sizes this composition used for placement; ApplyPlacementAlpha compares them
    // with the live state values.
    val placedBodySizePx = bodySizePx
    val placedButtonsSizePx = buttonsSizePx

    // Every anchor value is moved into the placement frame by adding the host-to-layer shift.
    val observedAnchorLineTop = anchorLineTopViewportY()?.plus(hostToLayerShift.y)
    val anchoredGeometry = anchorGeometry
    val anchorViewportCenterX = anchorCenterXViewport() + hostToLayerShift.x
    // An unknown line top is treated as 0 here, but the latch below only takes an anchor whose
    // line top is known.
    val anchorViewportLineTopY = observedAnchorLineTop ?: 0f
    val observedAnchorLineHeightPx = anchorLineHeightPx()
    // Anchor geometry wins: content-space tip Y minus the scroll draw offset gives viewport Y;
    // otherwise the optional tip lambda is used.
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
    // Only COMPACT with a known line top latches; the first observed anchor is stored and reused
    // until the latch is recreated.
    val anchor = if (placementMode == BalloonPlacementMode.COMPACT && observedAnchorLineTop != null) {
        compactAnchorLatch.anchor ?: observedAnchor.also { compactAnchorLatch.anchor = it }
    } else {
        observedAnchor
    }
    val anchorCenterX = anchor.centerX
    val anchorLineTop = anchor.lineTop
    val anchorLineHeightPx = anchor.lineHeightPx
    val baseAnchorTipYViewport = anchor.tipY
    // Flags for each non-compact mode; null and COMPACT leave all four false and take the compact
    // path.
    val isEditingBalloon = placementMode == BalloonPlacementMode.EDITING_HALF_SCREEN ||
        placementMode == BalloonPlacementMode.EDITING_FILL_VIEWPORT
    val isEditingFillViewport = placementMode == BalloonPlacementMode.EDITING_FILL_VIEWPORT
    val isArticleBalloon = placementMode == BalloonPlacementMode.ARTICLE
    val isHostPaddedBalloon = placementMode == BalloonPlacementMode.HOST_FILL
    // A caller-given side wins; otherwise the side is computed from the anchor line and the frame
    // height.
    val editingLatchedPlaceAboveValue = editingLatchedPlaceAbove ?: remarkBalloonEditingPlaceAbove(
        anchorLineTopViewportY = anchorLineTop,
        anchorLineHeightPx = anchorLineHeightPx,
        viewportHeightPx = placementViewportHeightPx,
    )
    // Used only by the article placement; other modes never read it.
    val articlePlaceAbove = if (isArticleBalloon) {
        articleBalloonPlaceAbove(
            anchorLineTopViewportY = anchorLineTop,
            anchorLineHeightPx = anchorLineHeightPx,
            viewportHeightPx = placementViewportHeightPx,
            hasPointerAnchor = anchoredGeometry != null,
        )
    } else {
        true
    }
    // Zero when there is no buttons slot, so a stale measured size is not counted.
    val buttonsHeightPx = if (hasButtons) buttonsSizePx.height else 0
    val buttonsWidthPx = if (hasButtons) buttonsSizePx.width else 0
    // Host-fill reserves at least BalloonUnderButtonSize for the buttons, even before they are
    // measured.
    val placementButtonsHeightPx = if (isHostPaddedBalloon && hasButtons) {
        // The floor applies only to host-fill, so its layout reserves room before the buttons are
        // first measured.
        max(buttonsHeightPx, with(density) { BalloonUnderButtonSize.roundToPx() })
    } else {
        buttonsHeightPx
    }
    // Bottom system inset: the larger of the safe-drawing and navigation-bar insets; edge-to-edge
    // hosts fall back to the platform's safe area when Compose reports none.
    val composeBottomSystemInsetPx = max(
        WindowInsets.safeDrawing.getBottom(density),
        WindowInsets.navigationBars.getBottom(density),
    )
    // Only edge-to-edge hosts reserve the bottom system inset; if Compose reports none, the
    // platform safe area is asked.
    val hostBottomSystemInsetPx = if (edgeToEdgeHost) {
        composeBottomSystemInsetPx.takeIf { it > 0 } ?: platformBottomSafeAreaInsetPx()
    } else {
        0
    }
    // Bottom clearance shared by the compact side choice, the band height and the compact
    // placement.
    val hostFillBottomClearancePx =
        balloonHostFillBottomClearancePx(verticalMarginPx, hostBottomSystemInsetPx)
    // Without a tip, the middle of the anchor line is used: line top 300 and height 40 → 320.
    val compactAnchorTipY = baseAnchorTipYViewport
        ?: (anchorLineTop + anchorLineHeightPx / 2f)
    // Chooses the compact side from the tip position and the space above and below it within the
    // margins.
    val compactPlaceAbove = balloonCompactPlaceAbove(
        tipYViewport = compactAnchorTipY,
        viewportHeightPx = placementViewportHeightPx,
        verticalMarginPx = verticalMarginPx,
        bottomMarginPx = hostFillBottomClearancePx,
    )
    // With anchor geometry, the tip is moved onto the word edge facing the chosen side, pulled in
    // by the tip inset.
    val compactPointerTipViewportY = if (anchoredGeometry != null) {
        remarkBalloonPointerTipY(
            baselineY =
            baseAnchorTipYViewport
                ?: (anchoredGeometry.tipInContentSpace.y - scrollController.drawOffsetPx + hostToLayerShift.y),
            pointerFromBottom = compactPlaceAbove,
            wordHeightPx = anchoredGeometry.wordHeightPx,
            tipInsetPx = pointerTipInsetPx,
        )
    } else {
        compactAnchorTipY
    }
    // Height that the body and buttons can take on the chosen side after the margins, pointer and
    // gap.
    val compactAvailableChromeHeightPx = availableBalloonChromeHeightPx(
        placeAbove = compactPlaceAbove,
        tipYViewport = compactPointerTipViewportY,
        viewportHeightPx = placementViewportHeightPx,
        verticalMarginPx = verticalMarginPx,
        pointerHeightPx = pointerHeightPx,
        pointerVisibilityGapPx = pointerVisibilityGapPx,
        bottomMarginPx = hostFillBottomClearancePx,
    )
    // Caller cap minus buttons: 900 − 100 = 800; never below 1.
    val composeContentHeightCeilingPx = (
        placementMaxContentHeightPx - buttonsHeightPx
        ).coerceAtLeast(1)
    // Compact balloons are also limited to the space left on their side of the anchor.
    val clampedToBandMaxContentHeightPx =
        (compactAvailableChromeHeightPx - buttonsHeightPx).coerceAtLeast(1)
    // COMPACT and null modes also take the band limit: band 500 with 100 of buttons → 400, so
    // min(800, 400) = 400.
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
    // Width cap kept at least 1px so the widthIn bound below stays positive.
    val balloonMaxContentWidth = placementMaxContentWidthPx.coerceAtLeast(1)
    // Preliminary host-fill placement from the frame size; BalloonBoxContent recomputes it from
    // the real constraints.
    val hostPaddedPlacement = if (isHostPaddedBalloon) {
        calculateBalloonHostFillPlacement(
            viewportWidthPx = placementViewportWidthPx,
            viewportHeightPx = placementViewportHeightPx,
            verticalMarginPx = verticalMarginPx,
            buttonsHeightPx = placementButtonsHeightPx,
            bottomSystemInsetPx = remainingBalloonBottomSystemInsetPx(
                fullSystemInsetPx = hostBottomSystemInsetPx,
                viewportHeightPx = placementViewportHeightPx,
                layoutHeightPx = placementViewportHeightPx,
            ),
        )
    } else {
        null
    }
    // Editing placement does not depend on measured sizes, so its body has a fixed size from the
    // first frame.
    val editingPlacement = if (isEditingBalloon) {
        // The tip goes on the word edge facing the chosen side; without geometry it falls back to
        // the middle of the line.
        val remarkPointerTipY = if (anchoredGeometry != null) {
            remarkBalloonPointerTipY(
                baselineY = anchoredGeometry.tipInContentSpace.y -
                    scrollController.drawOffsetPx + hostToLayerShift.y,
                pointerFromBottom = editingLatchedPlaceAboveValue,
                wordHeightPx = anchoredGeometry.wordHeightPx,
                tipInsetPx = pointerTipInsetPx,
            )
        } else {
            anchorLineTop + anchorLineHeightPx / 2f
        }
        calculateBalloonEditingPlacement(
            anchorCenterXViewport = anchorCenterX,
            viewportWidthPx = placementViewportWidthPx,
            viewportHeightPx = placementViewportHeightPx,
            horizontalMarginPx = horizontalMarginPx,
            verticalMarginPx = verticalMarginPx,
            cornerRadiusPx = cornerRadiusPx,
            pointerRootHalfWidthPx = pointerRootHalfWidthPx,
            pointerHeightPx = pointerHeightPx,
            pointerVisibilityGapPx = pointerVisibilityGapPx,
            anchorLineTopViewportY = anchorLineTop,
            anchorLineHeightPx = anchorLineHeightPx,
            forcePlaceAbove = editingLatchedPlaceAboveValue,
            pointerTipViewport = Offset(anchorCenterX, remarkPointerTipY),
            fillAvailableHeight = isEditingFillViewport,
        )
    } else {
        null
    }
    // Article placement uses the measured body height, so it is refined once the body has been
    // measured.
    val placement = if (isArticleBalloon) {
        val articleViewportHeight = placementViewportHeightPx
        // Before the first measurement the height is 0, so 1 is used.
        val articleContentHeight = bodySizePx.height.coerceAtLeast(1)
        val articlePlacement = calculateBalloonArticlePlacement(
            anchorCenterXViewport = anchorCenterX,
            viewportWidthPx = placementViewportWidthPx,
            viewportHeightPx = articleViewportHeight,
            verticalMarginPx = verticalMarginPx,
            cornerRadiusPx = cornerRadiusPx,
            pointerRootHalfWidthPx = pointerRootHalfWidthPx,
            pointerHeightPx = pointerHeightPx,
            pointerVisibilityGapPx = pointerVisibilityGapPx,
            anchorLineTopViewportY = anchorLineTop,
            anchorLineHeightPx = anchorLineHeightPx,
            contentHeightPx = articleContentHeight + buttonsHeightPx,
            placeAbove = articlePlaceAbove,
            showPointer = anchorGeometry != null,
            anchorTipYViewport = baseAnchorTipYViewport,
            wordHeightPx = anchorGeometry?.wordHeightPx,
            pointerTipInsetPx = pointerTipInsetPx,
        )
        // The buttons take their height out of the body area.
        if (buttonsHeightPx > 0) {
            // With a 400px placement and 100px of buttons the body becomes 300 (never below 1) and
            // the buttons get 100 below it.
            articlePlacement.copy(
                contentHeightPx =
                (articlePlacement.contentHeightPx - buttonsHeightPx).coerceAtLeast(1f),
                buttonsHeightPx = buttonsHeightPx.toFloat(),
            )
        } else {
            articlePlacement
        }
    } else {
        // Host-fill, then editing, then compact; the compact result depends on the measured body
        // and on the avoid rects.
        hostPaddedPlacement
            ?: editingPlacement
            ?: calculateBalloonPlacement(
                anchorCenterXViewport = anchorCenterX,
                contentWidthPx = bodySizePx.width.coerceAtLeast(1),
                contentHeightPx = bodySizePx.height.coerceAtLeast(1),
                viewportLeftPx = compactArea.leftPx,
                viewportWidthPx = compactArea.widthPx,
                viewportHeightPx = placementViewportHeightPx,
                horizontalMarginPx = horizontalMarginPx,
                verticalMarginPx = verticalMarginPx,
                cornerRadiusPx = cornerRadiusPx,
                pointerRootHalfWidthPx = pointerRootHalfWidthPx,
                pointerHeightPx = pointerHeightPx,
                pointerVisibilityGapPx = pointerVisibilityGapPx,
                anchorLineTopViewportY = anchorLineTop,
                anchorLineHeightPx = anchorLineHeightPx,
                buttonsHeightPx = buttonsHeightPx,
                anchorTipYViewport = baseAnchorTipYViewport,
                wordHeightPx = anchorGeometry?.wordHeightPx,
                pointerTipInsetPx = pointerTipInsetPx,
                bottomMarginPx = hostFillBottomClearancePx,
                avoidRects = placementAvoidRects,
                placeTipOutsideWordBox = placeTipOutsideWordBox,
            )
    }
    // Holds the placement and styling for drawing; BalloonBoxContent swaps in the host-fill
    // placement when that layout is recomputed.
    val drawState = BalloonDrawState(
        placement = placement,
        buttonsWidthPx = buttonsWidthPx.toFloat(),
        cornerRadiusPx = cornerRadiusPx,
        pointerRootHalfWidthPx = pointerRootHalfWidthPx,
        pointerTipHalfWidthPx = pointerTipHalfWidthPx,
        borderWidthPx = balloonBorderWidthPx,
        elevationPx = shadowElevationPx,
        backgroundColor = backgroundColor,
        borderColor = borderColor,
    )

    // Fixed-size body for host-fill and editing placements; otherwise the body is capped.
    val bodySizeModifier = if (hostPaddedPlacement != null) {
        // Host-fill body size is fixed to the placement, regardless of the content's own size.
        Modifier.requiredSize(
            with(density) { hostPaddedPlacement.contentWidthPx.toDp() },
            with(density) { hostPaddedPlacement.contentHeightPx.toDp() },
        )
    } else if (editingPlacement != null) {
        // Editing body is fixed the same way, so the content fills a known area.
        Modifier.requiredSize(
            with(density) { editingPlacement.contentWidthPx.toDp() },
            with(density) { editingPlacement.contentHeightPx.toDp() },
        )
    } else if (isArticleBalloon) {
        // Article bodies span the whole frame width and are capped only in height.
        Modifier
            .width(with(density) { placementViewportWidthPx.toDp() })
            .heightIn(max = with(density) { composeBalloonMaxContentHeight.toDp() })
    } else {
        // Compact bodies wrap their content within the width and height caps, so the measured size
        // drives the placement.
        Modifier
            .widthIn(max = with(density) { balloonMaxContentWidth.toDp() })
            .heightIn(max = with(density) { composeBalloonMaxContentHeight.toDp() })
    }

    // One frame definition, used either in place or as layer content; the movable slots inside
    // keep their state across that move.
    val frame: @Composable (Modifier) -> Unit = { frameModifier ->
        // The frame is nearly transparent until the placement matches the measured sizes; the
        // body, buttons and overlays are placed and drawn by BalloonBoxContent.
        BoxWithConstraints(
            modifier = frameModifier
                .fillMaxSize()
                .graphicsLayer {
                    // Runs in the layer block, so changes to the size states re-apply the alpha
                    // without recomposing the frame.
                    ApplyPlacementAlpha(
                        isEditingBalloon, placedBodySizePx, hasButtons, placedButtonsSizePx,
                        contentReadiness, bodySizePxState, buttonsSizePxState, this,
                    )
                },
        ) {
            // The frame's BoxWithConstraints constraints, not the composition-time values, drive
            // the host-fill layout inside.
            BalloonBoxContent(
                hostFillLayout = isHostPaddedBalloon,
                verticalMarginPx = verticalMarginPx,
                hostFillButtonsHeightPx = placementButtonsHeightPx,
                edgeToEdgeBottomSystemInsetPx = hostBottomSystemInsetPx,
                frameViewportHeightPx = placementViewportHeightPx,
                placement = placement,
                density = density,
                bodySizeModifier = bodySizeModifier,
                drawState = drawState,
                onBoundsInParentChanged = onBoundsInParentChanged,
                hostShift = hostToLayerShift,
                contentReadiness = contentReadiness,
                scrollController = scrollController,
                anchorGeometry = anchorGeometry,
                pointerTipInsetPx = pointerTipInsetPx,
                placementMode = placementMode ?: BalloonPlacementMode.COMPACT,
                buttons = buttons,
                buttonsWidthPx = buttonsWidthPx,
                hostSpaceOverlay = hostSpaceOverlay,
                frameSpaceOverlay = frameSpaceOverlay,
                frameViewportWidthPx = placementViewportWidthPx,
                viewportWidthPx = viewportWidthPx,
                viewportHeightPx = viewportHeightPx,
                bodySizePx = bodySizePxState,
                editingPlacement = editingPlacement,
                cornerRadius = cornerRadius,
                contentPadding = contentPadding,
                movableContent = movableContent,
                buttonsSizePx = buttonsSizePxState,
                movableButtons = movableButtons,
                hostSizePx = hostSizePx,
                movableHostSpaceOverlay = movableHostSpaceOverlay,
                movableFrameSpaceOverlay = movableFrameSpaceOverlay,
            )
        }
    }

    // The host Box always fills its parent so its coordinates and size describe the whole host
    // area.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                hostCoordinates.coordinates = coordinates
                // Refreshed on every positioning, so scrolling or moving the host updates the
                // shift on the next composition.
                hostOriginInLayer.value = layer?.originOf(coordinates)
                hostSizePx.value = coordinates.size
            },
    ) {
        // Drawn in place only when there is no balloon layer to draw it in.
        if (!usingHostModules && !hostCoordinatesPending) {
            // An empty modifier: in place, the frame fills the host Box, and placement uses the
            // anchor viewport.
            frame(Modifier)
        }
    }

    // Remembered once so the layer keeps one entry for this balloon across recompositions.
    val layerEntry = remember { BalloonLayer.Entry() }
    // Captured so the frame drawn in the layer sees the same composition locals as the balloon's
    // caller.
    val locals = currentCompositionLocalContext
    if (usingHostModules && layer != null) {
        val viewport = layerViewport
        // Locals and content are refreshed on each composition while the entry stays registered.
        layerEntry.locals = locals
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
        // Keyed on layer and entry; when the balloon stops using the layer this block leaves
        // composition and the entry is removed.
        DisposableEffect(layer, layerEntry) {
            layer.add(layerEntry)
            onDispose { layer.remove(layerEntry) }
        }
    }
}

/**
 * Builds the outline in placement coordinates and paints the shadow, then the pointer, the body
 * and the border, in that order.
 */
private fun DrawScope.drawBalloonBackground(state: BalloonDrawState, drawPointer: Boolean) {
    val placement = state.placement
    // Body rectangle from the placement's content origin and size, not including the buttons area.
    val bodyRect = Rect(
        Offset(placement.contentLeftPx, placement.contentTopPx),
        Size(placement.contentWidthPx, placement.contentHeightPx),
    )
    val bodyPath = buildBalloonBodyPath(bodyRect, state.cornerRadiusPx)
    // The buttons area hangs below the body's right edge and is fused into the same shape.
    val buttonsPath = if (placement.buttonsHeightPx > 0f && state.buttonsWidthPx > 0f) {
        val buttonsRect = Rect(
            bodyRect.right - state.buttonsWidthPx,
            bodyRect.bottom,
            bodyRect.right,
            bodyRect.bottom + placement.buttonsHeightPx,
        )
        buildBalloonButtonsBackgroundPath(bodyRect, buttonsRect, state.cornerRadiusPx)
    } else {
        null
    }
    // Union makes body and buttons one shape, so the border does not cross the seam between them.
    val bodyWithButtons = if (buttonsPath != null) {
        Path.combine(PathOperation.Union, bodyPath, buttonsPath)
    } else {
        bodyPath
    }
    // The pointer is a trapezoid from the body edge to the tip; it is built only when asked for.
    val pointerPath = if (drawPointer) {
        buildBalloonPointerPath(
            bodyRect,
            placement.pointerRootXPx,
            placement.pointerTipViewport,
            state.pointerRootHalfWidthPx,
            state.pointerTipHalfWidthPx,
            placement.pointerFromBottom,
        )
    } else {
        null
    }
    // The pointer joins the shadow and border outline only when its tip lies outside the body.
    val shadowPath = if (
        pointerPath != null &&
        balloonPointerExtendsOutward(bodyRect, placement.pointerTipViewport.y, placement.pointerFromBottom)
    ) {
        // An inward tip would sit inside the body, so the shadow and border then ignore the
        // pointer.
        Path.combine(PathOperation.Union, bodyWithButtons, pointerPath)
    } else {
        bodyWithButtons
    }
    // The border follows exactly the shadow's outline, pointer included or not.
    val borderPath = shadowPath
    // Zero elevation draws no shadow at all.
    if (state.elevationPx > 0f) {
        // Shadow is shifted down and softened by a few widening strokes.
        withTransform({ translate(0f, state.elevationPx * 0.35f) }) {
            drawPath(shadowPath, BalloonShadowColor)
            // Three rings whose stroke width grows with the layer index.
            for (layer in 1 until 4) {
                drawPath(
                    shadowPath,
                    BalloonShadowSoftEdgeColor,
                    style = Stroke(width = state.elevationPx * BalloonShadowSoftEdgeWidthFactor * layer),
                )
            }
        }
    }
    // The pointer is filled before the body so that the body fill covers the overlap at the
    // pointer root.
    if (pointerPath != null) {
        drawPath(pointerPath, state.backgroundColor)
    }
    // Fill of the body and buttons shape drawn over the shadow.
    drawPath(bodyWithButtons, state.backgroundColor)
    // The stroke is centred on the outline, so half its width lies outside the filled shape.
    drawPath(borderPath, state.borderColor, style = Stroke(width = state.borderWidthPx))
}

/**
 * Returns `true` when the pointer should come from the bottom, `false` when from the top,
 * or `null` when neither tip lies outside the body.
 */
fun balloonPointerSideForTips(
    bodyTopPx: Float,
    bodyBottomPx: Float,
    tipFromBottomY: Float,
    tipFromTopY: Float,
): Boolean? = when {
    // Bottom is checked first: when both tips lie outside the body, the pointer comes from the
    // bottom.
    tipFromBottomY > bodyBottomPx -> true
    tipFromTopY < bodyTopPx -> false
    else -> null
}

/**
 * True only when the tip lies strictly beyond the edge the pointer starts from.
 */
fun balloonPointerExtendsOutward(bodyRect: Rect, pointerTipY: Float, pointerFromBottom: Boolean): Boolean =
    if (pointerFromBottom) pointerTipY > bodyRect.bottom else pointerTipY < bodyRect.top

/**
 * Rounded rectangle with the same radius on all four corners.
 */
fun buildBalloonBodyPath(bodyRect: Rect, cornerRadiusPx: Float): Path =
    Path().apply {
        addRoundRect(RoundRect(bodyRect, CornerRadius(cornerRadiusPx, cornerRadiusPx)))
    }

/**
 * Root corners lie on the body's top or bottom edge at the root half width; the tip corners lie on
 * the tip's Y at the tip half width.
 */
fun buildBalloonPointerPath(
    bodyRect: Rect,
    pointerRootX: Float,
    pointerTip: Offset,
    pointerRootHalfWidthPx: Float,
    pointerTipHalfWidthPx: Float,
    pointerFromBottom: Boolean,
): Path {
    // Root X 100, half width 10, tip (120, 260), tip half 1, from bottom with body bottom 240 →
    // points (90,240), (119,260), (121,260), (110,240).
    val pointerRootY = if (pointerFromBottom) bodyRect.bottom else bodyRect.top
    return Path().apply {
        moveTo(pointerRootX - pointerRootHalfWidthPx, pointerRootY)
        lineTo(pointerTip.x - pointerTipHalfWidthPx, pointerTip.y)
        lineTo(pointerTip.x + pointerTipHalfWidthPx, pointerTip.y)
        lineTo(pointerRootX + pointerRootHalfWidthPx, pointerRootY)
        close()
    }
}

/**
 * One outline of the body and pointer combined by union, built from the two helpers above.
 */
fun buildBalloonBackgroundPath(
    bodyRect: Rect,
    cornerRadiusPx: Float,
    pointerRootX: Float,
    pointerTip: Offset,
    pointerRootHalfWidthPx: Float,
    pointerTipHalfWidthPx: Float,
    pointerFromBottom: Boolean,
): Path {
    val bodyPath = buildBalloonBodyPath(bodyRect, cornerRadiusPx)
    val pointerPath = buildBalloonPointerPath(
        bodyRect,
        pointerRootX,
        pointerTip,
        pointerRootHalfWidthPx,
        pointerTipHalfWidthPx,
        pointerFromBottom,
    )
    return Path.combine(PathOperation.Union, bodyPath, pointerPath)
}

/**
 * Reads the current slot lambda from the holder and invokes it; a null slot composes nothing.
 */
@Composable
private fun RenderButtons(latestButtons: State<(@Composable () -> Unit)?>) {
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

/**
 * Draws the chrome in the body's local coordinates and re-derives the pointer tip from the live
 * scroll offset on every draw.
 */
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
    // Without geometry, the side and tip come from the laid-out placement and do not follow
    // scrolling.
    val geometry = anchorGeometry
    // Frame-space origin of the body; the draw scope's size is the body's measured size.
    val bodyOrigin = Offset(
        laidOutDrawState.placement.contentLeftPx,
        laidOutDrawState.placement.contentTopPx,
    )
    // Side chosen per draw: bottom if the bottom tip lies below the body, top if the top tip lies
    // above it, else null.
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
        // Without geometry, the placement's side is used and always set.
        laidOutDrawState.placement.pointerFromBottom
    }
    // Recompute the viewport-space pointer tip so the pointer follows its
    // word when the user scrolls.
    val pointerTipViewport = geometry?.let {
        remarkBalloonPointerTipViewport(
            tipInContentSpace = it.tipInContentSpace,
            drawOffsetPx = scrollController.drawOffsetPx,
            pointerFromBottom = sideFromBottom ?: true,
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
    // Opaque only when the content is shown and the placement is current; otherwise the settling
    // alpha.
    graphicsLayer.alpha = if (contentReadiness.isShown && placementCurrent) 1f else BalloonSettlingAlpha
}

/**
 * Frame-space body origin rounded to whole pixels: 12.6 → 13.
 */
private fun Density.contentOffset(laidOutPlacement: BalloonPlacement): IntOffset =
    IntOffset(
        x = laidOutPlacement.contentLeftPx.roundToInt(),
        y = laidOutPlacement.contentTopPx.roundToInt(),
    )

/**
 * Buttons sit right under the body with their right edge on the body's right: left 20, width 300,
 * buttons 120, top 50, height 200 → (200, 250).
 */
private fun Density.buttonsOffset(
    laidOutPlacement: BalloonPlacement,
    buttonsWidthPx: Int,
): IntOffset =
    IntOffset(
        x = (laidOutPlacement.contentLeftPx + laidOutPlacement.contentWidthPx - buttonsWidthPx).roundToInt(),
        y = (laidOutPlacement.contentTopPx + laidOutPlacement.contentHeightPx).roundToInt(),
    )

/**
 * Writes the state only when the size changed, so an unchanged measurement does not trigger
 * recomposition.
 */
private fun onBodySizeMeasured(
    contentReadiness: BalloonContentReadiness,
    bodySizePx: MutableState<IntSize>,
    measured: IntSize,
) {
    if (bodySizePxValue(bodySizePx) != measured) {
        setBodySizePx(bodySizePx, measured)
    }
    // A zero width or height counts as not measured.
    contentReadiness.bodyMeasured = measured.width > 0 && measured.height > 0
}

/**
 * Same change check as the body; buttons do not touch the readiness state.
 */
private fun onButtonsSizeMeasured(buttonsSizePx: MutableState<IntSize>, measured: IntSize) {
    if (buttonsSizePxValue(buttonsSizePx) != measured) {
        setButtonsSizePx(buttonsSizePx, measured)
    }
}

/**
 * Host shift rounded to whole pixels for the overlay offset.
 */
private fun Density.hostShiftOffset(hostShift: Offset): IntOffset =
    IntOffset(hostShift.x.roundToInt(), hostShift.y.roundToInt())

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
    anchorGeometry: BibleRemarkAnchorGeometry?,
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
            // Host-fill is recomputed from the real maxWidth and maxHeight, each kept at least
            // 1px.
            val layoutHeightPx = constraints.maxHeight.coerceAtLeast(1)
            // The bottom inset passed is what remains for this layout height versus the frame
            // height.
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
    // Other modes keep the placement computed in Balloon.
    val laidOutPlacement = hostFillLaidOut ?: placement
    // Host-fill body size is fixed to the recomputed placement; other modes keep the modifier
    // chosen in Balloon.
    val laidOutBodySizeModifier =
        if (hostFillLaidOut != null) {
            Modifier.requiredSize(
                with(density) { hostFillLaidOut.contentWidthPx.toDp() },
                with(density) { hostFillLaidOut.contentHeightPx.toDp() },
            )
        } else {
            bodySizeModifier
        }
    // The draw state must match the laid-out placement, or the chrome would be drawn at the
    // preliminary position.
    val laidOutDrawState =
        if (hostFillLaidOut != null) drawState.copy(placement = hostFillLaidOut) else drawState

    // report the balloon bounds relative to the host
    SideEffect {
        // Runs after each successful composition; a frame-space top of 400 with shift (0, 70) is
        // reported as 330 in host space.
        onBoundsInParentChanged(
            Rect(
                Offset(laidOutPlacement.contentLeftPx, laidOutPlacement.contentTopPx),
                Size(laidOutPlacement.contentWidthPx, laidOutPlacement.totalHeightPx),
            ).translate(-hostShift),
        )
    }

    // Body box: moved to the placement origin, sized by mode, measured, and drawn with its chrome
    // behind it.
    Box(
        modifier =
            Modifier
                .offset { contentOffset(laidOutPlacement) }
                .then(laidOutBodySizeModifier)
                .onSizeChanged { onBodySizeMeasured(contentReadiness, bodySizePx, it) }
                .drawBehind {
                    drawPointerAndBackground(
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
        // Fixed-size bodies (host-fill and editing) make the content fill them; other modes wrap
        // the content.
        val contentBoxModifier =
            if (hostFillLaidOut == null && editingPlacement == null) Modifier else Modifier.fillMaxSize()
        // Clipped to the balloon's corner shape before padding, so content cannot paint over the
        // rounded corners.
        Box(modifier = contentBoxModifier.clip(RoundedCornerShape(cornerRadius)).padding(contentPadding)) {
            // Gives the content access to the same readiness object that gates the balloon's
            // alpha.
            CompositionLocalProvider(LocalBalloonContentReadiness provides contentReadiness) {
                movableContent()
            }
        }
    }

    // Buttons are composed only with a non-null slot; their measured size feeds back into
    // placement.
    if (buttons != null) {
        Box(
            modifier =
                Modifier
                    .offset { buttonsOffset(laidOutPlacement, buttonsWidthPx) }
                    .onSizeChanged { onButtonsSizeMeasured(buttonsSizePx, it) },
        ) {
            movableButtons()
        }
    }

    if (hostSpaceOverlay != null) {
        // Overlay in host space: moved by the shift and at least as large as the anchor viewport.
        Box(
            modifier =
                Modifier
                    .offset { hostShiftOffset(hostShift) }
                    .requiredSize(
                        with(density) { hostSizePx.value.width.coerceAtLeast(viewportWidthPx).toDp() },
                        with(density) { hostSizePx.value.height.coerceAtLeast(viewportHeightPx).toDp() },
                    ),
        ) {
            movableHostSpaceOverlay()
        }
    }

    if (frameSpaceOverlay != null) {
        // Frame size plus the host's rect inside the frame, using the same minimum sizes as the
        // host overlay.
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
        // Unbounded wrap lets requiredSize reach the full frame size at the top-left, whatever the
        // incoming constraints.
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

// Reads of the latest slot contents and measured sizes, and writes of the measured sizes.
private fun latestButtonsContent(latestButtons: State<(@Composable () -> Unit)?>): (@Composable () -> Unit)? =
    latestButtons.value

/**
 * Returns the holder's current value; null means no host-space overlay.
 */
private fun latestHostSpaceOverlayContent(
    latestHostSpaceOverlay: State<(@Composable () -> Unit)?>,
): (@Composable () -> Unit)? = latestHostSpaceOverlay.value

/**
 * Returns the holder's current value; null means no frame-space overlay.
 */
private fun latestFrameSpaceOverlayContent(
    latestFrameSpaceOverlay: State<(@Composable (BalloonFrameSpace) -> Unit)?>,
): (@Composable (BalloonFrameSpace) -> Unit)? = latestFrameSpaceOverlay.value

/**
 * Reads the measured body size state.
 */
private fun bodySizePxValue(bodySizePx: MutableState<IntSize>): IntSize = bodySizePx.value

/**
 * Stores a measured body size, invalidating readers in composition and in the graphics layer.
 */
private fun setBodySizePx(bodySizePx: MutableState<IntSize>, value: IntSize) {
    bodySizePx.value = value
}

/**
 * Reads the measured buttons size state.
 */
private fun buttonsSizePxValue(buttonsSizePx: MutableState<IntSize>): IntSize = buttonsSizePx.value

/**
 * Stores a measured buttons size, invalidating the same readers as the body size.
 */
private fun setButtonsSizePx(buttonsSizePx: MutableState<IntSize>, value: IntSize) {
    buttonsSizePx.value = value
}

// Viewport position of the pointer tip on the given side of the anchor word, following the scroll.
private fun pointerTipFor(
    geometry: BibleRemarkAnchorGeometry,
    scrollController: BibleScrollController,
    pointerTipInsetPx: Float,
    hostShift: Offset,
    fromBottom: Boolean,
): Offset =
    remarkBalloonPointerTipViewport(
        tipInContentSpace = geometry.tipInContentSpace,
        drawOffsetPx = scrollController.drawOffsetPx,
        pointerFromBottom = fromBottom,
        wordHeightPx = geometry.wordHeightPx,
        tipInsetPx = pointerTipInsetPx,
    ) + hostShift
