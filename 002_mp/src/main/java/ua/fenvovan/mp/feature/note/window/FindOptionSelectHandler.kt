/*
 * Adapts applyFindOption to a one-argument callback that receives only the selected find option,
 * binding the note's plain text and the shared find state when the handler is built.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import ua.fenvovan.mp.feature.note.find.FindInNoteTextState

private class FindOptionSelectHandler(
    private val findPlainText: String,
    private val findQueryDebounceJob: MutableState<Job?>,
    private val findInNote: MutableState<FindInNoteTextState>,
) : ((FindInBibleBookOption) -> Unit) {
    override fun invoke(option: FindInBibleBookOption) =
        applyFindOption(findPlainText, findQueryDebounceJob, findInNote, option)
}
