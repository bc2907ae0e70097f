package ua.fenvovan.mp.feature.bible.rendering
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import kotlin.collections.emptyList
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.gesture.LocalBibleTextGesturesEnabled
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupSnapshot
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.balloon.BalloonOutsideTapTarget
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorState
import ua.fenvovan.mp.feature.bible.session.LocalBibleSession
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonLayerProps
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.feature.shortcut.LocalWorkspaceKeyFocus
import ua.fenvovan.mp.feature.shortcut.RegisterBibleScrollShortcutActions
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import ua.fenvovan.mp.feature.bible.session.BibleSessionState
import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonLayer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import ua.fenvovan.mp.feature.bible.balloon.LocalBalloonOutsideTapTarget
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteBalloonOverlay

// Versions of BibleScrollSurface.kt members that nothing in the build calls and that are written
// against names declared nowhere (kept out of the build): the tap modifier, the scale and width
// controls, the find-and-replace balloon, the self-contained second BibleScrollSurface overload
// and the decompiled re-invoke helper.

/**
 * Adds a tap detector that calls advanceCurrentCitation only when the hit-bounds check accepts the
 * tap position; every other tap is consumed with no action.
 */
private fun Modifier.bibleSurfaceTap(
    verticalHitBounds: BibleTapPointWithinVerticalHitBounds,
    advanceCurrentCitation: () -> Unit,
): Modifier = this.pointerInput(verticalHitBounds) {
    // pointerInput is keyed on the hit-bounds object, so the detector restarts with fresh bounds
    // whenever a different bounds instance is supplied.
    detectTapGestures { tapOffset ->
        if (verticalHitBounds.tapIndependentNoteVisibleFromTopCorner(tapOffset)) {
            advanceCurrentCitation()
        }
    }
}

/**
 * Stacks three full-size layers: the zoom indicator, the wide-window width indicator and the width
 * interaction layer. Later layers sit on top and receive pointer input first.
 */
@Composable
private fun BibleScrollSurfaceScaleControls(
    viewportHeightPx: Int,
    screenScalePercentage: Int,
    effectiveWorkspaceScaleRatio: Float,
    contentWidthPercentage: Int,
    contentWidthMaxDp: Float,
    bibleTextGesturesEnabled: Boolean,
    contentWidthAdjustersVisible: Boolean,
    onWorkspaceContentScalePreviewChanged: (Int) -> Unit,
    onWorkspaceContentScaleCommitted: (Int) -> Unit,
    onWideWindowMaxWidthPreviewChanged: (Float) -> Unit,
    onWideWindowMaxWidthChanged: (Float) -> Unit,
    onContentWidthAdjustersDismissedAfterDrag: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The viewport height is turned into a Dp height for the indicator by pixelsWithinHeight.
    Box(modifier = modifier.fillMaxSize()) {
        BibleWorkspaceContentScaleIndicator(
            screenScalePercentage = screenScalePercentage,
            effectiveWorkspaceScaleRatio = effectiveWorkspaceScaleRatio,
            availableHeight = viewportHeightPx.pixelsWithinHeight(),
            modifier = Modifier.fillMaxSize()
        )
        // Width is editable only when the text is narrower than the full window and has a finite
        // maximum. For example, 100 percent, or a max of Float.POSITIVE_INFINITY, makes it
        // non-editable, which hides the adjuster and deactivates the interaction layer.
        val wideWindowContentWidthEditable =
            contentWidthPercentage < 100 && contentWidthMaxDp.isFinite()
        // The adjuster handles also need text gestures and the visibility flag from the caller.
        val wideWindowMaxWidthAdjusterVisible =
            bibleTextGesturesEnabled && contentWidthAdjustersVisible
        WideWindowMaxTextWidthIndicator(
            contentWidthPercentage = contentWidthPercentage,
            contentWidthMaxDp = contentWidthMaxDp,
            adjusterVisible = wideWindowContentWidthEditable && wideWindowMaxWidthAdjusterVisible,
            onContentWidthMaxDpPreviewChange = onWideWindowMaxWidthPreviewChanged,
            onContentWidthMaxDpChange = onWideWindowMaxWidthChanged,
            onDraggedAfterDismiss = onContentWidthAdjustersDismissedAfterDrag,
            modifier = Modifier.fillMaxSize()
        )
        // The interaction layer stays active while width is editable and gestures are on, even
        // when the adjuster handles are hidden. When width is editable it also routes workspace
        // scale changes.
        WideWindowMaxTextWidthInteractionLayer(
            interactionActive = bibleTextGesturesEnabled && wideWindowContentWidthEditable,
            contentWidthMaxDp = contentWidthMaxDp,
            scaleWorkspaceContent = wideWindowContentWidthEditable,
            onWorkspaceContentScalePreviewChanged = onWorkspaceContentScalePreviewChanged,
            onWorkspaceContentScaleCommitted = onWorkspaceContentScaleCommitted,
            onContentWidthMaxDpChange = onWideWindowMaxWidthChanged,
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Shows the workspace scale percentage after each change and fades it out after the chrome's
 * linger time. When the scale indicator scrolls, it also places a draggable hit area under the
 * text measure so the user can scroll it.
 */
@Composable
private fun BibleWorkspaceContentScaleIndicator(
    screenScalePercentage: Int,
    effectiveWorkspaceScaleRatio: Float,
    availableHeight: Dp,
    modifier: Modifier = Modifier,
) {
    // The chrome supplies both the linger time and the styling for the tap target below.
    val chrome = LocalBibleReadingAppearance.current.controlButtonChrome
    val density = LocalDensity.current
    // The linger time in seconds becomes milliseconds, truncated: for example 1.5 seconds gives
    // 1500 and 0.0004 gives 0, which disables auto-hide.
    val wholeVisibilityMillis = (chrome.displayPopupLingerSeconds * 1000).toLong()
    // The nonce counts scale changes, so a hide timer can tell whether a newer change happened
    // while it was waiting.
    var zoomIndicatorNonce by remember { mutableStateOf(0L) }
    var controlsHovered by remember { mutableStateOf(false) }
    val zoomIndicatorVisibility = remember { MutableTransitionState(false) }
    val zoomInteractionSource = remember { MutableInteractionSource() }
    LaunchedEffect(zoomInteractionSource) {
        zoomInteractionSource.interactions.collect { interaction ->
            when (interaction) {
                is HoverInteraction.Enter -> controlsHovered = true
                is HoverInteraction.Exit -> controlsHovered = false
            }
        }
    }
    // The timer reads the latest nonce through this holder after its delay, not the value captured
    // when it started.
    val activeZoomIndicatorNonce = rememberUpdatedState(zoomIndicatorNonce)
    // This runs on first composition and on every scale change. It bumps the nonce, clears the
    // hover flag and starts the fade-in, so the indicator appears even when the screen first
    // shows.
    LaunchedEffect(screenScalePercentage) {
        zoomIndicatorNonce += 1L
        controlsHovered = false
        zoomIndicatorVisibility.targetState = true
    }
    // The timer restarts whenever the scale, the nonce, the hover flag or the linger time changes.
    // A restart cancels any pending hide.
    LaunchedEffect(
        screenScalePercentage,
        zoomIndicatorNonce,
        controlsHovered,
        wholeVisibilityMillis
    ) {
        // With no positive linger time, or while controls are hovered, no timer runs and the
        // indicator stays visible until a later change restarts this effect.
        if (wholeVisibilityMillis <= 0L || controlsHovered) return@LaunchedEffect
        // The nonce is captured before the delay. For example, if a change at nonce 3 starts a
        // timer and another change moves it to 4, the older timer finds 4 and does not hide the
        // newer display.
        val indicatorNonce = zoomIndicatorNonce
        delay(wholeVisibilityMillis)
        if (activeZoomIndicatorNonce.value == indicatorNonce) {
            zoomIndicatorVisibility.targetState = false
        }
    }

    // The scroll geometry is recomputed only when the scale ratio, the available height or the
    // density changes.
    val visualScroll = remember(effectiveWorkspaceScaleRatio, availableHeight, density) {
        bibleWorkspaceVisualScroll(effectiveWorkspaceScaleRatio, availableHeight, density)
    }
    // The indicator fades in over 180 ms and out over 220 ms, driven by the transition state set
    // above.
    AnimatedVisibility(
        visibleState = zoomIndicatorVisibility,
        enter = fadeIn(tween(180)),
        exit = fadeOut(tween(220)),
        modifier = modifier
    ) {
        // The indicator and the tap target share one interaction source, so hovering the target is
        // reported to the indicator.
        Box(modifier = Modifier.fillMaxSize()) {
            WorkspaceScaleIndicator(
                contentScalePercentage = screenScalePercentage,
                chrome = chrome,
                availableHeight = availableHeight,
                compositeScrollMaxDp = visualScroll.maxScrollDp,
                windowVisualHeightDp = visualScroll.windowVisualHeightDp,
                interactionSource = zoomInteractionSource,
                modifier = Modifier.fillMaxSize(),
            )
            // Without a measure tap target, only the indicator is shown and the hit area below is
            // skipped.
            val textTapTarget =
                workspaceTextMeasureTapTarget(chrome, screenScalePercentage) ?: return@Box
            // The hit area sits at the bottom-start corner, lifted by the start offset and, when
            // there is scroll, also by the maximum scroll. Its height covers both. For example, a
            // start offset of 8 dp and a max scroll of 40 dp place it at y = -48 dp with a height
            // of 48 dp.
            Spacer(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset(
                        x = textTapTarget.startOffset,
                        y = if (visualScroll.hasScroll) {
                            -textTapTarget.startOffset - visualScroll.maxScrollDp
                        } else {
                            -textTapTarget.startOffset
                        }
                    )
                    .requiredSize(
                        width = textTapTarget.width,
                        height = textTapTarget.startOffset + visualScroll.maxScrollDp
                    )
                    .then(
                        if (visualScroll.hasScroll) {
                            // Vertical drags are turned into scroll steps. A null conversion
                            // ignores that delta, so drags beyond the scroll range do nothing.
                            Modifier.draggable(
                                orientation = Orientation.Vertical,
                                state = rememberDraggableState { deltaPixels ->
                                    visualScroll.dragDeltaToScroll(deltaPixels)
                                        ?.let(visualScroll.onDragScroll)
                                }
                            )
                        } else {
                            // Without scrollable geometry the area only reports hover and accepts
                            // no drag.
                            Modifier
                        }
                    )
                    .hoverable(zoomInteractionSource)
            )
        }
    }
}

/**
 * Shows the find/replace balloon anchored at the top or bottom of the overlay. It animates its
 * vertical anchor between positions, registers itself with the shared outside-tap target so
 * outside taps dismiss it, and clears the replace state only after its exit animation has
 * finished.
 */
@Composable
private fun BibleFindReplaceBalloon(
    replaceState: BibleFindReplaceState,
    appearance: BibleTextAppearance,
    actionModeButtonFontScalePercent: Int,
    actionModeBalloonTextHorizontalPadding: Dp,
    overlayAreaWidth: Dp,
    onReplaceStateChanged: (BibleFindReplaceState?) -> Unit,
    onFindReplaceEvent: (BibleWindowUiEvent.FindReplacePreferencesChanged) -> Unit,
    balloonOutsideTapTarget: BalloonOutsideTapTarget,
    retainBoundsOnDismiss: Boolean = false,
    verticalScrollState: ScrollState? = null,
    onDismissed: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The recorded bounds reset to null whenever the balloon moves between top and bottom or gets
    // a new vertical fraction.
    var boundsInOverlay by remember(replaceState.anchorAtTop, replaceState.anchorVerticalFraction) {
        mutableStateOf<IntRect?>(null)
    }
    val density = LocalDensity.current
    // The dismissing flag is keyed the same way, so a balloon re-anchored during dismissal starts
    // again as not dismissing.
    var dismissingBalloon by
        remember(replaceState.anchorAtTop, replaceState.anchorVerticalFraction) {
            mutableStateOf(false)
        }
    // The state starts visible, so the balloon appears at once on first composition and animates
    // only its exit.
    val balloonVisibility = remember { MutableTransitionState(true) }
    // Dismissal sets the flag and starts the exit animation at the same moment; the replace state
    // itself is cleared later, below.
    val requestBalloonDismiss = {
        dismissingBalloon = true
        balloonVisibility.targetState = false
    }
    // onDismissed fires as soon as dismissal begins, before the exit animation completes.
    LaunchedEffect(dismissingBalloon) {
        if (dismissingBalloon) onDismissed?.invoke()
    }
    // Outside taps routed through the shared target now dismiss this balloon with its exit
    // animation.
    LaunchedEffect(balloonOutsideTapTarget) {
        balloonOutsideTapTarget.onBalloonOutsideTap = requestBalloonDismiss
    }
    // Leaving composition unregisters the dismiss callback, so a later outside tap cannot reach a
    // balloon that is gone. Bounds are kept only when retainBoundsOnDismiss is true.
    DisposableEffect(balloonOutsideTapTarget) {
        onDispose {
            balloonOutsideTapTarget.onBalloonOutsideTap = null
            if (!retainBoundsOnDismiss) {
                balloonOutsideTapTarget.balloonBoundsInOverlay = null
            }
        }
    }
    // Waits until the transition is idle with a hidden target, meaning the exit animation has
    // fully run. Only then does it report a null replace state, so the caller does not remove the
    // balloon mid-animation.
    LaunchedEffect(balloonVisibility) {
        snapshotFlow { balloonVisibility.isIdle && !balloonVisibility.targetState }
            .first { it }
        onReplaceStateChanged(null)
    }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds(),
    ) {
        // The same open spec is used for the anchor movement, so re-anchoring and opening share
        // one animation feel.
        val animatedBalloonSpec = LocalBibleReadingAppearance.current.uiSpacing
            .actionBalloonOpenSpec<Float>()
        // The anchor center is found in pixels. With a vertical fraction, it is that fraction of
        // the max height, clamped: a max of 600 px and a fraction of 1.3 give 600 px. Otherwise it
        // is the midpoint of the horizontal selection adjustments when present, else 0 for top
        // anchoring or the full max height for bottom anchoring.
        val anchorCenterY = with(density) {
            val horizontalBounds = replaceState.horizontalSelectionBounds
            replaceState.anchorVerticalFraction
                ?.let { verticalFraction ->
                    replaceState.anchorMaxHeight.toPx() * verticalFraction.coerceIn(0f, 1f)
                }
                ?: when {
                    horizontalBounds != null ->
                        (horizontalBounds.topAdjustment.toPx() + horizontalBounds.bottomAdjustment.toPx()) / 2f
                    replaceState.anchorAtTop -> 0f
                    else -> replaceState.anchorMaxHeight.toPx()
                }
        }
        // This holds the animated anchor value. It is keyed only on anchorAtTop, so switching
        // sides jumps straight to the new center instead of sliding across the overlay.
        val initialAnchorCenterY = remember(replaceState.anchorAtTop) {
            mutableFloatStateOf(anchorCenterY)
        }
        // Each new target or max height animates from the current animated value. A change
        // mid-animation cancels the running animation and continues from where it had reached,
        // without snapping.
        LaunchedEffect(anchorCenterY, replaceState.anchorMaxHeight) {
            animate(
                initialValue = initialAnchorCenterY.floatValue,
                targetValue = anchorCenterY,
                animationSpec = animatedBalloonSpec
            ) { animatedValue, _ ->
                initialAnchorCenterY.floatValue = animatedValue
            }
        }
        // The animated pixel value is converted back to dp to cap the balloon height.
        val animatedAnchorCenterYdp = with(density) {
            initialAnchorCenterY.floatValue.toDp()
        }
        // The content description exposes a fixed tag for locating the balloon, and alignment
        // follows the anchor side.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = BridgeUiControlTestTag.FIND_REPLACE_BALLOON },
            contentAlignment =
                if (replaceState.anchorAtTop) Alignment.TopCenter else Alignment.BottomCenter
        ) {
            // The balloon's height is capped at the max anchor height minus the animated center.
            // For example, 600 dp minus a 200 dp center leaves at most 400 dp for the card.
            AnimatedVisibility(
                visibleState = balloonVisibility,
                enter = actionBalloonOpenEnterTransition(),
                exit = actionBalloonDismissExitTransition(),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = replaceState.anchorMaxHeight - animatedAnchorCenterYdp)
            ) {
                // Each reported bounds rectangle is kept locally and mirrored into the outside-tap
                // target, so taps can be checked against the balloon's current position.
                FindReplaceBalloonCard(
                    replaceState = replaceState,
                    actionModeButtonFontScalePercent = actionModeButtonFontScalePercent,
                    actionModeBalloonTextHorizontalPadding =
                        actionModeBalloonTextHorizontalPadding,
                    horizontalSelectionOverlayWidth = overlayAreaWidth,
                    onReplaceStateChanged = onReplaceStateChanged,
                    onFindReplaceEvent = onFindReplaceEvent,
                    verticalScrollState = verticalScrollState,
                    onDismissRequested = {
                        if (replaceState.canDismiss()) {
                            // The card's own dismiss request is honoured only when the replace
                            // state allows dismissal; outside taps call requestBalloonDismiss
                            // directly.
                            requestBalloonDismiss()
                        }
                    },
                    onBoundsChanged = { bounds ->
                        boundsInOverlay = bounds
                        balloonOutsideTapTarget.balloonBoundsInOverlay = bounds
                    }
                )
            }
        }

        // The tooltip sits in its own full-size, centered layer, outside the balloon's height cap.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            AnimatedTooltip(
                visibleState = remember(replaceState.replaceButtonTooltipVisible) {
                    MutableTransitionState(replaceState.replaceButtonTooltipVisible)
                },
                placementMode = TooltipPlacementMode.CursorAware,
                modifier = Modifier.semantics {
                    // A fixed tag identifies the replace-button tooltip, just as one does the
                    // balloon above.
                    contentDescription = BridgeUiControlTestTag.FIND_REPLACE_BUTTON_TOOLTIP
                },
                text = {
                    BridgeUiText(
                        text = replaceState.replaceButtonTooltipText,
                        style = MaterialTheme.typography.bodySmall,
                        color = appearance.textColor
                    )
                }
            )
        }
    }
}

// Composable Bible scroll surface: measures the viewport, feeds user scrolling,
// horizontal swipes and verse selection into the scroll controller and draws
// the prepared lines with BibleScrollCanvas.
@Composable
fun BibleScrollSurface(
    snapshot: BibleScrollLinesSnapshot,
    appearance: BibleTextAppearance,
    alternateAppearance: BibleTextAppearance,
    readerMappingTimestamp: Long = 0L,
    scrollController: BibleScrollController,
    onUserScroll: (Float) -> Float = { 0f },
    onUserScrollStarted: () -> Unit = {},
    onSmoothScrollStarted: () -> Unit = {},
    onSmoothScrollAbandoned: () -> Unit = {},
    onSmoothScrollFinished: () -> Unit = {},
    onViewportHeightChanged: (Int) -> Unit = {},
    onContentWidthChanged: (Int) -> Unit = {},
    onContentOriginXChanged: (Int) -> Unit = {},
    textPrepareEngine: BibleTextPrepareEngine,
    alternateTextPrepareEngine: BibleTextPrepareEngine? = null,
    textPrepareCache: BibleTextPrepareCache,
    alternateTextPrepareCache: BibleTextPrepareCache? = null,
    curlLinesProvider: BiblePageCurlLinesProvider? = null,
    curlRenderer: BiblePageCurlRenderer? = null,
    highlightedWordKey: BibleWordKey? = null,
    highlightedWordKind: BibleContentWordKind = BibleContentWordKind.PLAIN_WORD,
    highlightedScrollWordLocation: BibleScrollWordLocation? = null,
    findMatchHighlightBounds: List<Rect> = emptyList(),
    markupSnapshot: BibleMarkupSnapshot = BibleMarkupSnapshot(),
    showWordsHighlighting: Boolean = true,
    showRemarks: Boolean = true,
    showAnnotations: Boolean = true,
    showAnnotationBackground: Boolean = true,
    bookAnnotations: AnnotationsInBibleTextBook = AnnotationsInBibleTextBook(),
    readingPlanItem: ReadingPlanItem? = null,
    readingPlaces: List<Any> = emptyList(),
    readingPlanBookNumber: Int = ReadingPlanBookNumberUnused,
    actionModeState: BibleActionModeState = BibleActionModeState.Inactive,
    actionModeButtons: List<WindowControlButtonDescriptor> = emptyList(),
    selectIndividualWords: Boolean = false,
    remarkEditor: BibleRemarkEditorState? = null,
    footnoteViewer: BibleFootnoteViewerState? = null,
    moduleHtmlArticleBalloon: ModuleHtmlArticleBalloonLayerProps? = null,
    balloonOutsideTapTarget: BalloonOutsideTapTarget? = null,
    screenQuartersTapActions: ScreenQuartersTapActions = ScreenQuartersTapActions(),
    showPageSwipeShadows: Boolean = true,
    onQuartersTapAction: (ScreenQuarterTapAction) -> Unit = {},
    onRequestPrepare: (String) -> Unit = {},
    doubleTapSelectsToPunctuation: Boolean = false,
    longTouchStartsSelection: Boolean = true,
    recognizeGestures: Boolean = true,
    touchCompensationDp: Int = 0,
    screenSwipeVelocityThresholdDpPerSecond: Float =
        ScreenSwipeConstants.defaultSwipeVelocityThresholdDpPerSecond,
    onHorizontalSwipe: (Int, HorizontalSwipeDirection) -> Unit = { _, _ -> },
    swipeScreensEnabled: Boolean = true,
    chapterChangeFingerMoved: Boolean = false,
    onEvent: (Any) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Created once and then kept with the same identity across recompositions. The same object is
    // passed to both quartersTapGestures and BibleScrollCanvas, so both always receive the same
    // unchanged key.
    val gestureStableKey = remember { Any() }
    // Rebuilt only when one of its two inputs changes; otherwise the same instance is shared by
    // the gesture modifier and the canvas.
    val tapSettings =
        remember(doubleTapSelectsToPunctuation, touchCompensationDp) {
            BibleScrollTapSettings(doubleTapSelectsToPunctuation, touchCompensationDp)
        }
    // Reading through the delegate gives the most recently passed lambda at each recomposition.
    val currentOnQuartersTapAction by rememberUpdatedState(onQuartersTapAction)
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .then(
                    if (recognizeGestures) {
                        // Attached only while recognizeGestures is true. Horizontal swipes from
                        // this modifier are always reported with a count of 1.
                        Modifier.quartersTapGestures(
                            stableKey = gestureStableKey,
                            screenQuartersTapActions = screenQuartersTapActions,
                            tapSettings = tapSettings,
                            onQuarterTap = currentOnQuartersTapAction,
                            onHorizontalSwipe = { direction -> onHorizontalSwipe(1, direction) },
                            swipeScreensEnabled = swipeScreensEnabled,
                            screenSwipeVelocityThresholdDpPerSecond = screenSwipeVelocityThresholdDpPerSecond,
                            chapterChangeFingerMoved = chapterChangeFingerMoved,
                        )
                    } else {
                        // An empty Modifier adds no gesture handling, so taps and swipes at this
                        // level are ignored.
                        Modifier
                    },
                ),
    ) {
        val density = LocalDensity.current
        // These come from constraints, so they are pixels, whereas maxHeight and maxWidth used in
        // the effects below are Dp values.
        val viewportHeightPx = constraints.maxHeight
        val viewportWidthPx = constraints.maxWidth
        val contentOriginXPx = bibleScrollContentStartOffsetPx
        // Width left for text after the start offset and right padding, clamped to at least 1. For
        // example, a 400 px viewport with 28 px of offsets gives 372; a viewport narrower than the
        // offsets gives 1.
        val contentWidthPx =
            (viewportWidthPx - contentOriginXPx - bibleScrollTextRightPaddingPx).coerceAtLeast(1)
        // Size-dependent wiring - cheap (layout):
        LaunchedEffect(scrollController, maxHeight) {
            // Restarts whenever the controller or maxHeight changes. It passes the Dp value
            // truncated to Int and never below 1, so 640.7.dp gives 640. settleScroll runs after
            // the new size is reported.
            scrollController.onScrollAreaMeasured(maxHeight.value.toInt().coerceAtLeast(1))
            scrollController.settleScroll()
        }
        // The same truncated Dp height, with no lower clamp, so a collapsed layout reports 0.
        LaunchedEffect(onViewportHeightChanged, maxHeight) {
            onViewportHeightChanged(maxHeight.value.toInt())
        }
        // Keyed on maxWidth, but it sends the pixel width computed in this composition.
        LaunchedEffect(onContentWidthChanged, maxWidth) {
            onContentWidthChanged(contentWidthPx)
        }
        // Keyed only on the callback, so a change to the start offset alone does not re-send it.
        LaunchedEffect(onContentOriginXChanged) {
            onContentOriginXChanged(contentOriginXPx)
        }
        val currentOnUserScroll by rememberUpdatedState(onUserScroll)
        val currentOnUserScrollStarted by rememberUpdatedState(onUserScrollStarted)
        // The panel callback may consume part of the drag; only the rest moves the text.
        val draggableState =
            rememberDraggableState { pointerDeltaY ->
                currentOnUserScrollStarted()
                // The panel callback returns how much of the drag it consumed. The default
                // consumes nothing, leaving the whole delta to move the text.
                val consumedByPanel = currentOnUserScroll(pointerDeltaY)
                // For example, a 30 px downward drag of which the panel takes 10 leaves 20.
                val remaining = pointerDeltaY - consumedByPanel
                // A positive (downward) remainder lowers the draw offset. With drawOffsetPx at 500
                // and 20 remaining, the target is 480. The result is rounded to whole pixels.
                scrollController.scrollToUser((scrollController.drawOffsetPx - remaining).roundToInt())
            }
        // The current line list, read by makeVerseCurrent so that a verse jump searches the lines
        // now on screen and not those from an earlier snapshot.
        val currentSnapshotLines by rememberUpdatedState(snapshot.lines)
        // The smoothScroller and smoothScrollDurationMs values are captured as state so that
        // makeVerseCurrent always passes the controller's latest settings.
        val currentSmoothScroller by rememberUpdatedState(scrollController.smoothScroller)
        val currentSmoothScrollDurationMs by rememberUpdatedState(scrollController.smoothScrollDurationMs)
        // The three smooth-scroll lifecycle callbacks are forwarded unchanged to scrollToVerse.
        val currentOnSmoothScrollStarted by rememberUpdatedState(onSmoothScrollStarted)
        val currentOnSmoothScrollAbandoned by rememberUpdatedState(onSmoothScrollAbandoned)
        val currentOnSmoothScrollFinished by rememberUpdatedState(onSmoothScrollFinished)
        // Remembered across recompositions and starting at Rect.Zero. The current values are
        // passed to the canvas on every composition.
        var remarkBalloonBodyBounds by remember { mutableStateOf(Rect.Zero) }
        var footnoteBalloonBodyBounds by remember { mutableStateOf(Rect.Zero) }

        // Bridges a verse chosen on the canvas to the controller. It also passes the user-scroll
        // callbacks, so a verse jump can report scrolling the same way a drag does.
        fun makeVerseCurrent(chapterNumber: Int, verseNumber: Int) {
            scrollController.scrollToVerse(
                lines = currentSnapshotLines,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                smoothScroller = currentSmoothScroller,
                smoothScrollDurationMs = currentSmoothScrollDurationMs,
                onUserScrollStarted = currentOnUserScrollStarted,
                onUserScroll = currentOnUserScroll,
                onSmoothScrollStarted = currentOnSmoothScrollStarted,
                onSmoothScrollAbandoned = currentOnSmoothScrollAbandoned,
                onSmoothScrollFinished = currentOnSmoothScrollFinished,
            )
        }

        // Only vertical dragging is handled here. Horizontal swipes and taps are left to the outer
        // gesture modifier and the canvas.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .draggable(state = draggableState, orientation = Orientation.Vertical),
        ) {
            // Arguments are positional, so their order must match the canvas parameter list
            // exactly. Adding or moving one parameter shifts all the values after it.
            BibleScrollCanvas(
                snapshot,
                appearance,
                alternateAppearance,
                scrollController,
                viewportHeightPx,
                viewportWidthPx,
                contentOriginXPx,
                contentWidthPx,
                textPrepareEngine,
                density,
                highlightedWordKey,
                highlightedWordKind,
                highlightedScrollWordLocation,
                findMatchHighlightBounds,
                markupSnapshot,
                showWordsHighlighting,
                showRemarks,
                showAnnotations,
                showAnnotationBackground,
                bookAnnotations,
                readingPlanItem,
                readingPlaces,
                readingPlanBookNumber,
                actionModeState,
                selectIndividualWords,
                gestureStableKey,
                remarkEditor,
                footnoteViewer,
                remarkBalloonBodyBounds,
                footnoteBalloonBodyBounds,
                // Outside taps only matter while a module article balloon is shown.
                if (moduleHtmlArticleBalloon != null) balloonOutsideTapTarget else null,
                screenQuartersTapActions,
                currentOnQuartersTapAction,
                tapSettings,
                recognizeGestures,
                longTouchStartsSelection,
                { direction: HorizontalSwipeDirection -> onHorizontalSwipe(1, direction) },
                { verse: BibleChapterVerse -> makeVerseCurrent(verse.chapterNumber, verse.verseNumber) },
                actionModeButtons,
                onEvent,
            )
        }
    }
}

// Re-invokes BibleScrollSurface with the same arguments when its scope recomposes.
@Composable
private fun invokeBibleScrollSurface(snapshot: BibleScrollLinesSnapshot, appearance: BibleTextAppearance, alternateAppearance: BibleTextAppearance, scrollController: BibleScrollController, textContentPadding: PaddingValues, wideWindowTextLayout: WideWindowTextContentWidthLayout, savedWideWindowMaxWidthDp: Float?, contentWidthAdjustersVisible: Boolean, onWideWindowMaxWidthPreviewChanged: (Float) -> Unit, onWideWindowMaxWidthChanged: (Float) -> Unit, onContentWidthAdjustersDismissedAfterDrag: () -> Unit, savedContentScalePercentage: Int, previewContentScalePercentage: Int?, previewVisualScaleRatio: Float, onWorkspaceContentScalePreviewChanged: (Int) -> Unit, onWorkspaceContentScaleCommitted: (Int) -> Unit, studyContentScalePercentage: Int, studyContentScalePreviewPercentage: Int?, onStudyContentScalePreviewChanged: (Int) -> Unit, onStudyContentScaleCommitted: (Int) -> Unit, moduleHtmlFontsBaseUrl: String, contentScalePinchEnabled: Boolean, recognizeGestures: Boolean, longTouchStartsSelection: Boolean, pinchChangesContentScale: Boolean, onHorizontalSwipe: (Float, Float) -> Unit, contentHeightPx: Int, viewportHeightPx: Int, viewportWidthPx: Int, scrollInertiaEnabled: Boolean, scrollBarVisible: Boolean, highlightedWordKey: BibleWordKey, highlightedWordKind: BibleContentWordKind, highlightedScrollWordLocation: BibleScrollWordLocation, findMatchHighlightBounds: List<*>, textPrepareEngine: BibleTextPrepareEngine, markupSnapshot: BibleMarkupSnapshot, showWordsHighlighting: Boolean, showRemarks: Boolean, showAnnotations: Boolean, showAnnotationBackground: Boolean, bookAnnotations: AnnotationsInBibleTextBook, readingPlanItem: ReadingPlanItem, readingPlaces: List<*>, readingPlanBookNumber: Int, actionModeState: BibleActionModeState, selectIndividualWords: Boolean, gestureStableKey: Any, remarkEditor: BibleRemarkEditorState, footnoteViewer: BibleFootnoteViewerState, replacedBalloonBackEnabled: Boolean, onReplacedBalloonBack: () -> Unit, onFootnoteViewerDismissedWithoutBack: () -> Unit, showRemarkTimestamps: Boolean, remarkEditingStartMode: BibleRemarkEditingStartMode, capitalizeSentences: Boolean, recognizeModuleAbbreviationsInReferences: Boolean, autoHyperlinkBibleReferencesAsYouType: Boolean, moduleLanguage: String, moduleAbbreviation: String, recognizeBibleReferences: RecognizeBibleReferencesUseCase, smoothScrollDurationMs: Int, smoothScroller: BibleSmoothScroller, screenQuartersTapActions: ScreenQuartersTapActions, tapSettings: BibleScrollTapSettings, readingChapterNumber: Int, readingVerseNumber: Int, moduleHtmlArticleBalloon: ModuleHtmlArticleBalloonLayerProps, showControlButtonsUnderBalloon: Boolean, edgeToEdgeHost: Boolean, wordActivationMode: ModuleHtmlWordActivationMode, onWordActivated: (String) -> Unit, onEvent: (Any) -> Unit, actionModeButtons: List<*>, onUserScroll: (Float) -> Unit, onUserScrollStarted: () -> Unit, panelMotion: BibleWindowPanelMotion, onSmoothScrollStarted: () -> Unit, onSmoothScrollAbandoned: () -> Unit, onSmoothScrollFinished: () -> Unit, windowId: String, modifier: Modifier) { 
    // Every argument is passed by position, so the order here must match BibleScrollSurface's
    // parameter list exactly. Many neighbouring parameters share a type, such as contentHeightPx,
    // viewportHeightPx and viewportWidthPx (all Int) or the run of Boolean flags. If two of them
    // were swapped, the code would still compile, but the wrong values would reach the surface.
    // When a parameter is added or moved, it has to be changed in the signature above and in this
    // call at the same place.
    BibleScrollSurface(snapshot, appearance, alternateAppearance, scrollController, textContentPadding, wideWindowTextLayout, savedWideWindowMaxWidthDp, contentWidthAdjustersVisible, onWideWindowMaxWidthPreviewChanged, onWideWindowMaxWidthChanged, onContentWidthAdjustersDismissedAfterDrag, savedContentScalePercentage, previewContentScalePercentage, previewVisualScaleRatio, onWorkspaceContentScalePreviewChanged, onWorkspaceContentScaleCommitted, studyContentScalePercentage, studyContentScalePreviewPercentage, onStudyContentScalePreviewChanged, onStudyContentScaleCommitted, moduleHtmlFontsBaseUrl, contentScalePinchEnabled, recognizeGestures, longTouchStartsSelection, pinchChangesContentScale, onHorizontalSwipe, contentHeightPx, viewportHeightPx, viewportWidthPx, scrollInertiaEnabled, scrollBarVisible, highlightedWordKey, highlightedWordKind, highlightedScrollWordLocation, findMatchHighlightBounds, textPrepareEngine, markupSnapshot, showWordsHighlighting, showRemarks, showAnnotations, showAnnotationBackground, bookAnnotations, readingPlanItem, readingPlaces, readingPlanBookNumber, actionModeState, selectIndividualWords, gestureStableKey, remarkEditor, footnoteViewer, replacedBalloonBackEnabled, onReplacedBalloonBack, onFootnoteViewerDismissedWithoutBack, showRemarkTimestamps, remarkEditingStartMode, capitalizeSentences, recognizeModuleAbbreviationsInReferences, autoHyperlinkBibleReferencesAsYouType, moduleLanguage, moduleAbbreviation, recognizeBibleReferences, smoothScrollDurationMs, smoothScroller, screenQuartersTapActions, tapSettings, readingChapterNumber, readingVerseNumber, moduleHtmlArticleBalloon, showControlButtonsUnderBalloon, edgeToEdgeHost, wordActivationMode, onWordActivated, onEvent, actionModeButtons, onUserScroll, onUserScrollStarted, panelMotion, onSmoothScrollStarted, onSmoothScrollAbandoned, onSmoothScrollFinished, windowId, modifier)
}

