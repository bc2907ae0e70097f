/*
 * Turns taps, double taps, a delayed third tap and long presses on the scrolled Bible text canvas
 * into annotation gutter presses, word selection, hyperlink or dictionary activation, and
 * quarter-scroll actions. The modifier wraps changing inputs in rememberUpdatedState holders, so
 * the pointerInput block, which restarts only when one of its four keys changes, still reads
 * current values. A pending Job and an awaiting flag are shared between onDoubleTap, onPress and
 * onTap so that a third tap can replace the double-tap action. The single and double tap paths
 * both try the annotation gutter first, then the touch-selection modes, and then word activation
 * through performHyperlinkActivation, which tries built-in hyperlinks before a dictionary lookup.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.diagnostics.agentDebugLog
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Pointer tap gestures for the scroll canvas.
 */
@Suppress("LongParameterList", "CognitiveComplexMethod", "LongMethod", "CyclomaticComplexMethod")
@Composable
internal fun Modifier.bibleScrollCanvasTapGestures(
    gestureStableKey: Any,
    hasScrollContent: Boolean,
    snapshot: () -> BibleScrollLinesSnapshot,
    scrollY: () -> Int,
    contentOriginXPx: Int,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    tapSettings: BibleScrollTapSettings,
    selectVerseTouches: Boolean,
    selectWordTouches: Boolean,
    markupWordTouches: Boolean,
    remarkWordTouches: Boolean,
    actionModeActive: Boolean,
    onQuartersTapAction: (Offset, viewportWidthPx: Float, viewportHeightPx: Float) -> Unit,
    onWordSelectionTap: (Offset) -> Unit,
    /** Gets the first chance to handle a tap before hyperlink activation; returns true when consumed. */
    onPreHyperlinkActivation: (Offset, BibleContentWordActivationType) -> Boolean = { _, _ -> false },
    onRemarkEditorLongPress: (Offset) -> Unit,
    onActionModeLongPress: (Offset) -> Unit,
    remarkEditorEditing: Boolean,
    showAnnotations: Boolean = false,
    bookAnnotations: AnnotationsInBibleTextBook = AnnotationsInBibleTextBook.EMPTY,
    appearance: BibleTextAppearance,
    contentWidthPx: Int = 0,
    viewportHeightPx: Int = 0,
    viewportWidthPx: Int = 0,
    onAnnotationGutterPressed: (String) -> Unit = {},
    onEvent: (BibleWindowUiEvent) -> Unit,
): Modifier {
    // The scope is tied to this composition, so a delayed double-tap job launched from it is
    // cancelled when the modifier leaves the composition.
    val scope = rememberCoroutineScope()
    // Holds the delayed double-tap action while a third tap may still arrive; it is null when
    // nothing is pending. Keyed on gestureStableKey, so a new key starts with no pending job.
    val pendingTripleTapJob = remember(gestureStableKey) { mutableStateOf<Job?>(null) }
    // True from a qualifying double tap until the delay ends, a third tap arrives, a third press
    // is dropped, or a long press starts. onPress and onTap read it to tell a third tap from an
    // ordinary one.
    val awaitingTripleTap = remember(gestureStableKey) { mutableStateOf(false) }
    // These holders are read inside the gesture callbacks instead of the plain parameters, because
    // the pointerInput block does not restart when these values change and would otherwise keep
    // the values captured at its last start.
    val latestTapSettings = rememberUpdatedState(tapSettings)
    val latestOnEvent = rememberUpdatedState(onEvent)
    val latestShowAnnotations = rememberUpdatedState(showAnnotations)
    val latestBookAnnotations = rememberUpdatedState(bookAnnotations)
    val latestAppearance = rememberUpdatedState(appearance)
    val latestContentWidthPx = rememberUpdatedState(contentWidthPx)
    val latestViewportHeightPx = rememberUpdatedState(viewportHeightPx)
    val latestViewportWidthPx = rememberUpdatedState(viewportWidthPx)
    val latestOnAnnotationGutterPressed = rememberUpdatedState(onAnnotationGutterPressed)
    val latestSelectVerseTouches = rememberUpdatedState(selectVerseTouches)
    val latestSelectWordTouches = rememberUpdatedState(selectWordTouches)
    val latestMarkupWordTouches = rememberUpdatedState(markupWordTouches)
    val latestRemarkWordTouches = rememberUpdatedState(remarkWordTouches)
    val latestActionModeActive = rememberUpdatedState(actionModeActive)
    val latestRemarkEditorEditing = rememberUpdatedState(remarkEditorEditing)

    // The block restarts only for these keys. Plain values such as the paddings, snapshot, scrollY
    // and the callback lambdas are captured when it starts, while the rest are read through the
    // State holders above.
    return pointerInput(
        gestureStableKey,
        hasScrollContent,
        contentOriginXPx,
        tapSettings.tapAction,
    ) {
        // The time a qualifying double tap waits for a third press before its own action runs.
        val doubleTapTimeoutMs = 300L
        // #region agent log
        agentDebugLog(
            hypothesisId = "LP",
            location = "tapGestures",
            message = "pointerInput (re)started",
            data = mapOf(
                "originX" to contentOriginXPx.toString(),
                "hasContent" to hasScrollContent.toString(),
            ),
        )
        // #endregion
        detectTapGestures(
            onDoubleTap = { offset ->
                val viewportWidthPxFloat = size.width.toFloat()
                pendingTripleTapJob.value?.cancel()
                if (supportsTripleTapExtraSlot(
                        tapAction = latestTapSettings.value.tapAction,
                        settings = latestTapSettings.value.wordActions,
                    )
                ) {
                    // Set before the job is launched so that a following press and its onTap see
                    // the wait and route to the triple-tap branch.
                    awaitingTripleTap.value = true
                    // A third press within the timeout cancels this job, and its tap runs the
                    // triple-tap action instead.
                    pendingTripleTapJob.value = scope.launch {
                        // If a third press arrives within this delay, onPress cancels the job
                        // here, so the double-tap action below never runs.
                        delay(doubleTapTimeoutMs)
                        // Cleared before the action runs, so a later unrelated tap is handled as a
                        // single tap.
                        awaitingTripleTap.value = false
                        // Runs the same double-tap path as the immediate branch, only late. It
                        // uses the offset and width captured at the double tap, not values read
                        // when the delay ends.
                        performDoubleTap(
                            hasScrollContent = hasScrollContent,
                            onWordSelectionTap = onWordSelectionTap,
                            onPreHyperlinkActivation = onPreHyperlinkActivation,
                            snapshot = snapshot,
                            scrollY = scrollY,
                            contentOriginXPx = contentOriginXPx,
                            latestShowAnnotations = latestShowAnnotations,
                            latestBookAnnotations = latestBookAnnotations,
                            latestContentWidthPx = latestContentWidthPx,
                            latestViewportWidthPx = latestViewportWidthPx,
                            latestViewportHeightPx = latestViewportHeightPx,
                            latestAppearance = latestAppearance,
                            latestOnAnnotationGutterPressed = latestOnAnnotationGutterPressed,
                            latestOnEvent = latestOnEvent,
                            latestSelectVerseTouches = latestSelectVerseTouches,
                            latestSelectWordTouches = latestSelectWordTouches,
                            latestMarkupWordTouches = latestMarkupWordTouches,
                            latestActionModeActive = latestActionModeActive,
                            horizontalPaddingPx = horizontalPaddingPx,
                            verticalPaddingPx = verticalPaddingPx,
                            latestTapSettings = latestTapSettings,
                            offset = offset,
                            viewportWidthPxFloat = viewportWidthPxFloat,
                        )
                    }
                } else {
                    // Without a triple-tap slot there is nothing to wait for. The flag is cleared
                    // in case an earlier wait was still set, and the action runs at once.
                    awaitingTripleTap.value = false
                    // Runs the double tap immediately, with no wait for a third tap.
                    performDoubleTap(
                        hasScrollContent = hasScrollContent,
                        onWordSelectionTap = onWordSelectionTap,
                        onPreHyperlinkActivation = onPreHyperlinkActivation,
                        snapshot = snapshot,
                        scrollY = scrollY,
                        contentOriginXPx = contentOriginXPx,
                        latestShowAnnotations = latestShowAnnotations,
                        latestBookAnnotations = latestBookAnnotations,
                        latestContentWidthPx = latestContentWidthPx,
                        latestViewportWidthPx = latestViewportWidthPx,
                        latestViewportHeightPx = latestViewportHeightPx,
                        latestAppearance = latestAppearance,
                        latestOnAnnotationGutterPressed = latestOnAnnotationGutterPressed,
                        latestOnEvent = latestOnEvent,
                        latestSelectVerseTouches = latestSelectVerseTouches,
                        latestSelectWordTouches = latestSelectWordTouches,
                        latestMarkupWordTouches = latestMarkupWordTouches,
                        latestActionModeActive = latestActionModeActive,
                        horizontalPaddingPx = horizontalPaddingPx,
                        verticalPaddingPx = verticalPaddingPx,
                        latestTapSettings = latestTapSettings,
                        offset = offset,
                        viewportWidthPxFloat = viewportWidthPxFloat,
                    )
                }
            },
            onPress = {
                // The detector reports the third tap through onTap only after its own double-tap
                // timeout, past this wait, so the pending double-tap action is held back here, at
                // the third press, and the wait stays set for that onTap.
                if (awaitingTripleTap.value) {
                    // Cancelling here, at the down of the third press, stops the delayed
                    // double-tap action from firing while the detector is still waiting to report
                    // this press as a tap.
                    pendingTripleTapJob.value?.cancel()
                    pendingTripleTapJob.value = null
                    // A third press that ends in no tap (a drag) must not leave the wait set.
                    if (!tryAwaitRelease()) {
                        // tryAwaitRelease returns false when the press is cancelled instead of
                        // released, for example when it turns into a drag.
                        awaitingTripleTap.value = false
                    }
                }
            },
            onLongPress = { offset ->
                val viewportWidthPxFloat = size.width.toFloat()
                // A long-held third press is no tap, so it ends the triple-tap wait.
                awaitingTripleTap.value = false
                // #region agent log
                agentDebugLog(
                    hypothesisId = "LP",
                    location = "tapGestures",
                    message = "onLongPress",
                    data = mapOf(
                        "selWord" to latestSelectWordTouches.value.toString(),
                        "dispatch" to dispatchesActionModeLongPress(
                            actionModeActive = latestActionModeActive.value,
                            selectVerseTouches = latestSelectVerseTouches.value,
                        ).toString(),
                    ),
                )
                // #endregion
                if (!hasScrollContent) {
                    // With no content there is nothing to hit-test, so the long press does
                    // nothing.
                    return@detectTapGestures
                }
                if (tryAnnotationGutterTap(
                        snapshot = snapshot,
                        scrollY = scrollY,
                        contentOriginXPx = contentOriginXPx,
                        latestShowAnnotations = latestShowAnnotations,
                        latestBookAnnotations = latestBookAnnotations,
                        latestContentWidthPx = latestContentWidthPx,
                        latestViewportWidthPx = latestViewportWidthPx,
                        latestViewportHeightPx = latestViewportHeightPx,
                        latestAppearance = latestAppearance,
                        latestOnAnnotationGutterPressed = latestOnAnnotationGutterPressed,
                        latestOnEvent = latestOnEvent,
                        offset = offset,
                        viewportWidthPxFloat = viewportWidthPxFloat,
                        longPressed = true,
                    )
                ) {
                    // A long press on a gutter segment is reported with longPressed = true, which
                    // sends AnnotationGutterLongPressed instead of AnnotationGutterTapped, and it
                    // goes no further.
                    return@detectTapGestures
                }
                // Word, markup and remark touch modes ignore long presses.
                if (latestSelectWordTouches.value) {
                    // The three touch-mode checks below end the long press silently. This keeps
                    // the remark editor and action-mode handlers from seeing it.
                    return@detectTapGestures
                }
                if (latestMarkupWordTouches.value) {
                    return@detectTapGestures
                }
                if (latestRemarkWordTouches.value) {
                    return@detectTapGestures
                }
                if (latestRemarkEditorEditing.value) {
                    // While a remark is being edited, this long press branch wins over the
                    // action-mode long press.
                    onRemarkEditorLongPress(offset)
                } else if (dispatchesActionModeLongPress(
                        actionModeActive = latestActionModeActive.value,
                        selectVerseTouches = latestSelectVerseTouches.value,
                    )
                ) {
                    // dispatchesActionModeLongPress decides this from the action-mode and
                    // verse-selection flags. When it returns false, the long press is dropped.
                    onActionModeLongPress(offset)
                }
            },
            onTap = { offset ->
                val viewportWidthPxFloat = size.width.toFloat()
                val viewportHeightPxFloat = size.height.toFloat()
                if (awaitingTripleTap.value) {
                    // This tap completes a triple tap. The job is already cancelled in onPress;
                    // cancelling and clearing it again here is harmless and covers any job still
                    // set.
                    pendingTripleTapJob.value?.cancel()
                    pendingTripleTapJob.value = null
                    awaitingTripleTap.value = false
                    // Settings are checked again here, since the tap action or word actions may
                    // have changed between the double tap and this third tap.
                    if (supportsTripleTapExtraSlot(
                            tapAction = latestTapSettings.value.tapAction,
                            settings = latestTapSettings.value.wordActions,
                        )
                    ) {
                        // The triple tap is activated as a DOUBLE_TAP whose extraTap comes from
                        // isHyperlinkExtraTap with tripleTap = true. This lets the word-action
                        // settings pick the extra slot. Unlike performDoubleTap, it skips the
                        // gutter, the selection modes and the pre-handler.
                        performHyperlinkActivation(
                            contentOriginXPx = contentOriginXPx,
                            scrollY = scrollY,
                            snapshot = snapshot,
                            horizontalPaddingPx = horizontalPaddingPx,
                            verticalPaddingPx = verticalPaddingPx,
                            latestOnEvent = latestOnEvent,
                            latestTapSettings = latestTapSettings,
                            offset = offset,
                            activationType = BibleContentWordActivationType.DOUBLE_TAP,
                            extraTap = isHyperlinkExtraTap(
                                tapAction = latestTapSettings.value.tapAction,
                                doubleTap = true,
                                tripleTap = true,
                            ),
                        )
                    }
                    // Returning here keeps the third tap from also running as a single tap.
                    return@detectTapGestures
                }
                performSingleTap(
                    hasScrollContent = hasScrollContent,
                    onWordSelectionTap = onWordSelectionTap,
                    onPreHyperlinkActivation = onPreHyperlinkActivation,
                    onQuartersTapAction = onQuartersTapAction,
                    snapshot = snapshot,
                    scrollY = scrollY,
                    contentOriginXPx = contentOriginXPx,
                    latestShowAnnotations = latestShowAnnotations,
                    latestBookAnnotations = latestBookAnnotations,
                    latestContentWidthPx = latestContentWidthPx,
                    latestViewportWidthPx = latestViewportWidthPx,
                    latestViewportHeightPx = latestViewportHeightPx,
                    latestAppearance = latestAppearance,
                    latestOnAnnotationGutterPressed = latestOnAnnotationGutterPressed,
                    latestOnEvent = latestOnEvent,
                    latestTapSettings = latestTapSettings,
                    latestSelectVerseTouches = latestSelectVerseTouches,
                    latestSelectWordTouches = latestSelectWordTouches,
                    latestMarkupWordTouches = latestMarkupWordTouches,
                    latestRemarkWordTouches = latestRemarkWordTouches,
                    latestActionModeActive = latestActionModeActive,
                    horizontalPaddingPx = horizontalPaddingPx,
                    verticalPaddingPx = verticalPaddingPx,
                    offset = offset,
                    viewportWidthPxFloat = viewportWidthPxFloat,
                    viewportHeightPxFloat = viewportHeightPxFloat,
                )
            },
        )
    }
}

/**
 * Handles a confirmed single tap in this order: the annotation gutter, then any touch-selection or
 * action mode, then word hyperlink activation if the tap action allows it on a single tap, then a
 * quarter-scroll when nothing consumed the tap. Each step that handles the tap ends the method.
 */
private fun performSingleTap(
    hasScrollContent: Boolean,
    onWordSelectionTap: (Offset) -> Unit,
    onPreHyperlinkActivation: (Offset, BibleContentWordActivationType) -> Boolean,
    onQuartersTapAction: (Offset, Float, Float) -> Unit,
    snapshot: () -> BibleScrollLinesSnapshot,
    scrollY: () -> Int,
    contentOriginXPx: Int,
    latestShowAnnotations: State<Boolean>,
    latestBookAnnotations: State<AnnotationsInBibleTextBook>,
    latestContentWidthPx: State<Int>,
    latestViewportWidthPx: State<Int>,
    latestViewportHeightPx: State<Int>,
    latestAppearance: State<BibleTextAppearance>,
    latestOnAnnotationGutterPressed: State<(String) -> Unit>,
    latestOnEvent: State<(BibleWindowUiEvent) -> Unit>,
    latestTapSettings: State<BibleScrollTapSettings>,
    latestSelectVerseTouches: State<Boolean>,
    latestSelectWordTouches: State<Boolean>,
    latestMarkupWordTouches: State<Boolean>,
    latestRemarkWordTouches: State<Boolean>,
    latestActionModeActive: State<Boolean>,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    offset: Offset,
    viewportWidthPxFloat: Float,
    viewportHeightPxFloat: Float,
) {
    // Without content the tap is ignored entirely, including the quarter-scroll.
    if (!hasScrollContent) {
        return
    }
    // Passes longPressed = false, so a hit sends AnnotationGutterTapped.
    if (tryAnnotationGutterTap(
            snapshot = snapshot,
            scrollY = scrollY,
            contentOriginXPx = contentOriginXPx,
            latestShowAnnotations = latestShowAnnotations,
            latestBookAnnotations = latestBookAnnotations,
            latestContentWidthPx = latestContentWidthPx,
            latestViewportWidthPx = latestViewportWidthPx,
            latestViewportHeightPx = latestViewportHeightPx,
            latestAppearance = latestAppearance,
            latestOnAnnotationGutterPressed = latestOnAnnotationGutterPressed,
            latestOnEvent = latestOnEvent,
            offset = offset,
            viewportWidthPxFloat = viewportWidthPxFloat,
            longPressed = false,
        )
    ) {
        return
    }
    // Read once, so tapAction stays the same in every branch below. suppressQuartersScroll still
    // reads the holder again.
    val settings = latestTapSettings.value
    // If any of these modes is on, the tap is given to word selection and no hyperlink or scroll
    // runs. Remark touches count here but are not part of the double-tap check.
    if (latestSelectVerseTouches.value ||
        latestSelectWordTouches.value ||
        latestMarkupWordTouches.value ||
        latestRemarkWordTouches.value ||
        latestActionModeActive.value
    ) {
        // Receives the raw view offset, not content coordinates.
        onWordSelectionTap(offset)
    } else if (shouldTryWordHyperlinkOnSingleTap(settings.tapAction)) {
        // The || short-circuits. When onPreHyperlinkActivation returns true,
        // performHyperlinkActivation is not called and the tap counts as consumed.
        val hyperlinkConsumed =
            onPreHyperlinkActivation(offset, BibleContentWordActivationType.TAP) ||
                performHyperlinkActivation(
                    contentOriginXPx = contentOriginXPx,
                    scrollY = scrollY,
                    snapshot = snapshot,
                    horizontalPaddingPx = horizontalPaddingPx,
                    verticalPaddingPx = verticalPaddingPx,
                    latestOnEvent = latestOnEvent,
                    latestTapSettings = latestTapSettings,
                    offset = offset,
                    activationType = BibleContentWordActivationType.TAP,
                    extraTap = false,
                )
        // A tap that activated a word never scrolls. An unconsumed tap scrolls only when the tap
        // action allows scrolling and shown Strong numbers do not suppress it.
        if (!hyperlinkConsumed && shouldScrollOnSingleTap(
                settings.tapAction,
                suppressQuartersScroll(latestTapSettings),
            )
        ) {
            // Passes the pointer area size, not the latest viewport holders, as the quarter
            // bounds.
            onQuartersTapAction(offset, viewportWidthPxFloat, viewportHeightPxFloat)
        }
    } else if (shouldScrollOnSingleTap(
            settings.tapAction,
            suppressQuartersScroll(latestTapSettings),
        )
    ) {
        // Reached when the tap action does not try hyperlinks on a single tap. The same scroll and
        // suppression rule applies.
        onQuartersTapAction(offset, viewportWidthPxFloat, viewportHeightPxFloat)
    }
}

/**
 * Runs a double tap, either at once or after the triple-tap wait. It tries the gutter, then the
 * selection modes, then the annotation info area, then the external pre-handler, and finally
 * hyperlink activation chosen by the tap action. The first step that handles the tap ends the
 * method.
 */
internal fun performDoubleTap(
    hasScrollContent: Boolean,
    onWordSelectionTap: (Offset) -> Unit,
    onPreHyperlinkActivation: (Offset, BibleContentWordActivationType) -> Boolean,
    snapshot: () -> BibleScrollLinesSnapshot,
    scrollY: () -> Int,
    contentOriginXPx: Int,
    latestShowAnnotations: State<Boolean>,
    latestBookAnnotations: State<AnnotationsInBibleTextBook>,
    latestContentWidthPx: State<Int>,
    latestViewportWidthPx: State<Int>,
    latestViewportHeightPx: State<Int>,
    latestAppearance: State<BibleTextAppearance>,
    latestOnAnnotationGutterPressed: State<(String) -> Unit>,
    latestOnEvent: State<(BibleWindowUiEvent) -> Unit>,
    latestSelectVerseTouches: State<Boolean>,
    latestSelectWordTouches: State<Boolean>,
    latestMarkupWordTouches: State<Boolean>,
    latestActionModeActive: State<Boolean>,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    latestTapSettings: State<BibleScrollTapSettings>,
    offset: Offset,
    viewportWidthPxFloat: Float,
) {
    // Ignored without content, including the gutter check.
    if (!hasScrollContent) {
        return
    }
    // Gutter taps take priority over the double-tap action.
    if (tryAnnotationGutterTap(
            snapshot = snapshot,
            scrollY = scrollY,
            contentOriginXPx = contentOriginXPx,
            latestShowAnnotations = latestShowAnnotations,
            latestBookAnnotations = latestBookAnnotations,
            latestContentWidthPx = latestContentWidthPx,
            latestViewportWidthPx = latestViewportWidthPx,
            latestViewportHeightPx = latestViewportHeightPx,
            latestAppearance = latestAppearance,
            latestOnAnnotationGutterPressed = latestOnAnnotationGutterPressed,
            latestOnEvent = latestOnEvent,
            offset = offset,
            viewportWidthPxFloat = viewportWidthPxFloat,
            longPressed = false,
        )
    ) {
        return
    }
    // Remark word touches are not checked here, so in that mode a double tap goes on to the info
    // area and the hyperlink steps.
    if (latestSelectVerseTouches.value ||
        latestSelectWordTouches.value ||
        latestMarkupWordTouches.value ||
        latestActionModeActive.value
    ) {
        onWordSelectionTap(offset)
        return
    }
    // Runs after the selection modes, so an info-area hit is reported only in normal reading mode.
    if (tryAnnotationInfoAreaDoubleTap(
            snapshot = snapshot,
            scrollY = scrollY,
            contentOriginXPx = contentOriginXPx,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            latestBookAnnotations = latestBookAnnotations,
            latestContentWidthPx = latestContentWidthPx,
            latestViewportWidthPx = latestViewportWidthPx,
            latestViewportHeightPx = latestViewportHeightPx,
            latestShowAnnotations = latestShowAnnotations,
            latestAppearance = latestAppearance,
            latestOnAnnotationGutterPressed = latestOnAnnotationGutterPressed,
            latestOnEvent = latestOnEvent,
            offset = offset,
            viewportWidthPxFloat = viewportWidthPxFloat,
        )
    ) {
        return
    }
    // The external handler sees the double tap before any built-in activation and can end it here
    // by returning true.
    if (onPreHyperlinkActivation(offset, BibleContentWordActivationType.DOUBLE_TAP)) {
        return
    }
    val settings = latestTapSettings.value
    // The tap action decides whether a double tap activates words. The result of
    // performHyperlinkActivation is ignored, since nothing follows it here.
    when (settings.tapAction) {
        // All three actions activate on a double tap. isHyperlinkExtraTap decides from the tap
        // action whether this counts as the extra tap for word-action settings.
        BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP,
        BibleWindowTapAction.SCROLL_HYPERLINK_ON_TAP,
        BibleWindowTapAction.HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL,
        -> {
            performHyperlinkActivation(
                contentOriginXPx = contentOriginXPx,
                scrollY = scrollY,
                snapshot = snapshot,
                horizontalPaddingPx = horizontalPaddingPx,
                verticalPaddingPx = verticalPaddingPx,
                latestOnEvent = latestOnEvent,
                latestTapSettings = latestTapSettings,
                offset = offset,
                activationType = BibleContentWordActivationType.DOUBLE_TAP,
                extraTap = isHyperlinkExtraTap(
                    tapAction = settings.tapAction,
                    doubleTap = true,
                    tripleTap = false,
                ),
            )
        }
        // This action handles hyperlinks on a single tap only, so a double tap does nothing here.
        BibleWindowTapAction.HYPERLINK_ON_TAP_NO_DOUBLE -> Unit
    }
}

/**
 * Hit-tests the offset against the annotation gutter beside the visible lines. On a hit it calls
 * the gutter callback and sends a tapped or long-pressed event with the segment id, and returns
 * true. It returns false whenever annotations are hidden or empty, the content width is unknown,
 * no segments are visible, or the offset misses every segment.
 */
private fun tryAnnotationGutterTap(
    snapshot: () -> BibleScrollLinesSnapshot,
    scrollY: () -> Int,
    contentOriginXPx: Int,
    latestShowAnnotations: State<Boolean>,
    latestBookAnnotations: State<AnnotationsInBibleTextBook>,
    latestContentWidthPx: State<Int>,
    latestViewportWidthPx: State<Int>,
    latestViewportHeightPx: State<Int>,
    latestAppearance: State<BibleTextAppearance>,
    latestOnAnnotationGutterPressed: State<(String) -> Unit>,
    latestOnEvent: State<(BibleWindowUiEvent) -> Unit>,
    offset: Offset,
    viewportWidthPxFloat: Float,
    longPressed: Boolean,
): Boolean {
    // A content width of zero or less means layout has not yet measured the text, so no gutter
    // position can be computed.
    if (!latestShowAnnotations.value || latestBookAnnotations.value.isEmpty || latestContentWidthPx.value <= 0) {
        return false
    }
    // Prefers the measured viewport width passed in, and falls back to the pointer area width when
    // that is still 0, its default.
    val canvasWidthPx = if (latestViewportWidthPx.value > 0) {
        latestViewportWidthPx.value.toFloat()
    } else {
        viewportWidthPxFloat
    }
    // The snapshot and scroll position are read once, so segments and the hit test use the same
    // lines and offset.
    val currentSnapshot = snapshot()
    val lines = currentSnapshot.lines
    val scrollYPx = scrollY()
    // Annotations are forced on in the feature set given to segment building. The caller's flag
    // was already checked above.
    val features = BibleShownFeatures.DEFAULT.copy(
        showAnnotations = true,
    )
    // coerceAtLeast(1) turns a viewport height of 0, the default, into 1, so the visible range is
    // computed with a positive height.
    val segments = annotationGutterSegments(
        lines = lines,
        visibleLineRange = currentSnapshot.visibleLineRange(
            scrollY = scrollYPx,
            viewportHeightPx = latestViewportHeightPx.value.coerceAtLeast(1),
        ),
        bookAnnotations = latestBookAnnotations.value,
        shownFeatures = features,
    )
    // No annotated lines are visible, so nothing can be hit.
    if (segments.isEmpty()) {
        return false
    }
    // Gutter placement follows the text direction of the first word.
    val sampleDirection = lines.firstOrNull()?.words?.firstOrNull()?.direction
        ?: ua.fenvovan.mp.domain.bible.content.TextDirection.LEFT_TO_RIGHT
    // Gives the gutter's left edge and width in canvas pixels, placed from the canvas and content
    // geometry and the marker width. The side depends on the text direction sampled above. Without
    // any lines or words it defaults to left to right.
    val (gutterLeftPx, gutterWidthPx) = annotationGutterPlacement(
        canvasWidthPx = canvasWidthPx,
        contentOriginXPx = contentOriginXPx.toFloat(),
        contentWidthPx = latestContentWidthPx.value.toFloat(),
        markerWidthPx = latestAppearance.value.annotationMarkerWidthPx.toFloat(),
        lineDirection = sampleDirection,
    )
    // The hit test takes canvas X and Y plus the scroll offset, unlike the info-area test, which
    // takes content coordinates.
    val hit = annotationGutterHit(
        segments = segments,
        canvasX = offset.x,
        canvasY = offset.y,
        viewportScrollY = scrollYPx,
        gutterLeftPx = gutterLeftPx,
        gutterWidthPx = gutterWidthPx,
    ) ?: return false
    // The callback always runs before the event, for taps and long presses alike.
    latestOnAnnotationGutterPressed.value(hit.id)
    // Only the event type depends on the press kind. The callback above is the same for both.
    if (longPressed) {
        latestOnEvent.value(BibleWindowUiEvent.AnnotationGutterLongPressed(hit.id))
    } else {
        latestOnEvent.value(BibleWindowUiEvent.AnnotationGutterTapped(hit.id))
    }
    return true
}

/**
 * Handles a double tap on the background of an annotation's info area, as opposed to its marker
 * word or the gutter. It reports the hit like a gutter tap and returns true, and returns false
 * when there are no annotations, the width is unknown, the tap is on a marker word, or no segment
 * is hit. Unlike the gutter test, it runs even when annotations are not shown.
 */
private fun tryAnnotationInfoAreaDoubleTap(
    snapshot: () -> BibleScrollLinesSnapshot,
    scrollY: () -> Int,
    contentOriginXPx: Int,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    latestBookAnnotations: State<AnnotationsInBibleTextBook>,
    latestContentWidthPx: State<Int>,
    latestViewportWidthPx: State<Int>,
    latestViewportHeightPx: State<Int>,
    latestShowAnnotations: State<Boolean>,
    latestAppearance: State<BibleTextAppearance>,
    latestOnAnnotationGutterPressed: State<(String) -> Unit>,
    latestOnEvent: State<(BibleWindowUiEvent) -> Unit>,
    offset: Offset,
    viewportWidthPxFloat: Float,
): Boolean {
    // latestShowAnnotations is not checked here. Hiding annotations only collapses the gutter to
    // zero width further down.
    if (latestBookAnnotations.value.isEmpty || latestContentWidthPx.value <= 0) {
        return false
    }
    val canvasWidthPx = if (latestViewportWidthPx.value > 0) {
        latestViewportWidthPx.value.toFloat()
    } else {
        viewportWidthPxFloat
    }
    val currentSnapshot = snapshot()
    val lines = currentSnapshot.lines
    val scrollYPx = scrollY()
    // Content coordinates: X from the content origin and Y from the top of the scrolled content.
    // For example, a tap at (120, 40) with origin 16 and scrollY 900 gives (104, 940).
    val contentOffsetX = offset.x - contentOriginXPx
    val contentOffsetY = scrollYPx + offset.y
    // The word lookup uses the DOUBLE_TAP activation type and the same paddings as hyperlink
    // activation, so the marker is found with the same hit area the word handling uses.
    val isMarkerTap = currentSnapshot.findWordAtContentOffset(
        contentOffsetX = contentOffsetX,
        contentOffsetY = contentOffsetY,
        activationType = BibleContentWordActivationType.DOUBLE_TAP,
        horizontalPaddingPx = horizontalPaddingPx,
        verticalPaddingPx = verticalPaddingPx,
    )?.word?.kind == BibleContentWordKind.ANNOTATION_COMMENT_LINK
    if (isMarkerTap) {
        // Taps on the annotation marker word are left to the word handling.
        return false
    }
    // These segments come from the visible lines and the annotations only. They do not depend on
    // the shown features used for gutter segments.
    val segments = annotationInfoBackgroundSegments(
        lines = lines,
        visibleLineRange = currentSnapshot.visibleLineRange(
            scrollY = scrollYPx,
            viewportHeightPx = latestViewportHeightPx.value.coerceAtLeast(1),
        ),
        bookAnnotations = latestBookAnnotations.value,
    )
    if (segments.isEmpty()) {
        return false
    }
    val sampleDirection = lines.firstOrNull()?.words?.firstOrNull()?.direction
        ?: ua.fenvovan.mp.domain.bible.content.TextDirection.LEFT_TO_RIGHT
    // When annotations are hidden, the gutter is treated as zero width at 0, which leaves the
    // whole content width as the window.
    val (gutterLeftPx, gutterWidthPx) = if (latestShowAnnotations.value) {
        annotationGutterPlacement(
            canvasWidthPx = canvasWidthPx,
            contentOriginXPx = contentOriginXPx.toFloat(),
            contentWidthPx = latestContentWidthPx.value.toFloat(),
            markerWidthPx = latestAppearance.value.annotationMarkerWidthPx.toFloat(),
            lineDirection = sampleDirection,
        )
    } else {
        0f to 0f
    }
    // The info area spans the content width, excluding the shown gutter.
    val contentOriginPx = contentOriginXPx.toFloat()
    // Both window edges below are in content coordinates, measured from the content origin, to
    // match contentOffsetX.
    val contentWidthPxFloat = latestContentWidthPx.value.toFloat()
    // For right-to-left text the gutter sits at the left, so the window starts past its right
    // edge. For example, gutter left 20, width 30 and origin 40 give a window from 10 to the
    // content width.
    val (windowLeftPx, windowRightPx) = if (sampleDirection == ua.fenvovan.mp.domain.bible.content.TextDirection.RIGHT_TO_LEFT) {
        // The window starts at 0 when the gutter is hidden or has no width.
        val leftEnd = if (latestShowAnnotations.value && gutterWidthPx > 0f) {
            (gutterLeftPx + gutterWidthPx) - contentOriginPx
        } else {
            0f
        }
        leftEnd to contentWidthPxFloat
    } else {
        // For left-to-right text the window ends where the gutter begins. For example, gutter left
        // 700 and origin 16 give a window from 0 to 684.
        val rightStart = if (latestShowAnnotations.value && gutterWidthPx > 0f) {
            gutterLeftPx - contentOriginPx
        } else {
            contentWidthPxFloat
        }
        0f to rightStart
    }
    // Returns false when the point lies outside the window or outside every background segment.
    val hit = annotationInfoBackgroundHit(
        segments = segments,
        contentXPx = contentOffsetX,
        contentYPx = contentOffsetY,
        leftPx = windowLeftPx,
        rightPx = windowRightPx,
    ) ?: return false
    // A hit is reported exactly like a gutter tap, with the same callback and the
    // AnnotationGutterTapped event.
    latestOnAnnotationGutterPressed.value(hit.id)
    latestOnEvent.value(BibleWindowUiEvent.AnnotationGutterTapped(hit.id))
    return true
}

/** Whether quarter-scroll taps are suppressed because of shown Strong numbers. */
private fun suppressQuartersScroll(latestTapSettings: State<BibleScrollTapSettings>): Boolean =
    shouldSuppressQuartersScrollOnSingleTap(
        scrollByTapOffWhenStrongNumbersShown =
            latestTapSettings.value.scrollByTapOffWhenStrongNumbersShown,
        moduleContainsStrongNumbers = latestTapSettings.value.moduleContainsStrongNumbers,
        showingStrongNumbers = latestTapSettings.value.showingStrongNumbers,
    )

/**
 * Tries to activate a built-in hyperlink word at the content point. Only word kinds in
 * bibleBuiltInHyperlinkWordKinds can match. It returns whatever activateBibleScrollWordAt returns,
 * and extraTap is not passed on.
 */
private fun tryBuiltInHyperlink(
    snapshot: () -> BibleScrollLinesSnapshot,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    latestOnEvent: State<(BibleWindowUiEvent) -> Unit>,
    contentOffsetX: Float,
    contentOffsetY: Float,
    activationType: BibleContentWordActivationType,
): Boolean =
    activateBibleScrollWordAt(
        snapshot = snapshot(),
        contentOffsetX = contentOffsetX,
        contentOffsetY = contentOffsetY,
        horizontalPaddingPx = horizontalPaddingPx,
        verticalPaddingPx = verticalPaddingPx,
        activationType = activationType,
        onEvent = latestOnEvent.value,
        allowedWordKinds = bibleBuiltInHyperlinkWordKinds,
    )

/**
 * Tries a dictionary lookup on the word at the content point. This happens only when the
 * word-action settings give an action for this activation type and extra-tap slot, and that action
 * is not NO_ACTION.
 */
private fun tryWordDictionaryLookup(
    snapshot: () -> BibleScrollLinesSnapshot,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    latestTapSettings: State<BibleScrollTapSettings>,
    latestOnEvent: State<(BibleWindowUiEvent) -> Unit>,
    contentOffsetX: Float,
    contentOffsetY: Float,
    activationType: BibleContentWordActivationType,
    extraTap: Boolean,
): Boolean {
    // A null result means no action is set for this activation type and extra-tap combination, so
    // the lookup is skipped.
    val dictionaryAction =
        bibleWordActionForActivation(
            activationType = activationType,
            extraTap = extraTap,
            settings = latestTapSettings.value.wordActions,
        ) ?: return false
    // An action that is present but set to NO_ACTION also ends here, and no event is sent.
    if (dictionaryAction == BibleWordAction.NO_ACTION) {
        return false
    }
    // The word kinds are limited to bibleWordDictionaryLookupKinds, and extraTap is passed on so
    // the activation can use the same slot that was checked above.
    return activateBibleScrollWordAt(
        snapshot = snapshot(),
        contentOffsetX = contentOffsetX,
        contentOffsetY = contentOffsetY,
        horizontalPaddingPx = horizontalPaddingPx,
        verticalPaddingPx = verticalPaddingPx,
        activationType = activationType,
        onEvent = latestOnEvent.value,
        extraTap = extraTap,
        allowedWordKinds = bibleWordDictionaryLookupKinds,
    )
}

/** Tries a built-in hyperlink first, then the configured word dictionary lookup. */
private fun performHyperlinkActivation(
    contentOriginXPx: Int,
    scrollY: () -> Int,
    snapshot: () -> BibleScrollLinesSnapshot,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    latestOnEvent: State<(BibleWindowUiEvent) -> Unit>,
    latestTapSettings: State<BibleScrollTapSettings>,
    offset: Offset,
    activationType: BibleContentWordActivationType,
    extraTap: Boolean,
): Boolean {
    // Converts the view offset to content coordinates, in the same way as the info-area test.
    val contentOffsetX = offset.x - contentOriginXPx.toFloat()
    // Adds the scroll position read at activation time, which for a delayed double tap is the
    // position when the delay ends, not at the tap.
    val contentOffsetY = scrollY().toFloat() + offset.y
    // A built-in hyperlink takes priority. When one activates, the dictionary lookup is never
    // tried.
    if (tryBuiltInHyperlink(
            snapshot = snapshot,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            latestOnEvent = latestOnEvent,
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            activationType = activationType,
        )
    ) {
        return true
    }
    // Reached only when no built-in hyperlink matched. The result tells the single-tap caller
    // whether to skip the quarter-scroll.
    return tryWordDictionaryLookup(
        snapshot = snapshot,
        horizontalPaddingPx = horizontalPaddingPx,
        verticalPaddingPx = verticalPaddingPx,
        latestTapSettings = latestTapSettings,
        latestOnEvent = latestOnEvent,
        contentOffsetX = contentOffsetX,
        contentOffsetY = contentOffsetY,
        activationType = activationType,
        extraTap = extraTap,
    )
}
