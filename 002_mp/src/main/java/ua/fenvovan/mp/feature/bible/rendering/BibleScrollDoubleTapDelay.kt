/*
 * Waits out a possible third tap after a double tap, then runs the double-tap action for the
 * stored offset. It suspends for the wait, clears the shared awaitingTripleTap flag and passes
 * everything on to performDoubleTap. The caller owns the flag and the coroutine. If the coroutine
 * is cancelled during the wait, delay throws, so the flag stays set here and performDoubleTap is
 * never called. The State arguments are passed as holders rather than values, so performDoubleTap
 * sees whatever they hold when it reads them.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/** After a double tap, wait out a possible third tap, then perform the double-tap action. */
internal suspend fun bibleScrollDoubleTapAfterDelay(
    doubleTapTimeoutMs: Long,
    offset: Offset,
    viewportWidthPx: Float,
    awaitingTripleTap: MutableState<Boolean>,
    hasScrollContent: Boolean,
    onWordSelectionTap: (Offset) -> Unit,
    onPreHyperlinkActivation: (Offset, BibleContentWordActivationType) -> Boolean,
    snapshot: () -> BibleScrollLinesSnapshot?,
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
) {
    // The wait is two timeouts long; with doubleTapTimeoutMs = 300 the action runs no earlier than
    // 600 ms after this call.
    delay(doubleTapTimeoutMs * 2)
    // The flag is cleared only once the wait finishes uncancelled, and before the action runs.
    awaitingTripleTap.value = false
    // A null snapshot becomes EMPTY, so performDoubleTap always gets a non-null one. It is read
    // lazily, when performDoubleTap calls the lambda.
    performDoubleTap(
        hasScrollContent = hasScrollContent,
        onWordSelectionTap = onWordSelectionTap,
        onPreHyperlinkActivation = onPreHyperlinkActivation,
        snapshot = { snapshot() ?: BibleScrollLinesSnapshot.EMPTY },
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
        viewportWidthPxFloat = viewportWidthPx,
    )
}
