/*
 * Turns taps outside an open Bible-scroll balloon into dismiss events, and maps a tap position to
 * a word for moving the remark editor's anchor. For each gesture the pointer modifier takes the
 * first down and ignores it if it lands inside an open remark or footnote balloon body, or if a
 * remark is being edited. Otherwise it waits until all pointers lift and dismisses one balloon
 * only when the gesture was a drag-free single touch. The anchor helper converts a view offset
 * into content coordinates and sends an event only when a selectable word is hit.
 */
@file:JvmName("BibleScrollRemarkBalloonGesturesKt")

package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput

import ua.fenvovan.mp.feature.bible.balloon.BalloonOutsideTapTarget
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

internal fun Modifier.bibleScrollBalloonDismissGestures(
    remarkEditor: BibleRemarkEditorState?,
    remarkBalloonBodyBounds: Rect?,
    footnoteViewer: BibleFootnoteViewerState?,
    footnoteBalloonBodyBounds: Rect?,
    articleBalloonOutsideTapTarget: BalloonOutsideTapTarget?,
    onEvent: (BibleWindowUiEvent) -> Unit,
): Modifier {
    // These keys restart the pointer block whenever the open balloon, its editing mode, its bounds
    // or the article target change, so the values captured inside the coroutine stay current.
    return pointerInput(
        remarkEditor?.wordKey,
        remarkEditor?.isEditing,
        remarkBalloonBodyBounds,
        footnoteViewer?.wordKey,
        footnoteViewer?.scrollWordLocation,
        footnoteBalloonBodyBounds,
        articleBalloonOutsideTapTarget,
    ) {
        // With nothing open the block returns at once and installs no gesture loop; a later key
        // change restarts it.
        if (remarkEditor == null && footnoteViewer == null && articleBalloonOutsideTapTarget == null) return@pointerInput
        awaitEachGesture {
            // requireUnconsumed = false lets this down be seen even when another handler has
            // already consumed it.
            val down = awaitFirstDown(requireUnconsumed = false)
            val pos = down.position
            // A touch inside the open balloon body is the balloon's own interaction, not a dismiss-tap.
            // Let it fall through untouched so the card's own controls receive the input.
            val pointerInsideOpenRemarkBalloonBody = remarkEditor != null &&
                remarkBalloonBodyBounds?.contains(pos) == true
            val pointerInsideOpenFootnoteBalloonBody = footnoteViewer != null &&
                footnoteBalloonBodyBounds?.contains(pos) == true
            if (
                pointerInsideOpenRemarkBalloonBody ||
                pointerInsideOpenFootnoteBalloonBody
            ) {
                return@awaitEachGesture
            }
            // In editing mode, a touch outside the balloon body dismisses nothing, and none of the
            // later steps run.
            val swallowOutsideRemarkEditorTap = remarkEditor?.isEditing == true
            if (swallowOutsideRemarkEditorTap) {
                return@awaitEachGesture
            }
            // Only a drag-free single tap outside the balloon body closes the balloon.
            if (!awaitTapWithoutDrag(down)) {
                return@awaitEachGesture
            }
            when {
                // The branch order sets the priority: when the remark editor and footnote viewer
                // are both open, only the remark dismiss event is sent.
                remarkEditor != null -> onEvent(BibleWindowUiEvent.RemarkEditorDismissRequested)
                footnoteViewer != null -> onEvent(BibleWindowUiEvent.FootnoteViewerDismissRequested)
                articleBalloonOutsideTapTarget != null -> articleBalloonOutsideTapTarget.dispatch()
            }
        }
    }
}

/** Waits until every pointer of the gesture is lifted. Returns true only if the gesture stayed a single touch
 *  that never moved farther than `touchSlop` from [down]; a second pressed pointer or a drag yields false.
 *  Consumes nothing. */
private suspend fun AwaitPointerEventScope.awaitTapWithoutDrag(down: PointerInputChange): Boolean {
    val activePointers = mutableSetOf(down.id)
    var multiTouch = false
    var movedPastTouchSlop = false

    while (true) {
        val event = awaitPointerEvent()
        for (change in event.changes) {
            if (change.pressed) {
                activePointers += change.id
            } else {
                activePointers -= change.id
            }
            // Distance is measured from the first down position, not the previous event, so slow
            // drift adds up; every pointer is checked, including a second finger.
            if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                movedPastTouchSlop = true
            }
        }
        // multiTouch never resets, so lifting one of two fingers does not turn the gesture back
        // into a tap.
        if (activePointers.size >= 2) multiTouch = true
        if (activePointers.isEmpty()) {
            return !multiTouch && !movedPastTouchSlop
        }
    }
}

internal fun relocateRemarkEditorAnchor(
    snapshot: BibleScrollLinesSnapshot,
    offset: Offset,
    scrollY: Float,
    contentOriginXPx: Int,
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    // Example: offset (120, 40), scrollY 800 and contentOriginXPx 16 look up content point (104,
    // 840); x is shifted by the content origin and y by the scroll.
    val word = snapshot.findSelectableWordAtContentOffset(
        contentOffsetX = offset.x - contentOriginXPx,
        contentOffsetY = scrollY + offset.y,
    )
    // A tap where no selectable word is found leaves the anchor where it was.
    if (word != null) {
        onEvent(BibleWindowUiEvent.RemarkEditorAnchorMoved(word.key))
    }
}
