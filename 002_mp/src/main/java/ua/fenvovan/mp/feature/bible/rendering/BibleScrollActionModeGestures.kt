/*
 * Installs a long-press handler on a Compose modifier that forwards detections to
 * detectBibleActionModeLongPress and emits BibleWindowUiEvent values through onEvent. The
 * pointerInput block restarts whenever its keys change, while the snapshot and callback reach the
 * running block through updated state.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

@Composable
fun Modifier.bibleActionModeLongPressGestures(
    gestureStableKey: Any,
    snapshot: BibleScrollLinesSnapshot,
    scrollController: BibleScrollController,
    contentOriginXPx: Int,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    selectingIndividualWords: Boolean,
    remarkEditorEditing: Boolean = false,
    onEvent: (BibleWindowUiEvent) -> Unit,
): Modifier {
    // rememberUpdatedState lets the running gesture coroutine see the newest snapshot and callback
    // without restarting pointerInput.
    val latestSnapshot by rememberUpdatedState(snapshot)
    val latestOnEvent by rememberUpdatedState(onEvent)
    val latestSelectingIndividualWords by rememberUpdatedState(selectingIndividualWords)
    val latestRemarkEditorEditing by rememberUpdatedState(remarkEditorEditing)
    // Any key change cancels and relaunches the block. The padding and origin values are captured
    // as plain Ints, so they must be keys to stay current.
    return pointerInput(
        gestureStableKey,
        scrollController.userScrollGeneration,
        selectingIndividualWords,
        remarkEditorEditing,
        contentOriginXPx,
        horizontalPaddingPx,
        verticalPaddingPx,
    ) {
        // Long presses are not handled while a remark is being edited.
        if (latestRemarkEditorEditing) return@pointerInput
        // Lambdas make detection read the snapshot, scroll offset and scroll generation at event
        // time rather than at launch.
        detectBibleActionModeLongPress(
            { latestSnapshot },
            { scrollController.value },
            contentOriginXPx,
            horizontalPaddingPx,
            verticalPaddingPx,
            { scrollController.userScrollGeneration },
            { latestSelectingIndividualWords },
            { event -> latestOnEvent(event) },
        )
    }
}
