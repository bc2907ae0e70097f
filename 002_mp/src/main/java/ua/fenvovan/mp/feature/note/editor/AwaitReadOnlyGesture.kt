package ua.fenvovan.mp.feature.note.editor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

/**
 * Handles one read-only tap. A link is tried first, and a word is activated only in TAP mode.
 * Unhandled presses are left unconsumed.
 */
internal suspend fun AwaitPointerEventScope.awaitReadOnlyGesture(
    latestDisplayText: State<AnnotatedString>,
    wordActivationMode: ModuleHtmlWordActivationMode,
    hostCoordinates: Array<LayoutCoordinates?>,
    onWordActivatedState: State<(ModuleHtmlWordActivation) -> Unit>,
    textLayoutResultDelegate: MutableState<TextLayoutResult?>,
) {
    // The Initial pass sees the events before the editor's text field, so consuming
    // them here keeps the tap away from the editor.
    val down = awaitFirstDown(pass = PointerEventPass.Initial)

    // A press lasting longer than the long-press timeout is left to the editor.
    val maxTapDuration = viewConfiguration.longPressTimeoutMillis
    // A timeout or a cancelled pointer gives null, and the press then returns unconsumed.
    val up = withTimeoutOrNull(maxTapDuration) {
        waitForUpOrCancellation(pass = PointerEventPass.Initial)
    } ?: return

    // Before the first layout there is nothing to hit-test.
    val layout = readTextLayoutResult(textLayoutResultDelegate) ?: return
    val displayText = latestDisplayText.value
    // Links activate in every mode, which is why they are checked before the TAP test.
    if (NoteReadOnlyWordActivation.invokeLinkAt(displayText, layout, up.position)) {
        down.consume()
        up.consume()
        return
    }
    if (wordActivationMode != ModuleHtmlWordActivationMode.TAP) return

    val activation = NoteReadOnlyWordActivation.resolve(
        displayText,
        layout,
        up.position,
        hostCoordinates[0],
    ) ?: return

    // Consuming both changes keeps the editor from handling the tap itself.
    down.consume()
    up.consume()
    // The callback is read from State at tap time, so the latest lambda runs.
    onWordActivatedState.value(activation)
}
