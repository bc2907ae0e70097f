/*
 * Private helpers for a remark-editing balloon overlay: small getters and setters read and write
 * Compose state holders passed in by the caller, and callback functions turn user actions into
 * BibleWindowUiEvent values sent through onEvent. Dismissal and maximize handling share the
 * expandedToHost holder, so expanding, collapsing and closing all go through the same flag.
 * Overflow reports are written to state only when they change, while draft edits and reference
 * taps are forwarded without local state.
 */
package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.feature.bible.balloon.BalloonMaximizeButton
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

// ── State helpers ───────────────────────────────────────────────────────────────

private fun setContentOverflows(contentOverflows: MutableState<Boolean>, value: Boolean) {
    contentOverflows.value = value
}

private fun getEditingFullHeightLatched(editingFullHeightLatched: MutableState<Boolean>): Boolean =
    editingFullHeightLatched.value

private fun setEditingFullHeightLatched(editingFullHeightLatched: MutableState<Boolean>, value: Boolean) {
    editingFullHeightLatched.value = value
}

/**
 * The holder is nullable, so null is a third value distinct from true and false; the getter
 * returns it unchanged.
 */
private fun getEditingLatchedPlaceAbove(editingLatchedPlaceAbove: MutableState<Boolean?>): Boolean? =
    editingLatchedPlaceAbove.value

private fun setEditingLatchedPlaceAbove(editingLatchedPlaceAbove: MutableState<Boolean?>, value: Boolean?) {
    editingLatchedPlaceAbove.value = value
}

/**
 * Reading .value at call time gives the holder's current value, so a callback made at composition
 * still sees later updates.
 */
private fun getLatestSnapshot(latestSnapshot: State<BibleScrollLinesSnapshot>): BibleScrollLinesSnapshot =
    latestSnapshot.value

private fun getLatestScrollOffset(latestScrollOffset: State<BibleScrollController>): BibleScrollController =
    latestScrollOffset.value

private fun getLatestEditingFullHeight(latestEditingFullHeight: State<Boolean>): Boolean =
    latestEditingFullHeight.value

private fun getEditingReferences(editingReferences: MutableState<List<RecognizedReference>>): List<RecognizedReference> =
    editingReferences.value

private fun setEditingReferences(
    editingReferences: MutableState<List<RecognizedReference>>,
    value: List<RecognizedReference>,
) {
    editingReferences.value = value
}

private fun getAwaiting(awaiting: MutableState<Boolean>): Boolean =
    awaiting.value

private fun setAwaiting(awaiting: MutableState<Boolean>, value: Boolean) {
    awaiting.value = value
}

// ── Default callbacks ───────────────────────────────────────────────────────────

private fun ignoreContentScalePreviewChanged(percentage: Int?) = Unit

/**
 * Unlike the preview callback, the commit callback takes a non-null percentage; both discard what
 * they receive.
 */
private fun ignoreContentScaleCommitted(percentage: Int) = Unit

// ── Overlay callbacks ───────────────────────────────────────────────────────────

// A dismiss request first collapses a balloon expanded to the host; only a
// collapsed balloon closes the editor.
private fun onDismissRequest(
    onEvent: (BibleWindowUiEvent) -> Unit,
    expandedToHost: MutableState<Boolean>,
) {
    if (getExpandedToHost(expandedToHost)) {
        setExpandedToHost(expandedToHost, false)
    } else {
        onEvent(BibleWindowUiEvent.RemarkEditorDismissRequested)
    }
}

@Composable
private fun BalloonMaximizeSlot(expandedToHost: MutableState<Boolean>) {
    // The current flag is read during composition, so this slot recomposes when it changes;
    // remember keyed on the holder keeps the expand and collapse lambdas stable until a different
    // holder is passed.
    BalloonMaximizeButton(
        getExpandedToHost(expandedToHost),
        remember(expandedToHost) { { setExpandedToHost(expandedToHost, true) } },
        remember(expandedToHost) { { setExpandedToHost(expandedToHost, false) } },
    )
}

private fun onContentOverflowChanged(contentOverflows: MutableState<Boolean>, overflows: Boolean) {
    // The write happens only when the reported value differs: a stored false with overflows false
    // leaves the state untouched.
    if (getContentOverflows(contentOverflows) != overflows) {
        setContentOverflows(contentOverflows, overflows)
    }
}

private fun onDraftTextChanged(
    onEvent: (BibleWindowUiEvent) -> Unit,
    text: String,
) {
    // Each change sends the full current text, not a delta.
    onEvent(BibleWindowUiEvent.RemarkEditorDraftChanged(text))
}

private fun onReferenceActivated(
    onEvent: (BibleWindowUiEvent) -> Unit,
    reference: RecognizedReference,
) {
    onEvent(BibleWindowUiEvent.RemarkReferenceActivated(reference))
}
