/*
 * Lays out a full-size Bible text area that reports its measured height, content width and content
 * origin to the caller. It turns vertical drags into positions on the scroll controller and hands
 * drawing and touch handling to BibleScrollCanvas. Callbacks and controller settings are read
 * through rememberUpdatedState, so handlers built once, such as the drag state and
 * makeVerseCurrent, use the latest values without being rebuilt. A verse picked on the canvas
 * comes back through makeVerseCurrent, which asks the controller to scroll to it using the current
 * lines and smooth-scroll settings.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupSnapshot
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeButton
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.balloon.BalloonOutsideTapTarget
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorState
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonLayerProps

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
    onUserScroll: (Float) -> Float = { it },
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
    actionModeButtons: List<BibleActionModeButton> = emptyList(),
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
                // The panel callback returns how much of the drag it consumed. The default returns
                // the whole delta, leaving nothing to move the text.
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
