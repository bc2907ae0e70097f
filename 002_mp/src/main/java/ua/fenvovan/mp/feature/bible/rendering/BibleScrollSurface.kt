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
        sessionState.currentBibleWindow(windowId) &&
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
    val currentOnSmoothScrollStarted = rememberUpdatedState(onSmoothScrollStarted)
    val currentOnSmoothScrollAbandoned = rememberUpdatedState(onSmoothScrollAbandoned)
    val currentOnSmoothScrollFinished = rememberUpdatedState(onSmoothScrollFinished)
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
            // Every user scroll start goes through focusUserScrollStarted, so an abandoned-scroll
            // notification can follow it when a programmatic smooth scroll was active.
            focusUserScrollStarted(
                onUserScrollStarted = onUserScrollStarted,
                currentSmoothScroller = currentSmoothScroller,
                currentOnSmoothScrollAbandoned = currentOnSmoothScrollAbandoned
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
            runQuarterTapAction(
                scrollController = scrollController,
                viewportHeightPx = viewportHeightPx,
                currentSnapshotLines = currentSnapshotLines,
                currentSmoothScrollDurationMs = currentSmoothScrollDurationMs,
                currentSmoothScroller = currentSmoothScroller,
                currentOnUserScrollStarted = currentOnUserScrollStarted,
                currentOnUserScroll = currentOnUserScroll,
                currentOnSmoothScrollStarted = currentOnSmoothScrollStarted,
                currentOnSmoothScrollAbandoned = currentOnSmoothScrollAbandoned,
                currentOnSmoothScrollFinished = currentOnSmoothScrollFinished,
                currentReadingChapterNumber = currentReadingChapterNumber,
                currentReadingVerseNumber = currentReadingVerseNumber,
                action = action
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
    val currentIsCurrentBibleWindow = rememberUpdatedState(sessionState.currentBibleWindow(windowId))
    val currentActionModeState = rememberUpdatedState(actionModeState)
    val currentOnEvent = rememberUpdatedState(onEvent)
    // The shortcut actions are recreated only when the controller or the smooth scroller changes.
    // All other inputs reach them through holders, so stale captured values are avoided.
    val scrollShortcutActions = remember(scrollController, smoothScroller) {
        BibleScrollSurfaceShortcutActions(
            currentIsCurrentBibleWindow = currentIsCurrentBibleWindow,
            scrollController = scrollController,
            currentKeyboardScrollEnabled = currentKeyboardScrollEnabled,
            currentSnapshotLines = currentSnapshotLines,
            currentViewportHeightPx = currentViewportHeightPx,
            currentReadingChapterNumber = currentReadingChapterNumber,
            currentReadingVerseNumber = currentReadingVerseNumber,
            currentSmoothScrollDurationMs = currentSmoothScrollDurationMs,
            currentSmoothScroller = currentSmoothScroller,
            currentOnUserScrollStarted = currentOnUserScrollStarted,
            currentOnUserScroll = currentOnUserScroll,
            currentOnSmoothScrollStarted = currentOnSmoothScrollStarted,
            currentOnSmoothScrollAbandoned = currentOnSmoothScrollAbandoned,
            currentOnSmoothScrollFinished = currentOnSmoothScrollFinished,
            currentActionModeState = currentActionModeState,
            currentOnEvent = currentOnEvent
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
            currentOnUserScrollStarted = currentOnUserScrollStarted,
            currentOnUserScroll = currentOnUserScroll,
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
 * Reports a user scroll start and, when the active scroller is a ProgrammaticBibleSmoothScroller,
 * reports the smooth scroll as abandoned as well. For any other scroller type only
 * onUserScrollStarted runs.
 */
private fun focusUserScrollStarted(
    onUserScrollStarted: () -> Unit,
    currentSmoothScroller: State<BibleSmoothScroller>,
    currentOnSmoothScrollAbandoned: State<(() -> Unit)?>,
) {
    // The scroller type is read before the start callback runs, so the decision reflects the
    // scroller that was active when the user began scrolling.
    val userScrollCancelsSmoothScroll =
        currentSmoothScroller.value is ProgrammaticBibleSmoothScroller
    // The start notification always comes before the abandoned notification, so listeners see the
    // user scroll begin before the programmatic one is dropped.
    onUserScrollStarted()
    if (userScrollCancelsSmoothScroll) {
        // A null abandoned callback is skipped silently.
        currentOnSmoothScrollAbandoned.value?.invoke()
    }
}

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
