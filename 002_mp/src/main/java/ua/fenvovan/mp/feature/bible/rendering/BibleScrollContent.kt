/*
 * Shows one Bible window's scrolling text: it measures the viewport, remembers the line model, its
 * snapshot and a set of shared state holders, and starts long-running effects that all work on
 * those holders. The rebuild effect re-lays chapters whose content or width changed, the driver
 * loop inserts and trims chapters around the scroll position, the remeasure effect re-lays them
 * when appearance inputs change, and the navigation effect positions each navigation request. The
 * loops read parameters through rememberUpdatedState holders, so recomposition hands them new
 * values without restarting them, and they publish into the snapshot state that BibleScrollSurface
 * draws. A settled user scroll is turned into a reference and reported.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupSnapshot
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.LocalBibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonLayerProps
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

/**
 * Scrolling Bible text of one window: keeps the laid-out lines of the loaded chapters, rebuilds
 * them when the chapter contents or the width change, lets the driver insert and trim chapters
 * while the reader scrolls, and draws them through [BibleScrollSurface].
 */
@Composable
fun BibleScrollContent(
    state: BibleWindowState,
    scrollController: BibleScrollController,
    contentPadding: PaddingValues,
    panelMotion: BibleWindowPanelMotion,
    autoPositionCancelledByUser: Boolean,
    syncFollowReference: BibleReference?,
    syncFollowTick: Long,
    navigationRequestId: Long,
    navigationReference: BibleReference?,
    navigationSmoothScroll: Boolean,
    windowSyncDriver: Boolean,
    windowSyncFollower: Boolean,
    highlightWordsOfJesus: Boolean,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    onWorkspaceContentScalePreviewChanged: (Int) -> Unit,
    onWorkspaceContentScaleCommitted: (Int) -> Unit,
    studyContentScalePercentage: Int,
    studyContentScalePreviewPercentage: Int?,
    onStudyContentScalePreviewChanged: (Int) -> Unit,
    onStudyContentScaleCommitted: (Int) -> Unit,
    moduleHtmlFontsBaseUrl: String?,
    workspaceActiveForChapterLoading: Boolean,
    windowId: String,
    moduleLanguage: String?,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    onUserScroll: (Float) -> Float,
    onUserScrollStarted: () -> Unit,
    onEvent: (BibleWindowUiEvent) -> Unit,
    actionModeButtons: List<WindowControlButtonDescriptor> = emptyList(),
    onLiveScrollReferenceChanged: (BibleReference) -> Unit,
    onCurrentScrollReferenceChanged: (BibleReference?) -> Unit,
    onCommitted: (BibleReference?) -> Unit,
    onCommentaryScroll: (BibleReference) -> Unit,
    onRegisterImmediateScrollCommit: (() -> Unit) -> Unit,
    currentToNativeScrollReference: (BibleReference) -> BibleReference,
    nativeToCurrentScrollReference: (BibleReference) -> BibleReference,
    alignDriverNativeScrollReference: (String, String, BibleReference) -> BibleReference,
    smoothScrollDurationMs: Int,
    screenQuartersTapActions: ScreenQuartersTapActions,
    bibleWindowTapAction: BibleWindowTapAction,
    scrollByTapOffWhenStrongNumbersShown: Boolean,
    bibleWordActions: BibleWordActionSettings,
    recognizeGestures: Boolean = true,
    longTouchStartsSelection: Boolean = true,
    pinchChangesContentScale: Boolean = true,
    onHorizontalSwipe: (Int, HorizontalSwipeDirection) -> Unit = { _, _ -> },
    moduleHtmlArticleBalloon: ModuleHtmlArticleBalloonLayerProps? = null,
    showControlButtonsUnderBalloon: Boolean = false,
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    footnoteBalloonBackEnabled: Boolean = false,
    onFootnoteBalloonBack: () -> Unit = {},
    onFootnoteViewerDismissedWithoutBack: () -> Unit = {},
    edgeToEdgeHost: Boolean = false,
    readingPlanItem: ReadingPlanItem? = null,
    readingPlaces: List<ReadingPlace> = emptyList(),
    readingPlanTrackingApplicable: Boolean = false,
    autoSelectNextReadingPlanItem: Boolean = false,
    onReadingPlanItemAutoCompleted: (ReadingPlanItem) -> Unit = {},
    onReadingPlanAutoSelectNextRequested: (ReadingPlanItem) -> Unit = {},
    onContentWidthControlsAvailableChanged: (Boolean) -> Unit = {},
) {
    // The effects keyed on scrollLines start once, so they keep the density value captured at
    // their launch.
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // The smooth scroller is built on this scope and is created again only if the scope instance
    // changes.
    val scope = rememberCoroutineScope()
    val scrollSyncHub = LocalBibleWindowScrollSyncHub.current
    val appearanceStyle = LocalAppearanceStyle.current
    val appearanceMode = LocalWorkspaceAppearanceMode.current
    // The appearance reaches the long-running loops through latestAppearance; insertChapter stores
    // the value it laid out with as paintedAppearance.
    val appearance = rememberBibleTextAppearance(
        highlightWordsOfJesus = highlightWordsOfJesus,
        contentScalePercentage = contentScalePercentage,
    )

    // Line model, layout helpers and the smooth scroller live as long as the window.
    val scrollLines = remember { BibleScrollLines() }
    // The same factory and text engine serve inserts, rebuilds, remeasures, find highlighting and
    // drawing, so glyph preparation is shared by every place that measures text.
    val lineFactory = remember { BibleScrollLineFactory() }
    val textPrepareEngine: BibleTextPrepareEngine = remember { GlyphBibleTextPrepareEngine() }
    // The scroll extent is remembered once, so latestReadingMaxScrollY, keyed on it, is never
    // rebuilt.
    val scrollExtent = remember { BibleScrollExtent() }
    // Keyed on the scope, unlike the other helpers, because the scroller runs its animations in
    // that scope.
    val smoothScroller = remember(scope) { BibleSmoothScroller(scope) }

    // Holders shared by the rebuild and driver loops.
    val snapshot = remember { mutableStateOf(BibleScrollLinesSnapshot.EMPTY) }
    // Chapter numbers whose lines are in scrollLines; insertChapter adds to the set only after a
    // successful publish.
    val insertedChapters = remember { mutableStateOf(emptySet<Int>()) }
    // The signature maps hold, per chapter number, what each inserted chapter was laid out with;
    // the loops compare them with the planner's fresh maps.
    val chapterRemarkSignatures = remember { mutableStateOf(emptyMap<Int, String>()) }
    val chapterCrossReferenceSignatures = remember { mutableStateOf(emptyMap<Int, String>()) }
    val chapterCrossReferenceRevisions = remember { mutableStateOf(emptyMap<Int, Int>()) }
    val chapterAnnotationSignatures =
        remember { mutableStateOf(emptyMap<Int, AnnotationChapterLayoutSignature>()) }
    val chapterContentSignatures = remember { mutableStateOf(emptyMap<Int, String>()) }
    // Only the rebuild effect receives the rebuild nonce and the deferred flag.
    val chapterContentRebuildNonce = remember { mutableIntStateOf(0) }
    val chapterContentRebuildDeferred = remember { mutableStateOf(false) }
    // True while lines are spliced and published; the rebuild, driver, remeasure, navigation and
    // reading-plan loops all receive this holder.
    val scrollPublishInProgress = remember { mutableStateOf(false) }
    // Seeded with the first appearance and scale only, since remember has no keys; later values
    // are written by the code that lays out lines.
    val paintedAppearance = remember { mutableStateOf(appearance) }
    val paintedContentScalePercentage = remember { mutableIntStateOf(contentScalePercentage) }
    // 0 until a chapter is laid out, after which insertChapter stores the width it used.
    val measuredContentWidthPx = remember { mutableIntStateOf(0) }
    val lastRemeasuredAppearanceKey = remember { mutableStateOf<AppearanceRemeasureKey?>(null) }
    // These three stay null until a navigation target is auto-scrolled to or a scroll position is
    // reported or committed.
    val lastAutoScrolledNavigationTarget = remember { mutableStateOf<BibleChapterVerse?>(null) }
    val lastReportedScrollReference = remember { mutableStateOf<BibleReference?>(null) }
    val lastCommittedScrollReference = remember { mutableStateOf<BibleReference?>(null) }
    val deferEdgeOnDemandInsert = remember { mutableStateOf(false) }
    val insertDriverRetryNonce = remember { mutableIntStateOf(0) }
    // False until the navigation effect positions its target chapter; the driver receives it and
    // inserts no chapter before then.
    val navigationChapterPositioned = remember { mutableStateOf(false) }
    // The driver gets the last settled scroll offset and the scroll direction, starting at 0 and
    // downward.
    val previousSettledScrollY = remember { mutableIntStateOf(0) }
    val scrollingDown = remember { mutableStateOf(true) }
    // 0 means no chapter is requested; insertChapter puts it back to 0 once it inserts the
    // requested chapter.
    val requestedRetrievalChapter = remember { mutableIntStateOf(0) }
    // Set by insertChapter when a book is fully settled and handled by watchChapterInsertSettled;
    // the reading-plan watcher reads it.
    val chaptersInsertSettled = remember { mutableStateOf(false) }
    // Bumped by every chapter insert; the settle watcher reacts to each change.
    val chapterInsertEpoch = remember { mutableIntStateOf(0) }
    val lastAppliedFollowerSyncTick = remember { mutableLongStateOf(0L) }

    // Viewport size measured by the surrounding box; the text column leaves the content padding.
    val viewportSize = remember { mutableStateOf(IntSize.Zero) }
    // Both sizes are 0 until onSizeChanged first reports, so latestLayoutReady starts false and
    // the loops wait.
    val viewportWidthPx = viewportSize.value.width
    val viewportHeightPx = viewportSize.value.height
    // Only the vertical padding is removed, as whole pixels: a 1000 px viewport with 48 px top and
    // 120 px bottom padding leaves 832 px. Padding larger than the viewport gives 0 rather than a
    // negative height.
    val innerViewportHeightPx = with(density) {
        viewportHeightPx - contentPadding.calculateTopPadding().roundToPx() -
            contentPadding.calculateBottomPadding().roundToPx()
    }.coerceAtLeast(0)
    // Start and end padding are resolved for the layout direction before being removed, and the
    // result is clamped at 0 like the height.
    val availableWidthPx = with(density) {
        viewportWidthPx - contentPadding.calculateStartPadding(layoutDirection).roundToPx() -
            contentPadding.calculateEndPadding(layoutDirection).roundToPx()
    }.coerceAtLeast(0)
    // The saved maximum text width and its setter for wide windows come from composition locals.
    val savedWideWindowMaxWidthDp = LocalWideWindowTextContentMaxWidthDp.current
    val onWideWindowMaxWidthChanged = LocalWideWindowTextContentMaxWidthChange.current
    // A live value while the width adjusters are dragged; null means the saved width applies, and
    // committing a new width puts it back to null.
    val wideWindowMaxWidthPreviewDp = remember { mutableStateOf<Float?>(null) }
    // The policy turns the available width and the current maximum width, preview first, into the
    // content width the lines are laid out at and whether a width limit applies.
    val wideWindowTextLayout = WideWindowTextContentWidthPolicy.layout(
        availableWidthPx = availableWidthPx,
        density = density,
        savedMaxWidthDp = wideWindowMaxWidthPreviewDp.value ?: savedWideWindowMaxWidthDp,
    )
    // Runs on first composition and again whenever the limit turns on or off, so the host learns
    // whether the width controls are available.
    LaunchedEffect(wideWindowTextLayout.limitEnabled) {
        onContentWidthControlsAvailableChanged(wideWindowTextLayout.limitEnabled)
    }

    // Latest values read by the long-running loops below.
    val latestState = rememberUpdatedState(state)
    // The layout counts as ready only when the viewport has height and the padded column has
    // width; a zero in either keeps it false.
    val latestLayoutReady = rememberUpdatedState(viewportHeightPx > 0 && availableWidthPx > 0)
    // Lines are laid out at the policy's content width, not the full available width, so a
    // wide-window limit narrows them.
    val latestContentWidthPx = rememberUpdatedState(wideWindowTextLayout.contentWidthPx)
    val latestInnerViewportHeightPx = rememberUpdatedState(innerViewportHeightPx)
    val latestAppearance = rememberUpdatedState(appearance)
    val latestAppearanceStyle = rememberUpdatedState(appearanceStyle)
    val latestAppearanceMode = rememberUpdatedState(appearanceMode)
    val latestHighlightWordsOfJesus = rememberUpdatedState(highlightWordsOfJesus)
    // The saved scale, not the preview, is what layouts use; a preview scale is applied only
    // visually through previewVisualScaleRatio.
    val latestSavedContentScalePercentage = rememberUpdatedState(contentScalePercentage)
    val latestWorkspaceActive = rememberUpdatedState(workspaceActiveForChapterLoading)
    val latestIsWindowSyncDriver = rememberUpdatedState(windowSyncDriver)
    val latestIsWindowSyncFollower = rememberUpdatedState(windowSyncFollower)
    val latestAutoPositionCancelled = rememberUpdatedState(autoPositionCancelledByUser)
    val latestSyncFollowReference = rememberUpdatedState(syncFollowReference)
    val latestSyncFollowTick = rememberUpdatedState(syncFollowTick)
    val latestCurrentToNative = rememberUpdatedState(currentToNativeScrollReference)
    val latestNativeToCurrent = rememberUpdatedState(nativeToCurrentScrollReference)
    val latestOnCommitted = rememberUpdatedState(onCommitted)
    val latestOnLive = rememberUpdatedState(onLiveScrollReferenceChanged)
    // Recomputed whenever the published snapshot or the inner viewport height changes; each loop
    // reads the current value through this holder.
    val latestReadingMaxScrollY = remember(scrollExtent) {
        derivedStateOf {
            scrollExtent.readingMaxScrollYForSnapshot(snapshot.value, latestInnerViewportHeightPx.value)
        }
    }
    // These wrappers read the newest callbacks at call time, so loops started once still call the
    // callbacks from the latest composition.
    val onScrollCommitted: (BibleReference) -> Unit = { latestOnCommitted.value(it) }
    val onLiveScrollReference: (BibleReference) -> Unit = { latestOnLive.value(it) }

    // The window commits the current scroll position through this callback before it leaves.
    LaunchedEffect(scrollController) {
        // Registers a callback that commits the last reported scroll reference and does nothing
        // while none has been reported; a new scroll controller registers it again.
        onRegisterImmediateScrollCommit {
            // Only the last reported reference is committed; no position is read from the lines at
            // this point.
            lastReportedScrollReference.value?.let(onScrollCommitted)
        }
    }

    // Rebuilds the laid-out lines when the chapter contents or the width change.
    LaunchedEffect(scrollLines) {
        // Keyed on scrollLines, which never changes, so the rebuild loop starts once and ends when
        // this composable leaves.
        chapterContentRebuildEffect(
            latestLayoutReady = latestLayoutReady,
            latestContentWidthPx = latestContentWidthPx,
            latestState = latestState,
            chapterContentRebuildNonce = chapterContentRebuildNonce,
            scrollController = scrollController,
            smoothScroller = smoothScroller,
            latestInsertedChapters = insertedChapters,
            chapterContentSignatures = chapterContentSignatures,
            chapterContentRebuildDeferred = chapterContentRebuildDeferred,
            scrollPublishInProgress = scrollPublishInProgress,
            scrollLines = scrollLines,
            onScrollCommitted = onScrollCommitted,
            scrollExtent = scrollExtent,
            lineFactory = lineFactory,
            textPrepareEngine = textPrepareEngine,
            density = density,
            latestAppearance = latestAppearance,
            snapshot = snapshot,
            chapterRemarkSignatures = chapterRemarkSignatures,
            chapterCrossReferenceSignatures = chapterCrossReferenceSignatures,
            chapterCrossReferenceRevisions = chapterCrossReferenceRevisions,
            chapterAnnotationSignatures = chapterAnnotationSignatures,
            paintedAppearance = paintedAppearance,
            latestSavedContentScalePercentage = latestSavedContentScalePercentage,
            paintedContentScalePercentage = paintedContentScalePercentage,
            lastAutoScrolledNavigationTarget = lastAutoScrolledNavigationTarget,
            lastReportedScrollReference = lastReportedScrollReference,
            lastCommittedScrollReference = lastCommittedScrollReference,
            latestIsWindowSyncFollower = latestIsWindowSyncFollower,
            latestAutoPositionCancelled = latestAutoPositionCancelled,
            latestInnerViewportHeightPx = latestInnerViewportHeightPx,
            latestNativeToCurrent = latestNativeToCurrent,
            insertedChapters = insertedChapters,
            latestCurrentToNative = latestCurrentToNative,
            latestSnapshot = snapshot,
            scrollSyncHub = scrollSyncHub,
            onLiveScrollReference = onLiveScrollReference,
            onEvent = onEvent,
            latestIsWindowSyncDriver = latestIsWindowSyncDriver,
        )
    }

    // Inserts and trims chapters as the reader scrolls, and follows the sync driver.
    LaunchedEffect(scrollLines) {
        // runDriver receives the effect's own coroutine scope, so any work it starts in that scope
        // is cancelled together with the effect.
        BibleScrollDriverLoop(
            scrollController = scrollController,
            smoothScroller = smoothScroller,
            latestLayoutReady = latestLayoutReady,
            latestWorkspaceActive = latestWorkspaceActive,
            latestState = latestState,
            scrollLines = scrollLines,
            insertedChapters = insertedChapters,
            deferEdgeOnDemandInsert = deferEdgeOnDemandInsert,
            insertDriverRetryNonce = insertDriverRetryNonce,
            onEvent = onEvent,
            scrollPublishInProgress = scrollPublishInProgress,
            navigationChapterPositioned = navigationChapterPositioned,
            previousSettledScrollY = previousSettledScrollY,
            scrollingDown = scrollingDown,
            latestInnerViewportHeightPx = latestInnerViewportHeightPx,
            requestedRetrievalChapter = requestedRetrievalChapter,
            chaptersInsertSettled = chaptersInsertSettled,
            lineFactory = lineFactory,
            textPrepareEngine = textPrepareEngine,
            density = density,
            scrollExtent = scrollExtent,
            latestCurrentToNative = latestCurrentToNative,
            latestReadingMaxScrollY = latestReadingMaxScrollY,
            chapterInsertEpoch = chapterInsertEpoch,
            lastAutoScrolledNavigationTarget = lastAutoScrolledNavigationTarget,
            snapshot = snapshot,
            latestAppearance = latestAppearance,
            latestContentWidthPx = latestContentWidthPx,
            chapterRemarkSignatures = chapterRemarkSignatures,
            chapterCrossReferenceSignatures = chapterCrossReferenceSignatures,
            chapterCrossReferenceRevisions = chapterCrossReferenceRevisions,
            chapterAnnotationSignatures = chapterAnnotationSignatures,
            chapterContentSignatures = chapterContentSignatures,
            measuredContentWidthPx = measuredContentWidthPx,
            lastRemeasuredAppearanceKey = lastRemeasuredAppearanceKey,
            latestSavedContentScalePercentage = latestSavedContentScalePercentage,
            latestAppearanceStyle = latestAppearanceStyle,
            latestAppearanceMode = latestAppearanceMode,
            latestHighlightWordsOfJesus = latestHighlightWordsOfJesus,
            paintedAppearance = paintedAppearance,
            paintedContentScalePercentage = paintedContentScalePercentage,
            latestIsWindowSyncFollower = latestIsWindowSyncFollower,
            latestSyncFollowReference = latestSyncFollowReference,
            latestSyncFollowTick = latestSyncFollowTick,
            lastAppliedFollowerSyncTick = lastAppliedFollowerSyncTick,
            lastReportedScrollReference = lastReportedScrollReference,
            lastCommittedScrollReference = lastCommittedScrollReference,
            latestSnapshot = snapshot,
            scrollSyncHub = scrollSyncHub,
            onLiveScrollReference = onLiveScrollReference,
            latestIsWindowSyncDriver = latestIsWindowSyncDriver,
            latestAutoPositionCancelled = latestAutoPositionCancelled,
            latestNativeToCurrent = latestNativeToCurrent,
        ).runDriver(this)
    }

    // Re-lays the inserted chapters when the style, night mode, scale or fonts change.
    LaunchedEffect(scrollLines) {
        // The arguments are positional, so their order has to match the constructor's parameter
        // order exactly; insertedChapters and snapshot appear twice, as in the named calls where
        // both parameters get the same holder.
        val remeasure = BibleScrollRemeasure(
            scrollController, scrollLines, insertedChapters, lastRemeasuredAppearanceKey,
            measuredContentWidthPx, paintedAppearance, latestAppearance, latestSavedContentScalePercentage,
            paintedContentScalePercentage, latestInnerViewportHeightPx, scrollPublishInProgress,
            onScrollCommitted, scrollExtent, latestContentWidthPx, lineFactory, textPrepareEngine, density,
            latestState, snapshot, chapterRemarkSignatures, chapterCrossReferenceSignatures,
            chapterCrossReferenceRevisions, chapterAnnotationSignatures, chapterContentSignatures,
            lastAutoScrolledNavigationTarget, lastReportedScrollReference, lastCommittedScrollReference,
            latestIsWindowSyncFollower, latestAutoPositionCancelled, latestNativeToCurrent, insertedChapters,
            latestCurrentToNative, snapshot, scrollSyncHub, onLiveScrollReference, onEvent,
            latestIsWindowSyncDriver,
        )
        // The flow emits again whenever a state read inside it changes, distinctUntilChanged drops
        // emissions equal to the previous one, and collectLatest cancels an unfinished remeasure
        // when newer inputs arrive, so only the newest inputs run to completion.
        snapshotFlow {
            // The key combines saved scale, style, mode, words-of-Jesus highlighting and the
            // installed font epoch, so a change in any of them remeasures, as does a change of
            // layout readiness or content width.
            RemeasureInputs(
                layoutReady = latestLayoutReady.value,
                contentWidthPx = latestContentWidthPx.value,
                appearanceKey = AppearanceRemeasureKey(
                    contentScalePercentage = latestSavedContentScalePercentage.value,
                    appearanceStyle = latestAppearanceStyle.value,
                    appearanceMode = latestAppearanceMode.value,
                    highlightWordsOfJesus = latestHighlightWordsOfJesus.value,
                    installedFontEpoch = InstalledFontRevision.epoch,
                ),
            )
        }
            .distinctUntilChanged()
            .collectLatest { inputs -> remeasure(inputs) }
    }

    // Positions the window on each navigation target; the driver inserts no chapter before that.
    val previousNavigationTarget = remember { mutableStateOf<BibleChapterVerse?>(null) }
    // Remembered once and handed to the navigation effect, which receives the commentary scroll
    // callback through latestOnCommentaryScrollActivity.
    val commentaryScrollActivity = remember { CommentaryScrollActivityCoalescer() }
    // The navigation effect and awaitNavigationScrollSync share these three holders, which hold
    // back the reference sync that follows a navigation scroll.
    val suppressPostScrollReferenceSync = remember { mutableStateOf(false) }
    val awaitingPostScrollReferenceSync = remember { mutableStateOf(false) }
    val postScrollReferenceSyncNonce = remember { mutableIntStateOf(0) }
    // The navigation reference, smooth-scroll choice and duration reach the effect through these
    // holders, so only a new request id or a readiness change restarts it.
    val latestWorkspaceNavigationReference = rememberUpdatedState(navigationReference)
    val latestNavigationSmoothScroll = rememberUpdatedState(navigationSmoothScroll)
    val latestSmoothScrollDurationMs = rememberUpdatedState(smoothScrollDurationMs)
    val latestOnCommentaryScrollActivity = rememberUpdatedState(onCommentaryScroll)
    // Reading latestLayoutReady.value here recomposes on every readiness change, so a new request
    // id or the layout becoming ready restarts the effect and cancels any positioning still
    // running.
    LaunchedEffect(navigationRequestId, latestLayoutReady.value) {
        // The effect gets both the readiness seen at launch and the live holder; since readiness
        // is also a key, the launch value is current for this run.
        positionNavigationTarget(
            layoutReady = latestLayoutReady.value,
            scrollLines = scrollLines,
            scrollController = scrollController,
            onEvent = onEvent,
            latestWorkspaceNavigationReference = latestWorkspaceNavigationReference,
            latestState = latestState,
            previousNavigationTarget = previousNavigationTarget,
            insertedChapters = insertedChapters,
            navigationChapterPositioned = navigationChapterPositioned,
            smoothScroller = smoothScroller,
            lineFactory = lineFactory,
            scrollSyncHub = scrollSyncHub,
            snapshot = snapshot,
            measuredContentWidthPx = measuredContentWidthPx,
            lastAutoScrolledNavigationTarget = lastAutoScrolledNavigationTarget,
            lastReportedScrollReference = lastReportedScrollReference,
            lastCommittedScrollReference = lastCommittedScrollReference,
            deferEdgeOnDemandInsert = deferEdgeOnDemandInsert,
            insertDriverRetryNonce = insertDriverRetryNonce,
            requestedRetrievalChapter = requestedRetrievalChapter,
            latestIsWindowSyncDriver = latestIsWindowSyncDriver,
            latestLayoutReady = latestLayoutReady,
            latestContentWidthPx = latestContentWidthPx,
            onUserScrollStarted = onUserScrollStarted,
            onUserScroll = onUserScroll,
            commentaryScrollActivity = commentaryScrollActivity,
            latestNavigationSmoothScroll = latestNavigationSmoothScroll,
            textPrepareEngine = textPrepareEngine,
            density = density,
            scrollExtent = scrollExtent,
            latestInnerViewportHeightPx = latestInnerViewportHeightPx,
            latestReadingMaxScrollY = latestReadingMaxScrollY,
            chapterInsertEpoch = chapterInsertEpoch,
            chaptersInsertSettled = chaptersInsertSettled,
            scrollPublishInProgress = scrollPublishInProgress,
            latestAppearance = latestAppearance,
            chapterRemarkSignatures = chapterRemarkSignatures,
            chapterCrossReferenceSignatures = chapterCrossReferenceSignatures,
            chapterCrossReferenceRevisions = chapterCrossReferenceRevisions,
            chapterAnnotationSignatures = chapterAnnotationSignatures,
            chapterContentSignatures = chapterContentSignatures,
            lastRemeasuredAppearanceKey = lastRemeasuredAppearanceKey,
            latestSavedContentScalePercentage = latestSavedContentScalePercentage,
            latestAppearanceStyle = latestAppearanceStyle,
            latestAppearanceMode = latestAppearanceMode,
            latestHighlightWordsOfJesus = latestHighlightWordsOfJesus,
            paintedAppearance = paintedAppearance,
            paintedContentScalePercentage = paintedContentScalePercentage,
            latestIsWindowSyncFollower = latestIsWindowSyncFollower,
            latestSyncFollowReference = latestSyncFollowReference,
            latestSyncFollowTick = latestSyncFollowTick,
            lastAppliedFollowerSyncTick = lastAppliedFollowerSyncTick,
            latestSnapshot = snapshot,
            onLiveScrollReference = onLiveScrollReference,
            latestAutoPositionCancelled = latestAutoPositionCancelled,
            latestSmoothScrollDurationMs = latestSmoothScrollDurationMs,
            suppressPostScrollReferenceSync = suppressPostScrollReferenceSync,
            awaitingPostScrollReferenceSync = awaitingPostScrollReferenceSync,
            postScrollReferenceSyncNonce = postScrollReferenceSyncNonce,
            latestOnCommentaryScrollActivity = latestOnCommentaryScrollActivity,
            latestCurrentToNative = latestCurrentToNative,
            latestNativeToCurrent = latestNativeToCurrent,
        )
    }

    // Holds back the post-scroll reference sync until the navigation has been positioned.
    LaunchedEffect(navigationRequestId) {
        // Keyed only on the request id, so a new navigation request cancels the wait for the
        // previous one.
        awaitNavigationScrollSync(
            navigationRequestId = navigationRequestId,
            scrollSyncHub = scrollSyncHub,
            latestIsWindowSyncDriver = latestIsWindowSyncDriver,
            suppressPostScrollReferenceSync = suppressPostScrollReferenceSync,
            awaitingPostScrollReferenceSync = awaitingPostScrollReferenceSync,
            postScrollReferenceSyncNonce = postScrollReferenceSyncNonce,
            navigationChapterPositioned = navigationChapterPositioned,
            scrollPublishInProgress = scrollPublishInProgress,
        )
    }

    // The reading-plan item in view: its end read marks it completed and may select the next one.
    val readingPlanTracker = remember { ReadingPlanBibleScrollTracker() }
    // Reading-plan inputs and callbacks reach the long-running watcher through these holders.
    val latestReadingPlanItem = rememberUpdatedState(readingPlanItem)
    val latestReadingPlanTrackingApplicable = rememberUpdatedState(readingPlanTrackingApplicable)
    val latestAutoSelectNextReadingPlanItem = rememberUpdatedState(autoSelectNextReadingPlanItem)
    val latestOnReadingPlanItemAutoCompleted = rememberUpdatedState(onReadingPlanItemAutoCompleted)
    val latestOnReadingPlanAutoSelectNextRequested = rememberUpdatedState(onReadingPlanAutoSelectNextRequested)
    // Each new reading-plan item, including null, is handed to the tracker, and the tracker itself
    // is remembered for the life of the window.
    LaunchedEffect(readingPlanItem) {
        readingPlanItemAssignEffect(readingPlanTracker, readingPlanItem)
    }
    // Inserted chapters count as settled a couple of frames after the latest insert.
    LaunchedEffect(scrollLines) {
        // Started once; each bump of chapterInsertEpoch drives the settled flag the reading-plan
        // watcher relies on.
        watchChapterInsertSettled(chapterInsertEpoch, chaptersInsertSettled)
    }
    LaunchedEffect(scrollLines) {
        // The watcher receives the navigation and insert-settled flags along with
        // scrollPublishInProgress, together with the tracker and the reading-plan callbacks.
        watchReadingPlanScroll(
            scrollController = scrollController,
            latestReadingPlanItem = latestReadingPlanItem,
            requestedRetrievalChapter = requestedRetrievalChapter,
            latestState = latestState,
            latestLayoutReady = latestLayoutReady,
            scrollPublishInProgress = scrollPublishInProgress,
            navigationChapterPositioned = navigationChapterPositioned,
            chaptersInsertSettled = chaptersInsertSettled,
            latestInnerViewportHeightPx = latestInnerViewportHeightPx,
            snapshot = snapshot,
            latestReadingPlanTrackingApplicable = latestReadingPlanTrackingApplicable,
            latestAutoSelectNextReadingPlanItem = latestAutoSelectNextReadingPlanItem,
            readingPlanTracker = readingPlanTracker,
            latestOnReadingPlanItemAutoCompleted = latestOnReadingPlanItemAutoCompleted,
            latestOnReadingPlanAutoSelectNextRequested = latestOnReadingPlanAutoSelectNextRequested,
        )
    }

    // The applied feature flags decide what the surface shows, such as remarks, annotations and
    // word highlighting.
    val shownFeatures = state.appliedShownFeatures
    // The markup snapshot is rebuilt only when a chapterMarkup map that is not equal to the
    // previous one arrives, not on every recomposition.
    val markupSnapshot = remember(state.chapterMarkup) {
        BibleMarkupSnapshot.fromChapters(state.chapterMarkup)
    }
    // Reading the snapshot through this delegate subscribes the composition, so each published
    // snapshot redraws the surface.
    val currentSnapshot by snapshot
    // The user scrolls the laid-out text down to its end, less the control panel on screen.
    BibleScrollPanelInsetEffect(
        motion = panelMotion,
        scrollController = scrollController,
        scrollExtent = scrollExtent,
        baseViewportHeightPx = viewportHeightPx,
        scrollContentHeightPx = currentSnapshot.contentHeightPx,
        lastLineHeightPx = currentSnapshot.lastLineHeightPx(),
        hasScrollContent = currentSnapshot.lines.isNotEmpty(),
        allowReadingBottomRoom = true,
        preservedNavigationScrollY = null,
    )
    // The active find-in-book match is highlighted and scrolled into view.
    val activeFindMatch = state.findInBook.takeIf { it.open }?.let { it.matches.getOrNull(it.activeMatchIndex) }
    // activeFindMatch is null when find is closed or the active index falls outside the matches,
    // because getOrNull returns null there; each change of match restarts the effect.
    LaunchedEffect(activeFindMatch) {
        // The effect uses the appearance and snapshot holder from the composition that launched
        // it, and reads the inner height through its holder.
        scrollToRevealFindMatch(activeFindMatch, textPrepareEngine, appearance, scrollController, snapshot, latestInnerViewportHeightPx)
    }
    // A settled user scroll reports and commits the place at the top of the text (position
    // button, window sync, saved place).
    LaunchedEffect(scrollController) {
        // drop(1) skips the generation seen at start, so mounting reports nothing; with
        // collectLatest a newer generation within 300 ms cancels the pending report, so for
        // generations 5, 6 and 7 a hundred milliseconds apart only 7 is reported.
        snapshotFlow { scrollController.userScrollGeneration }.drop(1).collectLatest {
            delay(300)
            // A sync follower reports nothing here, since its position is set by the sync driver.
            if (latestIsWindowSyncFollower.value) return@collectLatest
            // The book number is taken in native numbering because referenceAtScrollY looks up the
            // native book; the result is converted back to current numbering below.
            val bookNumber = latestCurrentToNative.value(latestState.value.currentReference).bookNumber
            // If no reference is found at the current offset, nothing is stored, reported or
            // committed.
            val reference = scrollLines.referenceAtScrollY(bookNumber, scrollController.value) ?: return@collectLatest
            val current = latestNativeToCurrent.value(reference)
            // Stored before the callbacks run, so the immediate-commit callback commits this
            // reference from now on.
            lastReportedScrollReference.value = current
            onLiveScrollReference(current)
            onCurrentScrollReferenceChanged(current)
            onScrollCommitted(current)
        }
    }
    // The box fills its parent and writes each measured size into viewportSize, which recomposes
    // with the new width and height.
    Box(modifier = Modifier.fillMaxSize().onSizeChanged { viewportSize.value = it }) {
        // A preview scale shows as a ratio to the saved one, 120 over 100 giving 1.2, and a saved
        // scale of 0 is treated as 1, so the ratio never divides by zero. The content height comes
        // from the scroll extent for the padded viewport height.
        BibleScrollSurface(
            snapshot = currentSnapshot,
            appearance = appearance,
            scrollController = scrollController,
            textContentPadding = contentPadding,
            wideWindowTextLayout = wideWindowTextLayout,
            savedWideWindowMaxWidthDp = savedWideWindowMaxWidthDp,
            contentWidthAdjustersVisible = state.contentWidthAdjustersVisible,
            onWideWindowMaxWidthPreviewChanged = { wideWindowMaxWidthPreviewDp.value = it },
            onWideWindowMaxWidthChanged = {
                wideWindowMaxWidthPreviewDp.value = null
                onWideWindowMaxWidthChanged(it)
            },
            onContentWidthAdjustersDismissedAfterDrag = {},
            savedContentScalePercentage = contentScalePercentage,
            previewContentScalePercentage = contentScalePreviewPercentage,
            previewVisualScaleRatio = contentScalePreviewPercentage
                ?.let { it.toFloat() / contentScalePercentage.coerceAtLeast(1) }
                ?: 1f,
            onWorkspaceContentScalePreviewChanged = onWorkspaceContentScalePreviewChanged,
            onWorkspaceContentScaleCommitted = onWorkspaceContentScaleCommitted,
            studyContentScalePercentage = studyContentScalePercentage,
            studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
            onStudyContentScalePreviewChanged = { it?.let(onStudyContentScalePreviewChanged) },
            onStudyContentScaleCommitted = onStudyContentScaleCommitted,
            moduleHtmlFontsBaseUrl = moduleHtmlFontsBaseUrl,
            contentScalePinchEnabled = pinchChangesContentScale,
            recognizeGestures = recognizeGestures,
            longTouchStartsSelection = longTouchStartsSelection,
            pinchChangesContentScale = pinchChangesContentScale,
            onHorizontalSwipe = onHorizontalSwipe,
            contentHeightPx = scrollExtent.contentHeightPx(
                viewportHeightPx = innerViewportHeightPx,
                scrollContentHeightPx = currentSnapshot.contentHeightPx,
                lastLineHeightPx = currentSnapshot.lastLineHeightPx(),
                hasScrollContent = currentSnapshot.lines.isNotEmpty(),
            ),
            viewportHeightPx = innerViewportHeightPx,
            viewportWidthPx = viewportWidthPx,
            scrollInertiaEnabled = true,
            scrollBarVisible = true,
            highlightedWordKey = state.highlightedWordKey,
            highlightedWordKind = state.highlightedWordKind,
            highlightedScrollWordLocation = state.highlightedScrollWordLocation,
            findMatchHighlightBounds = activeFindMatch?.let {
                // Highlight bounds are resolved against the snapshot being drawn, so they follow
                // the lines on screen; with no active match the list is empty.
                resolveFindInBibleBookHighlightBounds(it, currentSnapshot, textPrepareEngine, appearance.lineHeightRatio)
            }.orEmpty(),
            textPrepareEngine = textPrepareEngine,
            markupSnapshot = markupSnapshot,
            showWordsHighlighting = shownFeatures.showWordsHighlighting,
            showRemarks = shownFeatures.showRemarks,
            showAnnotations = shownFeatures.showAnnotations,
            showAnnotationBackground = shownFeatures.showAnnotationBackground,
            bookAnnotations = state.bookAnnotations,
            readingPlanItem = readingPlanItem,
            readingPlaces = readingPlaces,
            readingPlanBookNumber = state.currentReference.bookNumber,
            actionModeState = state.actionMode,
            selectIndividualWords = state.selectIndividualWords,
            gestureStableKey = windowId,
            remarkEditor = state.remarkEditor,
            footnoteViewer = state.footnoteViewer,
            replacedBalloonBackEnabled = footnoteBalloonBackEnabled,
            onReplacedBalloonBack = onFootnoteBalloonBack,
            onFootnoteViewerDismissedWithoutBack = onFootnoteViewerDismissedWithoutBack,
            showRemarkTimestamps = shownFeatures.showRemarkTimestamps,
            remarkEditingStartMode = state.remarkEditingStartMode,
            capitalizeSentences = state.capitalizeSentences,
            recognizeModuleAbbreviationsInReferences = state.recognizeModuleAbbreviationsInReferences,
            autoHyperlinkBibleReferencesAsYouType = state.autoHyperlinkBibleReferencesAsYouType,
            moduleLanguage = moduleLanguage,
            moduleAbbreviation = state.moduleAbbreviation,
            recognizeBibleReferences = recognizeBibleReferences,
            smoothScrollDurationMs = smoothScrollDurationMs,
            smoothScroller = smoothScroller,
            screenQuartersTapActions = screenQuartersTapActions,
            tapSettings = BibleScrollTapSettings(
                tapAction = bibleWindowTapAction,
                scrollByTapOffWhenStrongNumbersShown = scrollByTapOffWhenStrongNumbersShown,
                wordActions = bibleWordActions,
                moduleContainsStrongNumbers = state.moduleContainsStrongNumbers,
                showingStrongNumbers = shownFeatures.showStrongNumbers,
            ),
            readingChapterNumber = state.currentReference.chapterNumber,
            readingVerseNumber = state.currentReference.verseNumber ?: 0,
            moduleHtmlArticleBalloon = moduleHtmlArticleBalloon,
            showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
            edgeToEdgeHost = edgeToEdgeHost,
            wordActivationMode = wordActivationMode,
            onWordActivated = onWordActivated,
            onEvent = onEvent,
            actionModeButtons = actionModeButtons,
            onUserScroll = onUserScroll,
            onUserScrollStarted = onUserScrollStarted,
            panelMotion = panelMotion,
            windowId = windowId,
        )
    }
}
