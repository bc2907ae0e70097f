package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollContent
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleWindowPanelMotion
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

// Wires the Bible scroll content to the window's scroll panel and scroll reference callbacks.
@Composable
private fun BibleWindowDocumentLayer(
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
    workspaceActiveForChapterLoading: Boolean,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    onWorkspaceContentScalePreviewChanged: (Int) -> Unit,
    onWorkspaceContentScaleCommitted: (Int) -> Unit,
    studyContentScalePercentage: Int,
    studyContentScalePreviewPercentage: Int?,
    onStudyContentScalePreviewChanged: (Int) -> Unit,
    onStudyContentScaleCommitted: (Int) -> Unit,
    moduleHtmlFontsBaseUrl: String?,
    recognizeGestures: Boolean = true,
    longTouchStartsSelection: Boolean = true,
    pinchChangesContentScale: Boolean = true,
    onHorizontalSwipe: (Int, HorizontalSwipeDirection) -> Unit = { _, _ -> },
    windowId: String,
    moduleLanguage: String?,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    scrollPanelCallbacks: BibleWindowScrollPanelCallbacks,
    scrollReferenceCallbacks: BibleWindowScrollReferenceCallbacks,
    onEvent: (BibleWindowUiEvent) -> Unit,
    actionModeButtons: List<WindowControlButtonDescriptor> = emptyList(),
    onRegisterImmediateScrollCommit: (() -> Unit) -> Unit,
    currentToNativeScrollReference: (BibleReference) -> BibleReference,
    nativeToCurrentScrollReference: (BibleReference) -> BibleReference,
    alignDriverNativeScrollReference: (String, String, BibleReference) -> BibleReference,
    smoothScrollDurationMs: Int,
    screenQuartersTapActions: ScreenQuartersTapActions,
    bibleWindowTapAction: BibleWindowTapAction,
    scrollByTapOffWhenStrongNumbersShown: Boolean,
    bibleWordActions: BibleWordActionSettings,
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
    // This layer passes every argument on explicitly, so its own defaults apply and
    // BibleScrollContent's defaults are never used. The scroll panel callbacks and the live,
    // current, committed and commentary reference callbacks are bound as method references to the
    // two callback holders. Any change to those holders' signatures must therefore match what
    // BibleScrollContent expects.
    BibleScrollContent(
        state = state,
        scrollController = scrollController,
        contentPadding = contentPadding,
        panelMotion = panelMotion,
        autoPositionCancelledByUser = autoPositionCancelledByUser,
        syncFollowReference = syncFollowReference,
        syncFollowTick = syncFollowTick,
        navigationRequestId = navigationRequestId,
        navigationReference = navigationReference,
        navigationSmoothScroll = navigationSmoothScroll,
        windowSyncDriver = windowSyncDriver,
        windowSyncFollower = windowSyncFollower,
        highlightWordsOfJesus = highlightWordsOfJesus,
        contentScalePercentage = contentScalePercentage,
        contentScalePreviewPercentage = contentScalePreviewPercentage,
        onWorkspaceContentScalePreviewChanged = onWorkspaceContentScalePreviewChanged,
        onWorkspaceContentScaleCommitted = onWorkspaceContentScaleCommitted,
        studyContentScalePercentage = studyContentScalePercentage,
        studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
        onStudyContentScalePreviewChanged = onStudyContentScalePreviewChanged,
        onStudyContentScaleCommitted = onStudyContentScaleCommitted,
        moduleHtmlFontsBaseUrl = moduleHtmlFontsBaseUrl,
        workspaceActiveForChapterLoading = workspaceActiveForChapterLoading,
        windowId = windowId,
        moduleLanguage = moduleLanguage,
        recognizeBibleReferences = recognizeBibleReferences,
        onUserScroll = scrollPanelCallbacks::onUserScroll,
        onUserScrollStarted = scrollPanelCallbacks::onUserScrollStarted,
        onEvent = onEvent,
        actionModeButtons = actionModeButtons,
        onLiveScrollReferenceChanged = scrollReferenceCallbacks::onLive,
        onCurrentScrollReferenceChanged = scrollReferenceCallbacks::onCurrent,
        onCommitted = scrollReferenceCallbacks::onCommitted,
        onCommentaryScroll = scrollReferenceCallbacks::onCommentaryScroll,
        onRegisterImmediateScrollCommit = onRegisterImmediateScrollCommit,
        currentToNativeScrollReference = currentToNativeScrollReference,
        nativeToCurrentScrollReference = nativeToCurrentScrollReference,
        alignDriverNativeScrollReference = alignDriverNativeScrollReference,
        smoothScrollDurationMs = smoothScrollDurationMs,
        screenQuartersTapActions = screenQuartersTapActions,
        bibleWindowTapAction = bibleWindowTapAction,
        scrollByTapOffWhenStrongNumbersShown = scrollByTapOffWhenStrongNumbersShown,
        bibleWordActions = bibleWordActions,
        recognizeGestures = recognizeGestures,
        longTouchStartsSelection = longTouchStartsSelection,
        pinchChangesContentScale = pinchChangesContentScale,
        onHorizontalSwipe = onHorizontalSwipe,
        moduleHtmlArticleBalloon = moduleHtmlArticleBalloon,
        showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
        wordActivationMode = wordActivationMode,
        onWordActivated = onWordActivated,
        footnoteBalloonBackEnabled = footnoteBalloonBackEnabled,
        onFootnoteBalloonBack = onFootnoteBalloonBack,
        onFootnoteViewerDismissedWithoutBack = onFootnoteViewerDismissedWithoutBack,
        edgeToEdgeHost = edgeToEdgeHost,
        readingPlanItem = readingPlanItem,
        readingPlaces = readingPlaces,
        readingPlanTrackingApplicable = readingPlanTrackingApplicable,
        autoSelectNextReadingPlanItem = autoSelectNextReadingPlanItem,
        onReadingPlanItemAutoCompleted = onReadingPlanItemAutoCompleted,
        onReadingPlanAutoSelectNextRequested = onReadingPlanAutoSelectNextRequested,
        onContentWidthControlsAvailableChanged = onContentWidthControlsAvailableChanged,
    )
}

/**
 * Resolved control-panel translation in pixels. Returns 0 when:
 *  - the auto-hide setting is off,
 *  - or the panel height hasn't been measured yet.
 * Otherwise the hidden amount is clamped to the panel height.
 */
fun bibleWindowControlPanelHiddenPx(
    controlPanelAutoHide: Boolean,
    controlPanelHeightPx: Int,
    panelHiddenPx: Float,
): Float {
    // A negative height would make coerceIn's upper bound smaller than its lower bound, which
    // throws, so this guard also keeps the clamp below valid. A zero height means the panel has
    // not been measured yet.
    if (!controlPanelAutoHide || controlPanelHeightPx <= 0) return 0f
    // For example, a 120 px panel with 150 px requested reports 120, and -10 px reports 0. The
    // result never moves the panel past its own height or back past its resting place.
    return panelHiddenPx.coerceIn(0f, controlPanelHeightPx.toFloat())
}

/**
 * Scale for the control panel elevation as the hide animation progresses.
 * Returns `1f` (full elevation) while the panel is visible and `0f` once it
 * has fully slid off-screen. Falls back to `1f` when auto-hide is off or the
 * panel height hasn't been measured yet.
 */
private fun bibleWindowControlPanelElevationScale(
    controlPanelAutoHide: Boolean,
    controlPanelHeightPx: Int,
    panelHiddenPx: Float,
): Float {
    // Without this guard, a zero height would divide by zero and give Infinity or NaN. coerceIn
    // does not clamp NaN, so a NaN would reach the elevation.
    if (!controlPanelAutoHide || controlPanelHeightPx <= 0) return 1f
    // For example, 30 px hidden out of a 120 px panel gives a fraction of 0.25, so the scale is
    // 0.75. The clamp keeps the scale within 0..1 even when the hidden amount overshoots the
    // height or is negative.
    val hiddenFraction =
        (panelHiddenPx / controlPanelHeightPx.toFloat()).coerceIn(0f, 1f)
    return 1f - hiddenFraction
}

/**
 * Resolves the [PaddingValues] passed into the reading content composable.
 * TOP / BOTTOM placements reserve vertical room for the panel on that side;
 * other placements only apply the horizontal margin.
 */
private fun buildBibleWindowContentPadding(
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelPadding: Dp,
    horizontalMargin: Dp,
): PaddingValues {
    // At most one of the top and bottom paddings is non-zero, because each is tied to a single
    // placement.
    val topPadding = if (controlPanelPlacement == ControlPanelPlacement.TOP) controlPanelPadding else 0.dp
    val bottomPadding = if (controlPanelPlacement == ControlPanelPlacement.BOTTOM) controlPanelPadding else 0.dp
    // The start and end margins follow the layout direction, so right-to-left layouts mirror them.
    return PaddingValues(
        start = horizontalMargin,
        top = topPadding,
        end = horizontalMargin,
        bottom = bottomPadding,
    )
}
