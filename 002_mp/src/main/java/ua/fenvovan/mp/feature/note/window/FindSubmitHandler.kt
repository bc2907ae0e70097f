/*
 * Adapts submitFindQuery to a callback taking the submitted query, binding the note's plain text,
 * the debounce job slot and the find state in advance.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import ua.fenvovan.mp.feature.note.find.FindInNoteTextState

private class FindSubmitHandler(
    private val findPlainText: String,
    private val findQueryDebounceJob: MutableState<Job?>,
    private val findInNote: MutableState<FindInNoteTextState>,
) : ((String) -> Unit) {
    override fun invoke(query: String) =
        submitFindQuery(findPlainText, findQueryDebounceJob, findInNote, query)
}
