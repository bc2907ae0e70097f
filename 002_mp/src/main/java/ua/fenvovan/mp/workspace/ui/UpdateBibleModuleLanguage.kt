/*
 * Loads the language of a window's Bible module for the current book and writes it into Compose
 * state, so readers of that state recompose.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

internal suspend fun updateBibleModuleLanguage(
    loadBibleModuleLanguage: suspend (String, Int?) -> String,
    content: WorkspaceWindowContent,
    currentBookNumber: Int,
    moduleLanguage: MutableState<String>,
) {
    // Non-Bible content makes this cast throw ClassCastException before the loader runs.
    val bible = content as WorkspaceWindowContent.Bible
    moduleLanguage.value = loadBibleModuleLanguage(bible.moduleAbbreviation, currentBookNumber)
}
