/*
 * Asks the supplied loader for the language of a Bible window's module at the current book, then
 * publishes it through Compose state.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

internal suspend fun updateModuleLanguage(
    moduleLanguage: MutableState<String>,
    content: WorkspaceWindowContent,
    currentBookNumber: Int,
    loadBibleModuleLanguage: suspend (String, Int?) -> String,
) {
    // Content must be the Bible variant, or the cast throws ClassCastException.
    val detected = loadBibleModuleLanguage((content as WorkspaceWindowContent.Bible).moduleAbbreviation, currentBookNumber)
    moduleLanguage.value = detected
}
