/*
 * Turns each clipboard-copy outcome of a text share into a toast message by writing the matching
 * prepared string into shared state.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.common.port.TextShare

internal class ShareCopyToastCollector(
    private val shareCopiedToClipboardAlsoMessage: String,
    private val shareCopiedToClipboardInsteadMessage: String,
    private val shareFallbackToastMessage: MutableState<String?>,
) : FlowCollector<TextShare.ClipboardCopy> {
    override suspend fun emit(value: TextShare.ClipboardCopy) {
        // Both enum cases are covered, so every emission replaces any earlier message.
        shareFallbackToastMessage.value = when (value) {
            TextShare.ClipboardCopy.ALONGSIDE_MAIL -> shareCopiedToClipboardAlsoMessage
            TextShare.ClipboardCopy.INSTEAD_OF_MAIL -> shareCopiedToClipboardInsteadMessage
        }
    }
}
