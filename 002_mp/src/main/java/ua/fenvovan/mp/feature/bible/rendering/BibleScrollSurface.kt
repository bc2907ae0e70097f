/*
 * Hosts the scrollable Bible text for one window. It works out whether text gestures and keyboard
 * scrolling are allowed, then wraps every callback and changing input in rememberUpdatedState
 * holders. That lets long-lived lambdas and objects (the quarter-tap handler, the keyboard
 * shortcut actions and the user scroll connection) read current values without being rebuilt on
 * every recomposition. All of this is handed to BibleScrollSurfaceContent inside a clipped
 * BoxWithConstraints. Private helpers provide a tap modifier, the scale and width controls layer,
 * a zoom indicator that hides itself on a timer, and the find/replace balloon, whose dismissal is
 * coordinated through a shared BalloonOutsideTapTarget.
 */

/*
 * Helpers behind a scrolling Bible text surface. Each small accessor reads a Compose State or
 * MutableState at call time, so callbacks built earlier still use the latest scroller, duration,
 * lines, reading position and listeners. makeVerseCurrent finds the snapshot line for a chapter
 * and verse and passes its clamped offset to scrollToVerseTop, which starts a smooth scroll with
 * the current duration and callbacks. Screen-quarter tap actions go either to the previous-verse
 * helper or to the general text scroll helper. A user scroll cancels any smooth scroll before it
 * is reported. The preview scale layer shrinks or enlarges content pinned at its top edge and at a
 * horizontal content origin.
 */

/*
 * Lays out a full-size Bible text area that reports its measured height, content width and content
 * origin to the caller. It turns vertical drags into positions on the scroll controller and hands
 * drawing and touch handling to BibleScrollCanvas. Callbacks and controller settings are read
 * through rememberUpdatedState, so handlers built once, such as the drag state and
 * makeVerseCurrent, use the latest values without being rebuilt. A verse picked on the canvas
 * comes back through makeVerseCurrent, which asks the controller to scroll to it using the current
 * lines and smooth-scroll settings.
 */

/*
 * Provides the glue between the Bible scroll surface and its popup balloons. Balloon body
 * rectangles measured in content coordinates are moved right by the content origin before being
 * stored in shared MutableState holders, so they line up with the surface. Footnote hyperlink and
 * word taps are turned into BibleWindowUiEvent values passed to one onEvent callback.
 * BibleScrollBalloonLayer forwards the balloon props, scroll controller and line snapshot to
 * ModuleHtmlArticleBalloonLayer and routes its word hits back through that same callback.
 */

/*
 * Draws the balloon overlays (remark editor, footnote viewer and module HTML article) over the
 * Bible scroll content, lined up with the text column. A Box shifted by the content origin and
 * sized to the content width hosts each overlay, and each overlay appears only when its state or
 * props are non-null. All three share the same scroll controller, lines snapshot and viewport
 * height, so their tails and positions follow the same scrolled lines. Body bounds that the remark
 * and footnote balloons report are moved back into the surface's coordinates and written into
 * MutableState holders that the caller owns. Box stacks its children in call order, so the article
 * balloon is drawn over the footnote balloon, and that one over the remark editor.
 */

/*
 * Two private helpers for the Bible scroll surface. One is a composable that forwards every
 * argument it receives, in the same order, to BibleScrollSurface and adds no logic or state of its
 * own. The other writes a preview scale into a GraphicsLayerScope supplied by the caller. It
 * scales both axes by one ratio and pins the pivot at a horizontal pixel offset along the top
 * edge. Neither helper keeps state between calls, and they do not call each other.
 */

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
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalLayoutDirection
import ua.fenvovan.mp.feature.shortcut.WorkspaceKeyFocus
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import ua.fenvovan.mp.feature.bible.balloon.LocalBalloonOutsideTapTarget
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteBalloonOverlay
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkBalloonOverlay
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Assembles the gesture state, callback holders and shortcut registration for one Bible window,
 * then delegates all drawing to BibleScrollSurfaceContent. Almost every parameter is passed
 * straight through; only the window state, the balloon parameters, the viewport height and the
 * scroll callbacks are used here directly.
 */
@Composable
fun BibleScrollSurface(
    snapshot: BibleScrollLinesSnapshot,
    appearance: BibleTextAppearance,
    alternateAppearance: BibleTextAppearance? = null,
    scrollController: BibleScrollController,
    textContentPadding: PaddingValues,
    wideWindowTextLayout: WideWindowTextContentWidthLayout,
    savedWideWindowMaxWidthDp: Float?,
    contentWidthAdjustersVisible: Boolean,
    onWideWindowMaxWidthPreviewChanged: (Float) -> Unit,
    onWideWindowMaxWidthChanged: (Float) -> Unit,
    onContentWidthAdjustersDismissedAfterDrag: () -> Unit,
    savedContentScalePercentage: Int,
    previewContentScalePercentage: Int?,
    previewVisualScaleRatio: Float,
    onWorkspaceContentScalePreviewChanged: (Int) -> Unit,
    onWorkspaceContentScaleCommitted: (Int) -> Unit,
    studyContentScalePercentage: Int = 100,
    studyContentScalePreviewPercentage: Int? = null,
    onStudyContentScalePreviewChanged: ((Int?) -> Unit)? = { _ -> },
    onStudyContentScaleCommitted: ((Int) -> Unit)? = { _ -> },
    moduleHtmlFontsBaseUrl: String? = null,
    contentScalePinchEnabled: Boolean,
    recognizeGestures: Boolean = true,
    longTouchStartsSelection: Boolean = true,
    pinchChangesContentScale: Boolean = true,
    onHorizontalSwipe: ((animatedWindowIndex: Int, direction: HorizontalSwipeDirection) -> Unit)? = { _, _ -> },
    contentHeightPx: Int,
    viewportHeightPx: Int,
    viewportWidthPx: Int = 0,
    scrollInertiaEnabled: Boolean,
    scrollBarVisible: Boolean,
    highlightedWordKey: BibleWordKey?,
    highlightedWordKind: BibleContentWordKind?,
    highlightedScrollWordLocation: BibleScrollWordLocation? = null,
    findMatchHighlightBounds: List<BibleScrollWordContentBounds>? = emptyList(),
    textPrepareEngine: BibleTextPrepareEngine,
    markupSnapshot: BibleMarkupSnapshot,
    showWordsHighlighting: Boolean,
    showRemarks: Boolean,
    showAnnotations: Boolean = false,
    showAnnotationBackground: Boolean = false,
    bookAnnotations: AnnotationsInBibleTextBook? = AnnotationsInBibleTextBook.EMPTY,
    readingPlanItem: ReadingPlanItem? = null,
    readingPlaces: List<ReadingPlace>? = emptyList(),
    readingPlanBookNumber: Int = 0,
    actionModeState: BibleActionModeState,
    selectIndividualWords: Boolean,
    gestureStableKey: Any,
    remarkEditor: BibleRemarkEditorState? = null,
    footnoteViewer: BibleFootnoteViewerState? = null,
    replacedBalloonBackEnabled: Boolean = false,
    onReplacedBalloonBack: (() -> Unit)? = {},
    onFootnoteViewerDismissedWithoutBack: (() -> Unit)? = {},
    showRemarkTimestamps: Boolean = false,
    remarkEditingStartMode: BibleRemarkEditingStartMode? = BibleRemarkEditingStartMode.LONG_TOUCH,
    capitalizeSentences: Boolean = true,
    recognizeModuleAbbreviationsInReferences: Boolean = false,
    autoHyperlinkBibleReferencesAsYouType: Boolean = false,
    moduleLanguage: String? = "",
    moduleAbbreviation: String? = "",
    recognizeBibleReferences: RecognizeBibleReferencesUseCase? = null,
    smoothScrollDurationMs: Int = 200,
    smoothScroller: BibleSmoothScroller,
    screenQuartersTapActions: ScreenQuartersTapActions? = ScreenQuartersTapActions.DEFAULT,
    tapSettings: BibleScrollTapSettings? = BibleScrollTapSettings(),
    readingChapterNumber: Int = 0,
    readingVerseNumber: Int = 0,
    moduleHtmlArticleBalloon: ModuleHtmlArticleBalloonLayerProps? = null,
    showControlButtonsUnderBalloon: Boolean = false,
    edgeToEdgeHost: Boolean = false,
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)? = { _ -> },
    onEvent: (BibleWindowUiEvent) -> Unit,
    actionModeButtons: List<WindowControlButtonDescriptor>? = emptyList(),
    onUserScroll: (Float) -> Float,
    onUserScrollStarted: () -> Unit,
    panelMotion: BibleWindowPanelMotion,
    onSmoothScrollStarted: (() -> Unit)? = {},
    onSmoothScrollAbandoned: (() -> Unit)? = {},
    onSmoothScrollFinished: (() -> Unit)? = {},
    windowId: String? = "",
    modifier: Modifier = Modifier
) {
    // The session state is collected so that the current-window check below updates whenever the
    // session changes.
    val bibleSession = LocalBibleSession.current
    val sessionState by bibleSession.state.collectAsState()
    // Any open footnote viewer, remark editor or module HTML article balloon counts as a study
    // balloon, and a study balloon suspends text gestures beneath it.
    val studyBalloonOpen = footnoteViewer != null ||
        remarkEditor != null ||
        moduleHtmlArticleBalloon != null
    // Text gestures need both the composition-level permission and no open study balloon. Opening
    // a footnote viewer therefore turns them off even when LocalBibleTextGesturesEnabled is true.
    val bibleTextGesturesEnabled = LocalBibleTextGesturesEnabled.current && !studyBalloonOpen
    // Keyboard scrolling applies only to the current window while no remark is being edited.
    val keyboardScrollEnabled = LocalBibleTextGesturesEnabled.current &&
        remarkEditor?.isEditing != true &&
        sessionState.currentBibleWindow(windowId.orEmpty()) &&
        viewportHeightPx > 0
    // A single outside-tap target lives for the whole composition and is passed down to the
    // content. A balloon can register its dismiss callback and its bounds there, and the content
    // can route outside taps back to it.
    val balloonOutsideTapTarget = remember { BalloonOutsideTapTarget() }
    val workspaceKeyFocus = LocalWorkspaceKeyFocus.current
    // These State holders are read when a callback runs, not when it is created. Lambdas and
    // objects remembered with fixed keys therefore always call the newest callbacks without being
    // recreated.
    val currentOnUserScroll = rememberUpdatedState(onUserScroll)
    val currentOnSmoothScrollStarted = rememberUpdatedState(onSmoothScrollStarted ?: {})
    val currentOnSmoothScrollAbandoned = rememberUpdatedState(onSmoothScrollAbandoned ?: {})
    val currentOnSmoothScrollFinished = rememberUpdatedState(onSmoothScrollFinished ?: {})
    val currentFootnoteViewer = rememberUpdatedState(footnoteViewer)
    val currentSmoothScroller = rememberUpdatedState(smoothScroller)
    // The listed State holders keep the same identity across recompositions, so in practice this
    // lambda is rebuilt only when onUserScrollStarted itself changes.
    val onUserScrollStartedWithFocus = remember(
        onUserScrollStarted,
        currentSmoothScroller,
        currentOnSmoothScrollAbandoned
    ) {
        {
            // Every user scroll start goes through cancelSmoothScrollForUserScroll, so an abandoned-scroll
            // notification can follow it when a programmatic smooth scroll was active.
            cancelSmoothScrollForUserScroll(
                onUserScrollStarted,
                currentSmoothScroller,
                currentOnSmoothScrollAbandoned,
            )
        }
    }
    // The wrapped start callback is itself put in a holder, so the scroll connection and the
    // shortcut actions read the latest wrapper.
    val currentOnUserScrollStarted = rememberUpdatedState(onUserScrollStartedWithFocus)
    val currentSmoothScrollDurationMs = rememberUpdatedState(smoothScrollDurationMs)
    val currentReadingChapterNumber = rememberUpdatedState(readingChapterNumber)
    val currentReadingVerseNumber = rememberUpdatedState(readingVerseNumber)
    // Only the line list of the snapshot is tracked, so that quarter taps and shortcuts compute
    // targets against the lines currently shown.
    val currentSnapshotLines = rememberUpdatedState(snapshot.lines)
    // Apart from scrollController and viewportHeightPx, every key is a stable State holder. The
    // handler is rebuilt only when the controller or the viewport height changes, and reads
    // everything else at tap time.
    val onQuartersTapAction = remember(
        scrollController,
        viewportHeightPx,
        currentSnapshotLines,
        currentSmoothScrollDurationMs,
        currentSmoothScroller,
        currentOnUserScrollStarted,
        currentOnUserScroll,
        currentOnSmoothScrollStarted,
        currentOnSmoothScrollAbandoned,
        currentOnSmoothScrollFinished,
        currentReadingChapterNumber,
        currentReadingVerseNumber
    ) {
        { action: ScreenQuarterTapAction ->
            scrollForQuarterTapAction(
                scrollController,
                viewportHeightPx,
                currentSnapshotLines,
                currentSmoothScrollDurationMs,
                currentSmoothScroller,
                currentOnUserScrollStarted,
                currentOnUserScroll,
                currentOnSmoothScrollStarted,
                currentOnSmoothScrollAbandoned,
                currentOnSmoothScrollFinished,
                currentReadingChapterNumber,
                currentReadingVerseNumber,
                action,
            )
        }
    }
    // The content receives this holder rather than the lambda, so a rebuilt handler takes effect
    // without recomposing the gesture detectors that call it.
    val onQuartersTapActionCurrent = rememberUpdatedState(onQuartersTapAction)
    val currentKeyboardScrollEnabled = rememberUpdatedState(keyboardScrollEnabled)
    val currentViewportHeightPx = rememberUpdatedState(viewportHeightPx)
    // This is evaluated on every recomposition, so shortcut actions can check at key-press time
    // whether this window is the current one.
    val currentIsCurrentBibleWindow = rememberUpdatedState(sessionState.currentBibleWindow(windowId.orEmpty()))
    val currentActionModeState = rememberUpdatedState(actionModeState)
    val currentOnEvent = rememberUpdatedState(onEvent)
    // The shortcut actions are recreated only when the controller or the smooth scroller changes.
    // All other inputs reach them through holders, so stale captured values are avoided.
    val scrollShortcutActions = remember(scrollController, smoothScroller) {
        BibleScrollSurfaceShortcutActions(
            currentIsCurrentBibleWindowDelegate = currentIsCurrentBibleWindow,
            scrollController = scrollController,
            currentKeyboardScrollEnabledDelegate = currentKeyboardScrollEnabled,
            currentSnapshotLinesDelegate = currentSnapshotLines,
            currentViewportHeightPxDelegate = currentViewportHeightPx,
            currentReadingChapterNumberDelegate = currentReadingChapterNumber,
            currentReadingVerseNumberDelegate = currentReadingVerseNumber,
            currentSmoothScrollDurationMsDelegate = currentSmoothScrollDurationMs,
            currentSmoothScrollerDelegate = currentSmoothScroller,
            currentOnUserScrollStartedDelegate = currentOnUserScrollStarted,
            currentOnUserScrollDelegate = currentOnUserScroll,
            currentOnSmoothScrollStartedDelegate = currentOnSmoothScrollStarted,
            currentOnSmoothScrollAbandonedDelegate = currentOnSmoothScrollAbandoned,
            currentOnSmoothScrollFinishedDelegate = currentOnSmoothScrollFinished,
        )
    }
    // Registers the actions with the shortcut system, which dispatches key commands to this
    // window's scrolling.
    RegisterBibleScrollShortcutActions(scrollShortcutActions)
    // Gesture permission and inertia are passed as plain values, not holders, so they must be
    // keys. A change in either builds a fresh connection.
    val userScrollConnection = remember(
        bibleTextGesturesEnabled,
        scrollInertiaEnabled
    ) {
        BibleScrollSurfaceUserScrollConnection(
            bibleTextGesturesEnabled = bibleTextGesturesEnabled,
            currentOnUserScrollStartedDelegate = currentOnUserScrollStarted,
            currentOnUserScrollDelegate = currentOnUserScroll,
            scrollInertiaEnabled = scrollInertiaEnabled
        )
    }
    // The surface fills its parent and clips, so content that is offset or scaled during pinch or
    // panel motion is not drawn outside the window.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds(),
    ) {
        // The content receives both the raw callbacks and their holders. Composables use the raw
        // values, while effects and long-lived handlers use the holders.
        BibleScrollSurfaceContent(
            viewportHeightPx = viewportHeightPx,
            wideWindowTextLayout = wideWindowTextLayout,
            panelMotion = panelMotion,
            textContentPadding = textContentPadding,
            bibleTextGesturesEnabled = bibleTextGesturesEnabled,
            contentScalePinchEnabled = contentScalePinchEnabled,
            recognizeGestures = recognizeGestures,
            pinchChangesContentScale = pinchChangesContentScale,
            savedContentScalePercentage = savedContentScalePercentage,
            previewContentScalePercentage = previewContentScalePercentage,
            onWorkspaceContentScalePreviewChanged = onWorkspaceContentScalePreviewChanged,
            onWorkspaceContentScaleCommitted = onWorkspaceContentScaleCommitted,
            actionModeState = actionModeState,
            scrollController = scrollController,
            onHorizontalSwipe = onHorizontalSwipe,
            contentHeightPx = contentHeightPx,
            scrollBarVisible = scrollBarVisible,
            onUserScroll = onUserScroll,
            onUserScrollStarted = onUserScrollStarted,
            previewVisualScaleRatio = previewVisualScaleRatio,
            userScrollConnection = userScrollConnection,
            scrollInertiaEnabled = scrollInertiaEnabled,
            currentOnUserScrollStarted = currentOnUserScrollStarted,
            currentOnUserScroll = currentOnUserScroll,
            workspaceKeyFocus = workspaceKeyFocus,
            snapshot = snapshot,
            appearance = appearance,
            alternateAppearance = alternateAppearance,
            viewportWidthPx = viewportWidthPx,
            textPrepareEngine = textPrepareEngine,
            highlightedWordKey = highlightedWordKey,
            highlightedWordKind = highlightedWordKind,
            highlightedScrollWordLocation = highlightedScrollWordLocation,
            findMatchHighlightBounds = findMatchHighlightBounds,
            markupSnapshot = markupSnapshot,
            showWordsHighlighting = showWordsHighlighting,
            showRemarks = showRemarks,
            showAnnotations = showAnnotations,
            showAnnotationBackground = showAnnotationBackground,
            bookAnnotations = bookAnnotations,
            readingPlanItem = readingPlanItem,
            readingPlaces = readingPlaces,
            readingPlanBookNumber = readingPlanBookNumber,
            selectIndividualWords = selectIndividualWords,
            gestureStableKey = gestureStableKey,
            remarkEditor = remarkEditor,
            footnoteViewer = footnoteViewer,
            balloonOutsideTapTarget = balloonOutsideTapTarget,
            screenQuartersTapActions = screenQuartersTapActions,
            tapSettings = tapSettings,
            longTouchStartsSelection = longTouchStartsSelection,
            currentSnapshotLines = currentSnapshotLines,
            currentSmoothScroller = currentSmoothScroller,
            currentSmoothScrollDurationMs = currentSmoothScrollDurationMs,
            currentOnSmoothScrollStarted = currentOnSmoothScrollStarted,
            currentOnSmoothScrollAbandoned = currentOnSmoothScrollAbandoned,
            currentOnSmoothScrollFinished = currentOnSmoothScrollFinished,
            actionModeButtons = actionModeButtons,
            onEvent = onEvent,
            moduleHtmlArticleBalloon = moduleHtmlArticleBalloon,
            onQuartersTapAction = onQuartersTapActionCurrent,
            studyContentScalePercentage = studyContentScalePercentage,
            studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
            onStudyContentScalePreviewChanged = onStudyContentScalePreviewChanged,
            onStudyContentScaleCommitted = onStudyContentScaleCommitted,
            showRemarkTimestamps = showRemarkTimestamps,
            remarkEditingStartMode = remarkEditingStartMode,
            capitalizeSentences = capitalizeSentences,
            recognizeModuleAbbreviationsInReferences = recognizeModuleAbbreviationsInReferences,
            autoHyperlinkBibleReferencesAsYouType = autoHyperlinkBibleReferencesAsYouType,
            moduleLanguage = moduleLanguage,
            moduleAbbreviation = moduleAbbreviation,
            recognizeBibleReferences = recognizeBibleReferences,
            showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
            edgeToEdgeHost = edgeToEdgeHost,
            moduleHtmlFontsBaseUrl = moduleHtmlFontsBaseUrl,
            onFootnoteViewerDismissedWithoutBack = onFootnoteViewerDismissedWithoutBack,
            replacedBalloonBackEnabled = replacedBalloonBackEnabled,
            onReplacedBalloonBack = onReplacedBalloonBack,
            wordActivationMode = wordActivationMode,
            onWordActivated = onWordActivated,
            savedWideWindowMaxWidthDp = savedWideWindowMaxWidthDp,
            contentWidthAdjustersVisible = contentWidthAdjustersVisible,
            onWideWindowMaxWidthPreviewChanged = onWideWindowMaxWidthPreviewChanged,
            onWideWindowMaxWidthChanged = onWideWindowMaxWidthChanged,
            onContentWidthAdjustersDismissedAfterDrag = onContentWidthAdjustersDismissedAfterDrag,
        )
    }
}

/**
 * The text column of one Bible window: the canvas with the laid-out lines (the column starts after
 * the start padding and the wide-window offset), the scroll bar, the remark, footnote and article
 * balloons, the wide-window width adjusters, and the pinch that changes the content scale.
 */
@Composable
private fun BibleScrollSurfaceContent(
    viewportHeightPx: Int,
    wideWindowTextLayout: WideWindowTextContentWidthLayout,
    panelMotion: BibleWindowPanelMotion,
    textContentPadding: PaddingValues,
    bibleTextGesturesEnabled: Boolean,
    contentScalePinchEnabled: Boolean,
    recognizeGestures: Boolean,
    pinchChangesContentScale: Boolean,
    savedContentScalePercentage: Int,
    previewContentScalePercentage: Int?,
    onWorkspaceContentScalePreviewChanged: (Int) -> Unit,
    onWorkspaceContentScaleCommitted: (Int) -> Unit,
    actionModeState: BibleActionModeState,
    scrollController: BibleScrollController,
    onHorizontalSwipe: ((Int, HorizontalSwipeDirection) -> Unit)?,
    contentHeightPx: Int,
    scrollBarVisible: Boolean,
    onUserScroll: (Float) -> Float,
    onUserScrollStarted: () -> Unit,
    previewVisualScaleRatio: Float,
    userScrollConnection: BibleScrollSurfaceUserScrollConnection,
    scrollInertiaEnabled: Boolean,
    currentOnUserScrollStarted: State<() -> Unit>,
    currentOnUserScroll: State<(Float) -> Float>,
    workspaceKeyFocus: WorkspaceKeyFocus?,
    snapshot: BibleScrollLinesSnapshot,
    appearance: BibleTextAppearance,
    alternateAppearance: BibleTextAppearance?,
    viewportWidthPx: Int,
    textPrepareEngine: BibleTextPrepareEngine,
    highlightedWordKey: BibleWordKey?,
    highlightedWordKind: BibleContentWordKind?,
    highlightedScrollWordLocation: BibleScrollWordLocation?,
    findMatchHighlightBounds: List<BibleScrollWordContentBounds>?,
    markupSnapshot: BibleMarkupSnapshot,
    showWordsHighlighting: Boolean,
    showRemarks: Boolean,
    showAnnotations: Boolean,
    showAnnotationBackground: Boolean,
    bookAnnotations: AnnotationsInBibleTextBook?,
    readingPlanItem: ReadingPlanItem?,
    readingPlaces: List<ReadingPlace>?,
    readingPlanBookNumber: Int,
    selectIndividualWords: Boolean,
    gestureStableKey: Any,
    remarkEditor: BibleRemarkEditorState?,
    footnoteViewer: BibleFootnoteViewerState?,
    balloonOutsideTapTarget: BalloonOutsideTapTarget,
    screenQuartersTapActions: ScreenQuartersTapActions?,
    tapSettings: BibleScrollTapSettings?,
    longTouchStartsSelection: Boolean,
    currentSnapshotLines: State<List<BibleScrollLine>>,
    currentSmoothScroller: State<BibleSmoothScroller>,
    currentSmoothScrollDurationMs: State<Int>,
    currentOnSmoothScrollStarted: State<() -> Unit>,
    currentOnSmoothScrollAbandoned: State<() -> Unit>,
    currentOnSmoothScrollFinished: State<() -> Unit>,
    actionModeButtons: List<WindowControlButtonDescriptor>?,
    onEvent: (BibleWindowUiEvent) -> Unit,
    moduleHtmlArticleBalloon: ModuleHtmlArticleBalloonLayerProps?,
    onQuartersTapAction: State<(ScreenQuarterTapAction) -> Unit>,
    studyContentScalePercentage: Int,
    studyContentScalePreviewPercentage: Int?,
    onStudyContentScalePreviewChanged: ((Int?) -> Unit)?,
    onStudyContentScaleCommitted: ((Int) -> Unit)?,
    showRemarkTimestamps: Boolean,
    remarkEditingStartMode: BibleRemarkEditingStartMode?,
    capitalizeSentences: Boolean,
    recognizeModuleAbbreviationsInReferences: Boolean,
    autoHyperlinkBibleReferencesAsYouType: Boolean,
    moduleLanguage: String?,
    moduleAbbreviation: String?,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    showControlButtonsUnderBalloon: Boolean,
    edgeToEdgeHost: Boolean,
    moduleHtmlFontsBaseUrl: String?,
    onFootnoteViewerDismissedWithoutBack: (() -> Unit)?,
    replacedBalloonBackEnabled: Boolean,
    onReplacedBalloonBack: (() -> Unit)?,
    wordActivationMode: ModuleHtmlWordActivationMode?,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)?,
    savedWideWindowMaxWidthDp: Float?,
    contentWidthAdjustersVisible: Boolean,
    onWideWindowMaxWidthPreviewChanged: (Float) -> Unit,
    onWideWindowMaxWidthChanged: (Float) -> Unit,
    onContentWidthAdjustersDismissedAfterDrag: () -> Unit,
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // The column starts after the start padding and, in a wide window, after the centring offset.
    val contentOriginXPx =
        with(density) { textContentPadding.calculateStartPadding(layoutDirection).roundToPx() } +
            wideWindowTextLayout.contentOffsetXPx
    val contentWidthPx = wideWindowTextLayout.contentWidthPx.coerceAtLeast(1)
    val remarkBalloonBodyBounds = remember { mutableStateOf<Rect?>(null) }
    val footnoteBalloonBodyBounds = remember { mutableStateOf<Rect?>(null) }
    val swipe = onHorizontalSwipe ?: { _, _ -> }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                top = textContentPadding.calculateTopPadding(),
                bottom = textContentPadding.calculateBottomPadding(),
            )
            .nestedScroll(userScrollConnection)
            // A press in the text hands key focus back to the workspace shortcuts.
            .pointerInput(workspaceKeyFocus) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type == PointerEventType.Release) workspaceKeyFocus?.focusWorkspace()
                    }
                }
            }
            .bibleContentScalePinchGestures(
                enabled = bibleTextGesturesEnabled && contentScalePinchEnabled && pinchChangesContentScale,
                savedPercentage = savedContentScalePercentage,
                previewPercentage = previewContentScalePercentage,
                onPreviewPercentageChanged = { percentage -> percentage?.let(onWorkspaceContentScalePreviewChanged) },
                onPercentageCommitted = onWorkspaceContentScaleCommitted,
                twoFingerSwipeEnabled = bibleTextGesturesEnabled && recognizeGestures,
                scrollController = scrollController,
                onTwoFingerSwipe = { direction -> forwardTwoFingerSwipe(swipe, direction) },
            ),
    ) {
        BibleScrollCanvas(
            snapshot = snapshot,
            appearance = appearance,
            alternateAppearance = alternateAppearance,
            controller = scrollController,
            viewportHeightPx = viewportHeightPx,
            viewportWidthPx = viewportWidthPx,
            contentOriginXPx = contentOriginXPx,
            contentWidthPx = contentWidthPx,
            textPrepareEngine = textPrepareEngine,
            density = density,
            highlightedWordKey = highlightedWordKey,
            highlightedWordKind = highlightedWordKind,
            highlightedScrollWordLocation = highlightedScrollWordLocation,
            findMatchHighlightBounds = findMatchHighlightBounds.orEmpty(),
            markupSnapshot = markupSnapshot,
            showWordsHighlighting = showWordsHighlighting,
            showRemarks = showRemarks,
            showAnnotations = showAnnotations,
            showAnnotationBackground = showAnnotationBackground,
            bookAnnotations = bookAnnotations ?: AnnotationsInBibleTextBook.EMPTY,
            readingPlanItem = readingPlanItem,
            readingPlaces = readingPlaces.orEmpty(),
            readingPlanBookNumber = readingPlanBookNumber,
            actionModeState = actionModeState,
            selectIndividualWords = selectIndividualWords,
            gestureStableKey = gestureStableKey,
            remarkEditor = remarkEditor,
            footnoteViewer = footnoteViewer,
            remarkBalloonBodyBounds = remarkBalloonBodyBounds(remarkBalloonBodyBounds),
            footnoteBalloonBodyBounds = footnoteBalloonBodyBounds(footnoteBalloonBodyBounds),
            // Outside taps only matter while a module article balloon is shown.
            articleBalloonOutsideTapTarget = if (moduleHtmlArticleBalloon != null) balloonOutsideTapTarget else null,
            screenQuartersTapActions = screenQuartersTapActions ?: ScreenQuartersTapActions.DEFAULT,
            onQuartersTapAction = { action -> onQuartersTapAction(onQuartersTapAction)(action) },
            tapSettings = tapSettings ?: BibleScrollTapSettings(),
            recognizeGestures = recognizeGestures,
            longTouchStartsSelection = longTouchStartsSelection,
            onOneFingerHorizontalSwipe = { direction -> swipe(1, direction) },
            onMakeVerseCurrent = { verse ->
                makeVerseCurrent(
                    scrollController,
                    currentSnapshotLines,
                    currentSmoothScroller,
                    currentSmoothScrollDurationMs,
                    currentOnUserScrollStarted,
                    currentOnUserScroll,
                    currentOnSmoothScrollStarted,
                    currentOnSmoothScrollAbandoned,
                    currentOnSmoothScrollFinished,
                    verse.chapterNumber,
                    verse.verseNumber,
                )
            },
            actionModeButtons = actionModeButtons.orEmpty(),
            onEvent = onEvent,
            modifier = Modifier.biblePreviewScaleLayer(previewVisualScaleRatio, contentOriginXPx.toFloat()),
        )
        if (scrollBarVisible) {
            BibleScrollBar(
                scrollController = scrollController,
                contentHeightPx = contentHeightPx,
                viewportHeightPx = viewportHeightPx,
                modifier = Modifier.align(Alignment.TopEnd),
                onUserScroll = onUserScroll,
                onUserScrollStarted = onUserScrollStarted,
            )
        }
        BibleScrollSurfaceOverlays(
            contentOriginXPx = contentOriginXPx,
            density = density,
            contentWidthPx = contentWidthPx,
            scrollController = scrollController,
            scrollViewportHeightPx = viewportHeightPx,
            remarkEditor = remarkEditor,
            footnoteViewer = footnoteViewer,
            moduleHtmlArticleBalloon = moduleHtmlArticleBalloon,
            snapshot = snapshot,
            studyContentScalePercentage = studyContentScalePercentage,
            studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
            pinchChangesContentScale = pinchChangesContentScale,
            onStudyContentScalePreviewChanged = onStudyContentScalePreviewChanged ?: {},
            onStudyContentScaleCommitted = onStudyContentScaleCommitted ?: {},
            showRemarkTimestamps = showRemarkTimestamps,
            remarkEditingStartMode = remarkEditingStartMode ?: BibleRemarkEditingStartMode.LONG_TOUCH,
            capitalizeSentences = capitalizeSentences,
            recognizeModuleAbbreviationsInReferences = recognizeModuleAbbreviationsInReferences,
            autoHyperlinkBibleReferencesAsYouType = autoHyperlinkBibleReferencesAsYouType,
            moduleLanguage = moduleLanguage,
            moduleAbbreviation = moduleAbbreviation.orEmpty(),
            recognizeBibleReferences = recognizeBibleReferences,
            onEvent = onEvent,
            showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
            edgeToEdgeHost = edgeToEdgeHost,
            remarkBalloonBodyBoundsDelegate = remarkBalloonBodyBounds,
            savedContentScalePercentage = savedContentScalePercentage,
            previewContentScalePercentage = previewContentScalePercentage,
            onWorkspaceContentScalePreviewChanged = { percentage -> percentage?.let(onWorkspaceContentScalePreviewChanged) },
            onWorkspaceContentScaleCommitted = onWorkspaceContentScaleCommitted,
            moduleHtmlFontsBaseUrl = moduleHtmlFontsBaseUrl,
            onFootnoteViewerDismissedWithoutBack = onFootnoteViewerDismissedWithoutBack ?: {},
            replacedBalloonBackEnabled = replacedBalloonBackEnabled,
            onReplacedBalloonBack = onReplacedBalloonBack ?: {},
            wordActivationMode = wordActivationMode,
            onWordActivated = onWordActivated ?: {},
            footnoteBalloonBodyBoundsDelegate = footnoteBalloonBodyBounds,
            balloonOutsideTapTarget = balloonOutsideTapTarget,
        )
        WideWindowTextContentWidthAdjusters(
            layout = wideWindowTextLayout,
            savedMaxWidthDp = savedWideWindowMaxWidthDp,
            visible = bibleTextGesturesEnabled && contentWidthAdjustersVisible,
            onPreviewMaxWidthChanged = { widthDp -> widthDp?.let(onWideWindowMaxWidthPreviewChanged) },
            onMaxWidthChanged = onWideWindowMaxWidthChanged,
            onDismissedAfterDrag = onContentWidthAdjustersDismissedAfterDrag,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Reports a user scroll start and, when the active scroller is a ProgrammaticBibleSmoothScroller,
 * reports the smooth scroll as abandoned as well. For any other scroller type only
 * onUserScrollStarted runs.
 */
private fun focusUserScrollStarted(
    onUserScrollStarted: () -> Unit,
    currentSmoothScroller: State<BibleSmoothScroller>,
    currentOnSmoothScrollAbandoned: State<() -> Unit>,
) {
    // The scroller type is read before the start callback runs, so the decision reflects the
    // scroller that was active when the user began scrolling.
    val userScrollCancelsSmoothScroll =
        currentSmoothScroller.value.isAnimating
    // The start notification always comes before the abandoned notification, so listeners see the
    // user scroll begin before the programmatic one is dropped.
    onUserScrollStarted()
    if (userScrollCancelsSmoothScroll) {
        currentOnSmoothScrollAbandoned.value.invoke()
    }
}

// Scales the preview around the content origin; a ratio of 1 leaves the modifier untouched.
private fun Modifier.biblePreviewScaleLayer(
    ratio: Float,
    contentOriginXPx: Float,
): Modifier {
    if (ratio == 1f) {
        return this
    }
    return this.graphicsLayer {
        // TransformOrigin takes fractions of the layer size, so the pixel origin is divided by the
        // width: with a width of 1000 and an origin of 200 the pivot is 0.2. The vertical fraction
        // 0 pins the top edge, so scaled content never moves away from the top.
        transformOrigin = TransformOrigin(contentOriginXPx / size.width, 0f)
        // The same ratio on both axes keeps the text's aspect ratio, so glyphs are not stretched.
        scaleX = ratio
        scaleY = ratio
    }
}

/**
 * Reads the balloon bounds from a MutableState shared with its writer. Because this is snapshot
 * state, a Compose reader of the value is recomposed when the setter below stores a new Rect or
 * null.
 */
private fun remarkBalloonBodyBounds(remarkBalloonBodyBoundsDelegate: MutableState<Rect?>): Rect? =
    remarkBalloonBodyBoundsDelegate.value

/**
 * Stores the measured balloon body bounds; null means no bounds are known.
 */
private fun setRemarkBalloonBodyBounds(remarkBalloonBodyBoundsDelegate: MutableState<Rect?>, rect: Rect?) {
    remarkBalloonBodyBoundsDelegate.value = rect
}

private fun footnoteBalloonBodyBounds(footnoteBalloonBodyBoundsDelegate: MutableState<Rect?>): Rect? =
    footnoteBalloonBodyBoundsDelegate.value

private fun setFootnoteBalloonBodyBounds(footnoteBalloonBodyBoundsDelegate: MutableState<Rect?>, rect: Rect?) {
    footnoteBalloonBodyBoundsDelegate.value = rect
}

/**
 * All the accessors in this pattern return .value at the moment they are called, not when an
 * enclosing lambda was created, so long-lived gesture or scroll callbacks see the latest session
 * and listeners.
 */
private fun sessionState(sessionStateDelegate: State<BibleSessionState>): BibleSessionState =
    sessionStateDelegate.value

private fun currentOnUserScroll(currentOnUserScrollDelegate: State<(Float) -> Float>): (Float) -> Float =
    currentOnUserScrollDelegate.value

private fun currentOnSmoothScrollStarted(currentOnSmoothScrollStartedDelegate: State<() -> Unit>): () -> Unit =
    currentOnSmoothScrollStartedDelegate.value

private fun currentOnSmoothScrollAbandoned(currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>): () -> Unit =
    currentOnSmoothScrollAbandonedDelegate.value

private fun currentOnSmoothScrollFinished(currentOnSmoothScrollFinishedDelegate: State<() -> Unit>): () -> Unit =
    currentOnSmoothScrollFinishedDelegate.value

private fun currentFootnoteViewer(
    currentFootnoteViewerDelegate: State<BibleFootnoteViewerState>,
): BibleFootnoteViewerState = currentFootnoteViewerDelegate.value

private fun currentSmoothScroller(currentSmoothScrollerDelegate: State<BibleSmoothScroller>): BibleSmoothScroller =
    currentSmoothScrollerDelegate.value

private fun currentOnUserScrollStarted(currentOnUserScrollStartedDelegate: State<() -> Unit>): () -> Unit =
    currentOnUserScrollStartedDelegate.value

private fun currentSmoothScrollDurationMs(currentSmoothScrollDurationMsDelegate: State<Int>): Int =
    currentSmoothScrollDurationMsDelegate.value

private fun currentReadingChapterNumber(currentReadingChapterNumberDelegate: State<Int>): Int =
    currentReadingChapterNumberDelegate.value

private fun currentReadingVerseNumber(currentReadingVerseNumberDelegate: State<Int>): Int =
    currentReadingVerseNumberDelegate.value

private fun currentSnapshotLines(currentSnapshotLinesDelegate: State<List<BibleScrollLine>>): List<BibleScrollLine> =
    currentSnapshotLinesDelegate.value

private fun onQuartersTapAction(
    onQuartersTapActionDelegate: State<(ScreenQuarterTapAction) -> Unit>,
): (ScreenQuarterTapAction) -> Unit = onQuartersTapActionDelegate.value

private fun currentKeyboardScrollEnabled(currentKeyboardScrollEnabledDelegate: State<Boolean>): Boolean =
    currentKeyboardScrollEnabledDelegate.value

private fun currentViewportHeightPx(currentViewportHeightPxDelegate: State<Int>): Int =
    currentViewportHeightPxDelegate.value

private fun currentIsCurrentBibleWindow(currentIsCurrentBibleWindowDelegate: State<Boolean>): Boolean =
    currentIsCurrentBibleWindowDelegate.value

private fun currentActionModeState(currentActionModeStateDelegate: State<BibleActionModeState>): BibleActionModeState =
    currentActionModeStateDelegate.value

private fun currentOnEvent(
    currentOnEventDelegate: State<(BibleWindowUiEvent) -> Unit>,
): (BibleWindowUiEvent) -> Unit = currentOnEventDelegate.value

/**
 * Starts a smooth scroll to an offset the caller has already clamped. The scroller, duration and
 * all five callbacks are read fresh on each call, so a settings change made between two scrolls
 * applies to the next one.
 */
private fun scrollToVerseTop(
    scrollController: BibleScrollController,
    currentSmoothScrollerDelegate: State<BibleSmoothScroller>,
    currentSmoothScrollDurationMsDelegate: State<Int>,
    currentOnUserScrollStartedDelegate: State<() -> Unit>,
    currentOnUserScrollDelegate: State<(Float) -> Float>,
    currentOnSmoothScrollStartedDelegate: State<() -> Unit>,
    currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>,
    currentOnSmoothScrollFinishedDelegate: State<() -> Unit>,
    targetScrollY: Int,
) {
    currentSmoothScroller(currentSmoothScrollerDelegate).smoothScrollTo(
        scrollController = scrollController,
        targetScrollY = targetScrollY,
        durationMs = currentSmoothScrollDurationMs(currentSmoothScrollDurationMsDelegate),
        onUserScrollStarted = currentOnUserScrollStarted(currentOnUserScrollStartedDelegate),
        onUserScroll = currentOnUserScroll(currentOnUserScrollDelegate),
        onSmoothScrollStarted = currentOnSmoothScrollStarted(currentOnSmoothScrollStartedDelegate),
        onSmoothScrollAbandoned = currentOnSmoothScrollAbandoned(currentOnSmoothScrollAbandonedDelegate),
        onSmoothScrollFinished = currentOnSmoothScrollFinished(currentOnSmoothScrollFinishedDelegate),
    )
}

private fun makeVerseCurrent(
    scrollController: BibleScrollController,
    currentSnapshotLinesDelegate: State<List<BibleScrollLine>>,
    currentSmoothScrollerDelegate: State<BibleSmoothScroller>,
    currentSmoothScrollDurationMsDelegate: State<Int>,
    currentOnUserScrollStartedDelegate: State<() -> Unit>,
    currentOnUserScrollDelegate: State<(Float) -> Float>,
    currentOnSmoothScrollStartedDelegate: State<() -> Unit>,
    currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>,
    currentOnSmoothScrollFinishedDelegate: State<() -> Unit>,
    chapterNumber: Int,
    verseNumber: Int?,
) {
    // Lines are searched in snapshot order and the first match wins. If no line matches, for
    // example because the chapter is not in the current snapshot, the function returns without
    // scrolling.
    val verseLine = currentSnapshotLines(currentSnapshotLinesDelegate).firstOrNull { line ->
        if (verseNumber == null) {
            // Without a verse, the first line holding any word of the chapter is used.
            line.words.any {
                it.chapterNumber == chapterNumber
            }
        } else {
            // With a verse given, the line must hold that exact chapter and verse, not only any
            // word of the chapter.
            line.containsChapterAndVerse(
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
            )
        }
    } ?: return
    // The upper bound is raised to at least 0 because coerceIn throws when its maximum is below
    // its minimum. Content shorter than the viewport could otherwise report a negative maxScrollY.
    val maximumScrollY = scrollController.maxScrollY.coerceAtLeast(minimumValue = 0)
    // The clamp keeps the target inside the scrollable range. With a line at scrollY 3000 and a
    // maximum of 2500, the scroll stops at 2500, so a verse near the end cannot reach the top of
    // the viewport.
    scrollToVerseTop(
        scrollController,
        currentSmoothScrollerDelegate,
        currentSmoothScrollDurationMsDelegate,
        currentOnUserScrollStartedDelegate,
        currentOnUserScrollDelegate,
        currentOnSmoothScrollStartedDelegate,
        currentOnSmoothScrollAbandonedDelegate,
        currentOnSmoothScrollFinishedDelegate,
        targetScrollY = verseLine.scrollY.coerceIn(
            minimumValue = 0,
            maximumValue = maximumScrollY,
        ),
    )
}

private fun ignoreOptionalIntValue(
    value: Int?,
) {
}

private fun ignoreIntValue(
    value: Int,
) {
}

private fun ignoreHorizontalSwipe(
    index: Int,
    direction: HorizontalSwipeDirection,
) {
}

private fun ignoreWordActivation(
    activation: ModuleHtmlWordActivation,
) {
}

// A user scroll interrupts any running smooth scroll before being reported.
private fun cancelSmoothScrollForUserScroll(
    onUserScrollStarted: () -> Unit,
    currentSmoothScrollerDelegate: State<BibleSmoothScroller>,
    currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>,
) {
    // Cancelling comes first so the smooth scroller stops driving the controller before
    // user-scroll handling starts; otherwise the two could fight over the position.
    val wasAnimating = currentSmoothScroller(currentSmoothScrollerDelegate).isAnimating
    currentSmoothScroller(currentSmoothScrollerDelegate).cancel()

    // The start is reported first, and the programmatic scroll is reported as abandoned only when
    // one was running, so listeners see the hand-over in that order.
    onUserScrollStarted()
    if (wasAnimating) {
        currentOnSmoothScrollAbandoned(currentOnSmoothScrollAbandonedDelegate)()
    }
}

/**
 * Turns a screen-quarter tap action into a scroll. The latest lines, duration, scroller, reading
 * position and callbacks are all read when the tap happens.
 */
private fun scrollForQuarterTapAction(
    scrollController: BibleScrollController,
    viewportHeightPx: Int,
    currentSnapshotLinesDelegate: State<List<BibleScrollLine>>,
    currentSmoothScrollDurationMsDelegate: State<Int>,
    currentSmoothScrollerDelegate: State<BibleSmoothScroller>,
    currentOnUserScrollStartedDelegate: State<() -> Unit>,
    currentOnUserScrollDelegate: State<(Float) -> Float>,
    currentOnSmoothScrollStartedDelegate: State<() -> Unit>,
    currentOnSmoothScrollAbandonedDelegate: State<() -> Unit>,
    currentOnSmoothScrollFinishedDelegate: State<() -> Unit>,
    currentReadingChapterNumberDelegate: State<Int>,
    currentReadingVerseNumberDelegate: State<Int>,
    action: ScreenQuarterTapAction,
) {
    // A NONE action scrolls nothing and fires no callbacks.
    if (action == ScreenQuarterTapAction.NONE) {
        return
    }

    // The previous-verse action goes to its own helper, which gets neither a viewport height nor
    // the current reading position.
    if (action == ScreenQuarterTapAction.PREVIOUS_VERSE) {
        applyBibleVerseStartOrPreviousScroll(
            scrollController = scrollController,
            lines = currentSnapshotLines(currentSnapshotLinesDelegate),
            smoothScrollDurationMs = currentSmoothScrollDurationMs(currentSmoothScrollDurationMsDelegate),
            smoothScroller = currentSmoothScroller(currentSmoothScrollerDelegate),
            onUserScrollStarted = currentOnUserScrollStarted(currentOnUserScrollStartedDelegate),
            onUserScroll = currentOnUserScroll(currentOnUserScrollDelegate),
            onSmoothScrollStarted = currentOnSmoothScrollStarted(currentOnSmoothScrollStartedDelegate),
            onSmoothScrollAbandoned = currentOnSmoothScrollAbandoned(currentOnSmoothScrollAbandonedDelegate),
            onSmoothScrollFinished = currentOnSmoothScrollFinished(currentOnSmoothScrollFinishedDelegate),
        )
        // Returning here keeps a previous-verse tap from also falling through to the general
        // scroll below.
        return
    }
        // Every other action uses the general helper. The direction, and whether the scroll aligns
        // to verses, both come from the action. The current chapter and verse are passed so that a
        // verse-aligned scroll can work from the reading position.
        applyBibleTextScroll(
            scrollController = scrollController,
            lines = currentSnapshotLines(currentSnapshotLinesDelegate),
            // Falls back to the given height while the controller reports no visible height.
            viewportHeightPx = scrollController.visibleViewportHeightPx
                .takeIf { it > 0 }
                ?: viewportHeightPx,
            direction = action.scrollDirection(),
            scrollByVerse = action.scrollsByVerse(),
            chapterNumber = currentReadingChapterNumber(currentReadingChapterNumberDelegate),
            verseNumber = currentReadingVerseNumber(currentReadingVerseNumberDelegate),
            smoothScrollDurationMs = currentSmoothScrollDurationMs(currentSmoothScrollDurationMsDelegate),
            smoothScroller = currentSmoothScroller(currentSmoothScrollerDelegate),
            onUserScrollStarted = currentOnUserScrollStarted(currentOnUserScrollStartedDelegate),
            onUserScroll = currentOnUserScroll(currentOnUserScrollDelegate),
            onSmoothScrollStarted = currentOnSmoothScrollStarted(currentOnSmoothScrollStartedDelegate),
            onSmoothScrollAbandoned = currentOnSmoothScrollAbandoned(currentOnSmoothScrollAbandonedDelegate),
            onSmoothScrollFinished = currentOnSmoothScrollFinished(currentOnSmoothScrollFinishedDelegate),
        )
}

private fun forwardTwoFingerSwipe(
    onHorizontalSwipe: (Int, HorizontalSwipeDirection) -> Unit,
    direction: HorizontalSwipeDirection,
) {
    // Forwards the swipe direction unchanged, with the constant first argument 2 as the only other
    // value passed to the callback.
    onHorizontalSwipe(
        2,
        direction,
    )
}

/**
 * Builds an offset that moves only along x by the content origin; y is always zero.
 */
private fun Density.contentOriginOffset(contentOriginXPx: Int): IntOffset = IntOffset(contentOriginXPx, 0)

/**
 * A null bounds stays null, so the stored footnote rectangle is cleared rather than shifted. For
 * example, left 10 and right 50 with an origin of 24 become 34 and 74, while top and bottom stay
 * the same.
 */
private fun shiftFootnoteBalloonBounds(
    contentOriginXPx: Int,
    footnoteBalloonBodyBounds: MutableState<Rect?>,
    bounds: Rect?,
) {
    setFootnoteBalloonBodyBounds(
        footnoteBalloonBodyBoundsDelegate = footnoteBalloonBodyBounds,
        rect = bounds?.let {
            Rect(
                left = it.left + contentOriginXPx,
                top = it.top,
                right = it.right + contentOriginXPx,
                bottom = it.bottom,
            )
        },
    )
}

/**
 * Same horizontal shift as for footnotes, but bounds is never null here, so the remark rectangle
 * is always replaced and never cleared.
 */
private fun shiftRemarkBalloonBounds(
    contentOriginXPx: Int,
    remarkBalloonBodyBounds: MutableState<Rect?>,
    bounds: Rect,
) {
    setRemarkBalloonBodyBounds(
        remarkBalloonBodyBoundsDelegate = remarkBalloonBodyBounds,
        rect = Rect(
            left = bounds.left + contentOriginXPx,
            top = bounds.top,
            right = bounds.right + contentOriginXPx,
            bottom = bounds.bottom,
        ),
    )
}

/**
 * Each footnote link kind maps to its own event type, so whoever handles onEvent decides how to
 * navigate.
 */
private fun footnoteCommentaryHyperlinkActivated(
    onEvent: (BibleWindowUiEvent) -> Unit,
    moduleAbbreviation: String?,
    reference: BibleReference,
) {
    onEvent(BibleWindowUiEvent.FootnoteCommentaryHyperlinkActivated(moduleAbbreviation, reference))
}

private fun footnoteBibleHyperlinkActivated(
    onEvent: (BibleWindowUiEvent) -> Unit,
    reference: BibleReference,
) {
    onEvent(BibleWindowUiEvent.FootnoteBibleHyperlinkActivated(reference))
}

private fun footnoteDictionaryHyperlinkActivated(
    onEvent: (BibleWindowUiEvent) -> Unit,
    topic: String,
) {
    onEvent(BibleWindowUiEvent.FootnoteDictionaryHyperlinkActivated(topic))
}

/**
 * Every word hit coming from a balloon is reported as a TAP activation, whatever gesture produced
 * it.
 */
private fun wordHitActivated(onEvent: (BibleWindowUiEvent) -> Unit, hit: BibleScrollWordHit) {
    activateBibleScrollWordHit(
        hit = hit,
        activationType = BibleContentWordActivationType.TAP,
        onEvent = onEvent,
    )
}

@Composable
private fun BibleScrollBalloonLayer(
    balloonProps: ModuleHtmlArticleBalloonLayerProps,
    scrollController: BibleScrollController,
    snapshot: BibleScrollLinesSnapshot,
    contentWidthPx: Int,
    balloonViewportHeightPx: Int,
    onEvent: (BibleWindowUiEvent) -> Unit,
    replacedBalloonBackEnabled: Boolean,
    onReplacedBalloonBack: () -> Unit,
) {
    // Keyed on onEvent, so the same lambda instance is kept across recompositions until the
    // callback itself changes.
    val onWordHit = androidx.compose.runtime.remember(onEvent) {
        { hit: BibleScrollWordHit ->
            wordHitActivated(onEvent, hit)
        }
    }
    ModuleHtmlArticleBalloonLayer(
        commentaryRequest = balloonProps.commentaryRequest,
        dictionaryRequests = balloonProps.dictionaryRequests,
        dependencies = balloonProps.dependencies,
        actions = balloonProps.actions,
        scrollController = scrollController,
        snapshot = snapshot,
        // Balloon line breaks use the full column width, not minus `bibleContentOriginXPx`.
        contentWidthPx = contentWidthPx,
        viewportWidthPx = contentWidthPx,
        viewportHeightPx = balloonViewportHeightPx,
        dictionaryModuleQuickSelectionInput = balloonProps.dictionaryModuleQuickSelectionInput,
        studyContentScalePercentage = balloonProps.studyContentScalePercentage,
        studyContentScalePreviewPercentage = balloonProps.studyContentScalePreviewPercentage,
        pinchChangesContentScale = balloonProps.pinchChangesContentScale,
        edgeToEdgeHost = balloonProps.edgeToEdgeHost,
        showControlButtonsUnderBalloon = balloonProps.showControlButtonsUnderBalloon,
        commentaryOverDictionary = balloonProps.commentaryOverDictionary,
        commentaryTtsHighlightPlainTextRange = balloonProps.commentaryTtsHighlightPlainTextRange,
    )
}

/**
 * Builds a purely horizontal pixel offset with y fixed at 0, so the overlay only moves sideways.
 * The Density receiver lets it be called directly inside the Modifier.offset lambda, which runs
 * with Density as its receiver.
 */
private fun Density.startPaddingOffset(
    startPaddingPx: Int,
): IntOffset = IntOffset(
    x = startPaddingPx,
    y = 0,
)

/**
 * Pixel values (contentOriginXPx, contentWidthPx, scrollViewportHeightPx) describe the content
 * column inside the surface. Each nullable state or props argument switches its overlay on or off
 * independently, and all three can be present at once. The two MutableState<Rect?> holders are
 * written here and read elsewhere. They keep their last value when a balloon disappears, because
 * nothing in this function clears them.
 */
@Composable
private fun BibleScrollSurfaceOverlays(
    contentOriginXPx: Int,
    density: Density,
    contentWidthPx: Int,
    scrollController: BibleScrollController,
    scrollViewportHeightPx: Int,
    remarkEditor: BibleRemarkEditorState?,
    footnoteViewer: BibleFootnoteViewerState?,
    moduleHtmlArticleBalloon: ModuleHtmlArticleBalloonLayerProps?,
    snapshot: BibleScrollLinesSnapshot,
    studyContentScalePercentage: Int,
    studyContentScalePreviewPercentage: Int?,
    pinchChangesContentScale: Boolean,
    onStudyContentScalePreviewChanged: (Int?) -> Unit,
    onStudyContentScaleCommitted: (Int) -> Unit,
    showRemarkTimestamps: Boolean,
    remarkEditingStartMode: BibleRemarkEditingStartMode,
    capitalizeSentences: Boolean,
    recognizeModuleAbbreviationsInReferences: Boolean,
    autoHyperlinkBibleReferencesAsYouType: Boolean,
    moduleLanguage: String?,
    moduleAbbreviation: String,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    onEvent: (BibleWindowUiEvent) -> Unit,
    showControlButtonsUnderBalloon: Boolean,
    edgeToEdgeHost: Boolean,
    remarkBalloonBodyBoundsDelegate: MutableState<Rect?>,
    savedContentScalePercentage: Int,
    previewContentScalePercentage: Int?,
    onWorkspaceContentScalePreviewChanged: (Int?) -> Unit,
    onWorkspaceContentScaleCommitted: (Int) -> Unit,
    moduleHtmlFontsBaseUrl: String?,
    onFootnoteViewerDismissedWithoutBack: () -> Unit,
    replacedBalloonBackEnabled: Boolean,
    onReplacedBalloonBack: () -> Unit,
    wordActivationMode: ModuleHtmlWordActivationMode?,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit,
    footnoteBalloonBodyBoundsDelegate: MutableState<Rect?>,
    balloonOutsideTapTarget: BalloonOutsideTapTarget?,
) {
    Box(
        // Keep the overlay horizontally aligned with the content origin.
        modifier = Modifier
            .offset { startPaddingOffset(contentOriginXPx) }
            .width(
                with(density) {
                    // width takes Dp, so the pixel width is converted with the same density that
                    // lays out the content, which keeps the overlay exactly as wide as the column.
                    // For example, 1080 px at density 2.75 gives about 392.7 dp, which lays out
                    // back to 1080 px.
                    contentWidthPx.toDp()
                },
            )
            .fillMaxHeight(),
    ) {
        // Prefer the scroller's visible viewport height; fall back to the measured viewport height
        // when it is not positive.
        val balloonViewportHeightPx = scrollController.visibleViewportHeightPx
            .takeIf { it > 0 }
            ?: scrollViewportHeightPx
        // The remark editor always uses the study content scale and its callbacks. The content's
        // right edge (contentWidthPx) is passed as the fallback tail x, in content coordinates.
        remarkEditor?.let { current ->
            BibleRemarkBalloonOverlay(
                editorState = current,
                snapshot = snapshot,
                scrollController = scrollController,
                viewportWidthPx = contentWidthPx,
                contentWidthPx = contentWidthPx,
                viewportHeightPx = balloonViewportHeightPx,
                contentScalePercentage = studyContentScalePercentage,
                contentScalePreviewPercentage = studyContentScalePreviewPercentage,
                pinchChangesContentScale = pinchChangesContentScale,
                onContentScalePreviewChanged = onStudyContentScalePreviewChanged,
                onContentScaleCommitted = onStudyContentScaleCommitted,
                showTimestamps = showRemarkTimestamps,
                remarkEditingStartMode = remarkEditingStartMode,
                capitalizeSentences = capitalizeSentences,
                recognizeModuleAbbreviationsInReferences =
                    recognizeModuleAbbreviationsInReferences,
                autoHyperlinkBibleReferencesAsYouType =
                    autoHyperlinkBibleReferencesAsYouType,
                moduleLanguage = moduleLanguage.orEmpty(),
                moduleAbbreviation = moduleAbbreviation,
                recognizeBibleReferences = recognizeBibleReferences,
                onBoundsInParentChanged = {
                    // Shift the overlay-local bounds by the content origin.
                    remarkBalloonBodyBoundsDelegate.value = it.translate(contentOriginXPx.toFloat(), 0f)
                },
                onEvent = onEvent,
                showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
                edgeToEdgeHost = edgeToEdgeHost,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The footnote viewer can show either Bible text or study material. The scale it displays
        // and the scale a pinch changes must be the same setting, so every scale value and
        // callback below is chosen by the same isBibleText flag.
        footnoteViewer?.let { current ->
            val bibleText = current.isBibleText
            // For example, with isBibleText true and saved 120 / preview 135, the balloon shows
            // 135 while pinching and commits through the workspace callback. With isBibleText
            // false, the same pinch reads and writes the study percentages instead.
            val contentScalePercentage =
                if (bibleText) savedContentScalePercentage else studyContentScalePercentage
            val contentScalePreviewPercentage =
                if (bibleText) previewContentScalePercentage else studyContentScalePreviewPercentage
            val onScalePreviewChanged =
                if (bibleText) {
                    onWorkspaceContentScalePreviewChanged
                } else {
                    onStudyContentScalePreviewChanged
                }
            val onScaleCommitted =
                if (bibleText) {
                    onWorkspaceContentScaleCommitted
                } else {
                    onStudyContentScaleCommitted
                }
            // The parameters named study… receive the values chosen above, which means they carry
            // workspace values when the footnote shows Bible text. Reference taps and context-menu
            // requests are turned into BibleWindowUiEvent values here, with the reference's book,
            // chapter, verse and short label unpacked into the event. On dismiss, the dismiss
            // event is sent first, and only then is the caller's without-back callback run.
            BibleFootnoteBalloonOverlay(
                viewerState = current,
                snapshot = snapshot,
                scrollController = scrollController,
                viewportWidthPx = contentWidthPx,
                viewportHeightPx = balloonViewportHeightPx,
                contentWidthPx = contentWidthPx,
                contentScalePercentage = contentScalePercentage,
                contentScalePreviewPercentage = contentScalePreviewPercentage,
                pinchChangesContentScale = pinchChangesContentScale,
                onContentScalePreviewChanged = onScalePreviewChanged,
                onContentScaleCommitted = onScaleCommitted,
                htmlFontsBaseUrl = moduleHtmlFontsBaseUrl,
                onBoundsInParentChanged = {
                    // Shift the overlay-local bounds by the content origin.
                    footnoteBalloonBodyBoundsDelegate.value = it.translate(contentOriginXPx.toFloat(), 0f)
                },
                onBibleHyperlinkActivated = { reference -> footnoteBibleHyperlinkActivated(onEvent, reference) },
                onOpenCommentaryArticle = { commentaryAbbreviation, reference ->
                    footnoteCommentaryHyperlinkActivated(onEvent, commentaryAbbreviation, reference)
                },
                onOpenDictionaryTopic = { topic -> footnoteDictionaryHyperlinkActivated(onEvent, topic) },
                onDismiss = {
                    onEvent(BibleWindowUiEvent.FootnoteViewerDismissRequested)
                    onFootnoteViewerDismissedWithoutBack()
                },
                backEnabled = replacedBalloonBackEnabled,
                onBack = onReplacedBalloonBack,
                showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
                edgeToEdgeHost = edgeToEdgeHost,
                wordActivationMode = wordActivationMode ?: ModuleHtmlWordActivationMode.DOUBLE_TAP,
                onWordActivated = onWordActivated,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The article balloon reports no body bounds. Unlike the other two overlays, it receives
        // the shared outside-tap target through LocalBalloonOutsideTapTarget, so only composables
        // under this provider see that value. A null target is provided as-is.
        moduleHtmlArticleBalloon?.let { balloon ->
            // Supply the shared outside-tap target to the article balloon.
            CompositionLocalProvider(LocalBalloonOutsideTapTarget provides balloonOutsideTapTarget) {
                // The article layer is given no fallback tail x and no scale settings. It uses the
                // same viewport height as the other balloons, so all three are placed against one
                // visible height.
                BibleScrollBalloonLayer(
                    balloonProps = balloon,
                    scrollController = scrollController,
                    snapshot = snapshot,
                    contentWidthPx = contentWidthPx,
                    balloonViewportHeightPx = balloonViewportHeightPx,
                    onEvent = onEvent,
                    replacedBalloonBackEnabled = replacedBalloonBackEnabled,
                    onReplacedBalloonBack = onReplacedBalloonBack,
                )
            }
        }
    }
}

// Scales the layer by the preview ratio around the content's left edge at the top;
// the origin falls back to 0 while the layer has no width yet.
private fun applyBiblePreviewScaleLayer(ratio: Float, contentOriginXPx: Float, graphicsLayer: GraphicsLayerScope) { 
    // The same ratio goes to both axes, so glyph proportions stay unchanged during the preview. A
    // ratio of 1 leaves the layer drawn at its normal size.
    graphicsLayer.scaleX = ratio 
    graphicsLayer.scaleY = ratio 
    // The size is the layer's measured size in pixels. contentOriginXPx must be in the same pixel
    // units for the division below to yield a meaningful fraction.
    val width = graphicsLayer.size.width 
    // TransformOrigin takes fractions of the layer size rather than pixels, so the pixel offset is
    // divided by the width. For example, contentOriginXPx 120 on a 480-pixel-wide layer gives an
    // origin of 0.25. The width check also stops a float division by zero, which would give an
    // infinite or NaN origin.
    val originX = if (width > 0f) { contentOriginXPx / width } else { 0f } 
    // A vertical fraction of 0 anchors the pivot to the top edge, so the top stays put and the
    // scaled content grows or shrinks downward. With ratio 1.2 and the origin above, a point 100
    // pixels below the top is drawn 120 pixels below it. A point 40 pixels right of the pivot is
    // drawn 48 pixels right of it.
    graphicsLayer.transformOrigin = TransformOrigin(originX, 0f) 
}
