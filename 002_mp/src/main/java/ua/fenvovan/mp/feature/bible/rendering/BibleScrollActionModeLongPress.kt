/*
 * Detects a still, possibly multi-finger long press over the scrolling Bible text and turns it
 * into an action-mode event. Every pointer change goes to a BibleMultiFingerHoldTracker. A 650 ms
 * deadline is armed when the tracker reports that a hold started. The gesture is dropped if the
 * tracker reports it ended, the user scrolls, or another handler consumes input while fingers are
 * still gathering. When the deadline passes with no new event, the anchor is mapped into content
 * coordinates, and triggerActionModeLongPress resolves the word and verse there and sends one
 * ActionModeLongPress through onEvent.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import ua.fenvovan.mp.common.diagnostics.agentDebugLog
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * The delay is measured from the moment the tracker reports HOLD_STARTED, not from the first
 * touch. A CANCELLED status discards the deadline, and a later HOLD_STARTED starts a fresh 650 ms.
 */
internal const val BIBLE_ACTION_MODE_LONG_PRESS_DELAY_MS = 650L

/**
 * The lambdas are read when needed, so the trigger uses the lines and scroll position current at
 * the timeout rather than those at the first touch.
 */
internal suspend fun PointerInputScope.detectBibleActionModeLongPress(
    snapshot: () -> BibleScrollLinesSnapshot,
    scrollY: () -> Int,
    contentOriginXPx: Int,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    userScrollGeneration: () -> Int,
    selectingIndividualWords: () -> Boolean,
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    val contentOriginX = contentOriginXPx.toFloat()
    awaitEachGesture {
        val first = awaitFirstDown(requireUnconsumed = false)
        // A down already consumed by another handler ends this gesture before anything is tracked
        // or armed.
        if (first.isConsumed) {
            return@awaitEachGesture
        }
        // This is a snapshot of the scroll counter. Any change to it during the gesture means the
        // user scrolled, and the long press is abandoned.
        val gestureScrollGeneration = userScrollGeneration()
        val tracker = BibleMultiFingerHoldTracker(
            primaryPointerId = first.id,
            primaryPointerType = first.type,
            touchSlopPx = viewConfiguration.touchSlop,
        )
        // Feeding the whole first event lets the tracker see every finger that landed together
        // with the primary one.
        currentEvent.changes.forEach { change ->
            tracker.track(change.id, change.position, change.pressed)
        }
        var status = tracker.evaluate()

        var longPressDeadline: TimeMark? = null
        var longPressHandled = false

        while (true) {
            // Arm, drop or keep the long-press deadline depending on the hold state.
            when (status) {
                BibleMultiFingerHoldTracker.Status.ENDED -> return@awaitEachGesture
                BibleMultiFingerHoldTracker.Status.CANCELLED -> longPressDeadline = null
                BibleMultiFingerHoldTracker.Status.HOLD_STARTED ->
                    longPressDeadline = TimeSource.Monotonic.markNow() +
                        BIBLE_ACTION_MODE_LONG_PRESS_DELAY_MS.toDuration(DurationUnit.MILLISECONDS)

                BibleMultiFingerHoldTracker.Status.WAITING_FOR_FINGERS,
                BibleMultiFingerHoldTracker.Status.HOLDING -> Unit
            }

            if (userScrollGeneration() != gestureScrollGeneration) {
                return@awaitEachGesture
            }
            val deadline = longPressDeadline
            // The wait gets a timeout only while a deadline is armed and has not yet fired. After
            // it fires, the loop just follows events until the gesture ends.
            val event = if (deadline != null && !longPressHandled) {
                // elapsedNow is negative before the deadline, so negating it gives the time left.
                // For example, 200 ms after arming, elapsedNow is -450 ms and remainingMs is 450.
                val remainingMs = (-deadline.elapsedNow()).inWholeMilliseconds
                if (remainingMs <= 0L) {
                    null
                } else {
                    withTimeoutOrNull(remainingMs) {
                        awaitPointerEvent(PointerEventPass.Main)
                    }
                }
            } else {
                awaitPointerEvent(PointerEventPass.Main)
            }

            // A null event means the timeout passed with no pointer change, so the hold lasted the
            // full delay.
            if (event == null) {
                longPressHandled = true
                val anchor = tracker.anchorPosition ?: first.position
                // x is shifted by the content origin into the content's frame, and y gets the
                // scroll added. For example, scrollY 1200 and anchor.y 300 give 1500.
                triggerActionModeLongPress(
                    snapshot = snapshot(),
                    contentOffsetX = anchor.x - contentOriginX,
                    contentOffsetY = scrollY().toFloat() + anchor.y,
                    horizontalPaddingPx = horizontalPaddingPx,
                    verticalPaddingPx = verticalPaddingPx,
                    fingerCount = tracker.fingerCount,
                    selectingIndividualWords = selectingIndividualWords(),
                    onEvent = onEvent,
                )
                // Continuing reuses the old status. longPressHandled prevents a second trigger
                // even if that status is HOLD_STARTED, because the next wait has no timeout.
                continue
            }

            event.changes.forEach { change ->
                tracker.track(change.id, change.position, change.pressed)
            }
            status = tracker.evaluate()

            if (longPressHandled) {
                if (status == BibleMultiFingerHoldTracker.Status.ENDED) {
                    return@awaitEachGesture
                }
                // Forcing HOLDING keeps later tracker statuses from re-arming or clearing the
                // deadline. After firing, only ENDED or a scroll ends the gesture.
                status = BibleMultiFingerHoldTracker.Status.HOLDING
                continue
            }

            // While fingers are still gathering, a change consumed by another handler on the Main
            // pass hands the gesture over to that handler.
            if (status == BibleMultiFingerHoldTracker.Status.WAITING_FOR_FINGERS) {
                if (event.changes.any { it.isConsumed }) {
                    return@awaitEachGesture
                }
            }
        }
    }
}

internal fun effectiveActionModeFingerCount(
    pressedCount: Int,
    primaryPointerType: PointerType,
): Int = when (primaryPointerType) {
    // Mouse presses always count as one finger. Touch counts are clamped to 1..4, so 0 becomes 1
    // and 6 becomes 4.
    PointerType.Mouse -> 1
    else -> pressedCount.coerceIn(1, 4)
}

internal fun triggerActionModeLongPress(
    snapshot: BibleScrollLinesSnapshot,
    contentOffsetX: Float,
    contentOffsetY: Float,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    fingerCount: Int,
    selectingIndividualWords: Boolean,
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    // In word-selection mode the word is looked up directly. Otherwise a TAP activation is run and
    // the key from its WordActivated event is captured.
    val wordKey = if (selectingIndividualWords) {
        val word = snapshot.findSelectableWordAtContentOffset(
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
        )
        word?.key
    } else {
        var activatedKey: BibleWordKey? = null
        activateBibleScrollWordAt(
            snapshot = snapshot,
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            activationType = BibleContentWordActivationType.TAP,
            onEvent = { event ->
                if (event is BibleWindowUiEvent.WordActivated) {
                    activatedKey = event.wordKey
                }
            },
        )
        activatedKey
    }
    // In word mode the verse follows the word, so no word means no verse. Otherwise the verse is
    // found by position, independently of the word.
    val verseKey = if (selectingIndividualWords) {
        wordKey?.let(BibleChapterVerse.Companion::fromWordKey)
    } else {
        snapshot.findVerseForSelectionAtContentOffset(
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
        )
    }
    agentDebugLog(
        location = "trigger",
        message = "ActionModeLongPress",
        data = mapOf(
            "verse" to verseKey.toString(),
            "word" to wordKey.toString(),
            "y" to contentOffsetY.toString(),
            "lines" to snapshot.lines.size.toString(),
        ),
        hypothesisId = "LP",
    )
    // This is null when no verse was found. The reference carries only the chapter and verse taken
    // from verseKey.
    val referenceForEvent = verseKey?.let {
        BibleReference(bookNumber = 0, chapterNumber = it.chapterNumber, verseNumber = it.verseNumber)
    }
    // The event is sent once per call, even when the word and the verse are both null.
    onEvent(
        BibleWindowUiEvent.ActionModeLongPress(
            fingerCount = fingerCount,
            wordKey = wordKey,
            reference = referenceForEvent,
            verseKey = verseKey,
        ),
    )
}
