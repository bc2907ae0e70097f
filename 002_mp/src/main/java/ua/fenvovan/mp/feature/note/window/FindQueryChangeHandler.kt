/*
 * Adapts applyFindQuery to a one-argument callback for query text, capturing the coroutine scope,
 * the shared debounce job slot, the note's plain text and the find state.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import ua.fenvovan.mp.feature.note.find.FindInNoteTextState

private class FindQueryChangeHandler(
    private val scope: CoroutineScope,
    private val findQueryDebounceJob: MutableState<Job?>,
    private val findPlainText: String,
    private val findInNote: MutableState<FindInNoteTextState>,
) : ((String) -> Unit) {
    override fun invoke(query: String) =
        applyFindQuery(scope, findQueryDebounceJob, findPlainText, findInNote, query)
}
