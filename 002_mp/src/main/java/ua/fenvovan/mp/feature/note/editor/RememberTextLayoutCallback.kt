/*
 * Passes each text layout result it receives to rememberTextLayout, along with the layout state
 * holder given at construction.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

/**
 * Stores the editor's latest text layout result.
 */
internal class RememberTextLayoutCallback(
    textLayoutResultDelegate: MutableState<TextLayoutResult?>,
) : (TextLayoutResult) -> Unit {
    val textLayoutResultDelegate = textLayoutResultDelegate

    override fun invoke(layout: TextLayoutResult) {
        rememberTextLayout(textLayoutResultDelegate, layout)
    }
}
