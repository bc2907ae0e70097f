package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import ua.fenvovan.mp.common.ui.gesture.detectStartDragPaint
import ua.fenvovan.mp.common.ui.gesture.isPrecisePointingDevice
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Detects drag gestures that paint (add or clear) the verse selection of the Bible scroll.
 */
internal suspend fun PointerInputScope.detectBibleVerseSelectionDragPaint(
    snapshot: () -> BibleScrollLinesSnapshot,
    scrollY: () -> Int,
    contentOriginXPx: () -> Int,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    actionModeActive: () -> Boolean,
    userScrollGeneration: () -> Int,
    isPrecise: (PointerType) -> Boolean = ::isPrecisePointingDevice,
    // Outside action mode, imprecise pointers may start painting only while this returns true.
    idleTouchEntryAllowed: () -> Boolean = { true },
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    // Whether the current drag clears rather than adds verses (shift held).
    var paintClears = false

    // Verse the current paint range starts from.
    var paintStartVerseKey: BibleChapterVerse? = null

    // Last verse the paint drag reached — paint fires at most once per verse rectangle rather than
    // re-painting the same range on every fine hover motion.
    var lastPaintEndVerseKey: BibleChapterVerse? = null

    // Set when a paint drag has entered action mode. Moves paint only while it is set;
    // release is what ends the session.
    var paintSessionActive = false

    fun enterActionModeAt(downPosition: Offset) {
        // Both the activation and the paint trigger call this, so action mode is requested only
        // when it is not already active.
        if (!actionModeActive()) {
            // Pointer positions are viewport-relative. With scrollY 1200 and y 80, the content Y
            // is 1280.
            val contentOffsetY = scrollY() + downPosition.y
            triggerActionModeLongPress(
                snapshot(),
                downPosition.x - contentOriginXPx(),
                contentOffsetY,
                horizontalPaddingPx,
                verticalPaddingPx,
                1,
                false,
                onEvent,
            )
        }
        // Set even when action mode was already active, so the moves that follow paint.
        paintSessionActive = true
    }

    detectStartDragPaint(
        acceptsGesture = { type ->
            actionModeActive() || isPrecise(type) || idleTouchEntryAllowed()
        },
        requireHorizontalDominance = { type -> dragPaintRequiresHorizontalStart(isPrecise(type)) },
        allowDragBeforeLongPress = { type -> dragPaintAllowsBeforeLongPress(isPrecise(type)) },
        longPressDelayMs = { type ->
            actionModeDragPaintLongPressDelayMs(actionModeActive() || paintSessionActive)
        },
        onLongPress = { pos -> enterActionModeAt(pos) },
        userScrollGeneration = userScrollGeneration,
        onLongPressEntryAnnulled = {
            paintSessionActive = false
            onEvent(BibleWindowUiEvent.ActionModeExit)
        },
        reportsShift = isPrecise,
        onDragPaintStart = { pos, shiftPressed ->
            // Clearing with shift is only possible once action mode exists.
            if (shiftPressed && !actionModeActive()) {
                false
            } else {
                paintClears = shiftPressed
                // Moves paint immediately only when action mode already exists. Otherwise they
                // wait until onActivated or onPaintTrigger enters action mode.
                paintSessionActive = actionModeActive()
                val contentOffsetY = scrollY() + pos.y
                val startVerse = snapshot().findVerseForSelectionAtContentOffset(
                    contentOffsetX = pos.x - contentOriginXPx(),
                    contentOffsetY = contentOffsetY,
                )
                paintStartVerseKey = startVerse
                // Cleared so the first move paints, even when it is still over the start verse.
                lastPaintEndVerseKey = null
                // The start succeeds only when a verse lies under the pointer.
                startVerse != null
            }
        },
        onDragPaintRecognized = { pos -> enterActionModeAt(pos) },
        onDragPaintMove = { pos, shiftPressed ->
            if (paintSessionActive) {
                if (shiftPressed != paintClears) {
                    // On a mode change the new range starts at the last painted verse;
                    // resetting the cache makes the next move paint its endpoint.
                    paintClears = shiftPressed
                    // After a mode change the new range is anchored at the last painted verse. For
                    // example, if adding covered verses 3..7 and shift is then pressed over 7,
                    // clearing starts from 7 rather than 3. If nothing has been painted yet, the
                    // original anchor is kept.
                    lastPaintEndVerseKey?.let { paintStartVerseKey = it }
                    lastPaintEndVerseKey = null
                }
                paintStartVerseKey?.let { anchor ->
                    val contentY = scrollY() + pos.y
                    val currentEndKey = snapshot().findVerseForSelectionAtContentOffset(
                        contentOffsetX = pos.x - contentOriginXPx(),
                        contentOffsetY = contentY,
                    )
                    // A null result (no selectable verse under the pointer) is skipped and keeps
                    // the cache, so returning to the same verse does not paint again.
                    if (currentEndKey != null && currentEndKey != lastPaintEndVerseKey) {
                        lastPaintEndVerseKey = currentEndKey
                        paintBibleScrollVersesAt(
                            snapshot = snapshot(),
                            paintStartVerseKey = anchor,
                            contentOffsetX = pos.x - contentOriginXPx(),
                            contentOffsetY = contentY,
                            clearing = paintClears,
                            onEvent = onEvent,
                        )
                    }
                }
            }
        },
        onDragPaintEnd = {
            paintClears = false
            paintStartVerseKey = null
            lastPaintEndVerseKey = null
            paintSessionActive = false
        },
    )
}

/**
 * Resolves the verse under the content offset and reports the selectable verses between the anchor
 * and that verse.
 */
internal fun paintBibleScrollVersesAt(
    snapshot: BibleScrollLinesSnapshot,
    paintStartVerseKey: BibleChapterVerse,
    contentOffsetX: Float,
    contentOffsetY: Float,
    clearing: Boolean = false,
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    val currentEndKey = snapshot.findVerseForSelectionAtContentOffset(
        contentOffsetX = contentOffsetX,
        contentOffsetY = contentOffsetY,
    ) ?: return
    val versesToPaint = snapshot.selectableVersesInRange(paintStartVerseKey, currentEndKey)
    // An empty range sends no event.
    if (versesToPaint.isEmpty()) return
    onEvent(BibleWindowUiEvent.ActionModeVersesPainted(versesToPaint, currentEndKey, clearing))
}
