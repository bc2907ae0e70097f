/*
 * Turns pointer drags over the scrolled Bible text into painting or clearing of selected words.
 * Three nested handlers share four local state variables and are driven by detectStartDragPaint:
 * startPaintAt records the word under the press, enterActionModeAt enters action mode if needed
 * and opens the session, and paintWordsToEnd paints from the start word to the word under the
 * pointer. Screen positions become content positions by subtracting the content origin from x and
 * adding scrollY to y, so with scrollY 300 a press at y 40 hits content y 340. Ending the drag
 * resets all four variables.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import ua.fenvovan.mp.common.ui.gesture.detectStartDragPaint
import ua.fenvovan.mp.common.ui.gesture.isPrecisePointingDevice
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

internal suspend fun PointerInputScope.detectBibleWordSelectionDragPaint(
    snapshot: () -> BibleScrollLinesSnapshot,
    scrollY: () -> Int,
    contentOriginXPx: () -> Int,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    actionModeActive: () -> Boolean,
    userScrollGeneration: () -> Int,
    isPrecise: (PointerType) -> Boolean = { type -> isPrecisePointingDevice(type) },
    idleTouchEntryAllowed: () -> Boolean = { true },
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    // Anchor word of the current paint; null means the press did not land on a selectable word, so
    // moves do nothing.
    var paintStartWordKey: BibleWordKey? = null
    var paintClears = false
    // Last word painted to, used to skip repeated events while the pointer stays over one word.
    var lastPaintEndWordKey: BibleWordKey? = null
    // Moves are ignored until this is true, so nothing is painted before action mode exists.
    var paintSessionActive = false

    fun enterActionModeAt(downPosition: Offset) {
        if (!actionModeActive()) {
            val contentX = downPosition.x - contentOriginXPx()
            val contentY = scrollY() + downPosition.y
            triggerActionModeLongPress(
                snapshot = snapshot(),
                contentOffsetX = contentX,
                contentOffsetY = contentY,
                horizontalPaddingPx = horizontalPaddingPx,
                verticalPaddingPx = verticalPaddingPx,
                fingerCount = 1,
                selectingIndividualWords = true,
                onEvent = onEvent,
            )
        }
        // Set even when action mode was already active, so both entry paths open the session.
        paintSessionActive = true
    }

    fun startPaintAt(downPosition: Offset, shiftPressed: Boolean): Boolean {
        // A shift press clears words, which is refused outside action mode; returning false
        // declines the paint gesture.
        if (shiftPressed && !actionModeActive()) return false

        paintClears = shiftPressed
        // Outside action mode the session stays closed until a long press or drag recognition
        // calls enterActionModeAt.
        paintSessionActive = actionModeActive()
        val contentX = downPosition.x - contentOriginXPx()
        val contentY = scrollY() + downPosition.y
        val startWord =
            snapshot().findSelectableWordAtContentOffset(
                contentOffsetX = contentX,
                contentOffsetY = contentY,
            )
        paintStartWordKey = startWord?.key
        lastPaintEndWordKey = null
        return paintStartWordKey != null
    }

    fun paintWordsToEnd(position: Offset, shiftPressed: Boolean) {
        if (!paintSessionActive) return
        // Toggling shift mid-drag switches between painting and clearing, re-anchored at the last painted word.
        if (shiftPressed != paintClears) {
            paintClears = shiftPressed
            paintStartWordKey = lastPaintEndWordKey ?: paintStartWordKey
            lastPaintEndWordKey = null
        }
        // With no anchor word nothing can be painted, so the move is dropped.
        val startKey = paintStartWordKey ?: return
        val contentX = position.x - contentOriginXPx()
        val contentY = scrollY() + position.y
        val endWord =
            snapshot().findSelectableWordAtContentOffset(
                contentOffsetX = contentX,
                contentOffsetY = contentY,
            ) ?: return
        // Paint events fire only when the word under the pointer changes.
        if (endWord.key == lastPaintEndWordKey) return
        lastPaintEndWordKey = endWord.key
        paintBibleScrollWordsAt(
            snapshot = snapshot(),
            paintStartWordKey = startKey,
            contentOffsetX = position.x - contentOriginXPx(),
            contentOffsetY = contentY,
            clearing = paintClears,
            onEvent = onEvent,
        )
    }

    detectStartDragPaint(
        acceptsGesture = { pointerType ->
            actionModeActive() ||
                isPrecise(pointerType) ||
                idleTouchEntryAllowed()
        },
        requireHorizontalDominance = { pointerType -> dragPaintRequiresHorizontalStart(isPrecise(pointerType)) },
        allowDragBeforeLongPress = { pointerType -> dragPaintAllowsBeforeLongPress(isPrecise(pointerType)) },
        longPressDelayMs = { pointerType ->
            actionModeDragPaintLongPressDelayMs(
                actionModeActive() || paintSessionActive,
            )
        },
        onLongPress = ::enterActionModeAt,
        userScrollGeneration = userScrollGeneration,
        onLongPressEntryAnnulled = {
            paintSessionActive = false
            onEvent(BibleWindowUiEvent.ActionModeExit)
        },
        reportsShift = isPrecise,
        onDragPaintStart = ::startPaintAt,
        onDragPaintRecognized = ::enterActionModeAt,
        onDragPaintMove = ::paintWordsToEnd,
        onDragPaintEnd = {
            paintClears = false
            paintStartWordKey = null
            lastPaintEndWordKey = null
            paintSessionActive = false
        },
    )
}
