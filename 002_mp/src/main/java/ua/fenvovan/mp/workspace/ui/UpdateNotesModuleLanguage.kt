/*
 * Sets the notes language from the source Bible's module, using "en" when there is no module or
 * the loader returns blank text.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

internal suspend fun updateNotesModuleLanguage(
    sourceBible: WorkspaceWindowContent.Bible?,
    loadBibleModuleLanguage: suspend (String, Int?) -> String,
    notesModuleLanguage: MutableState<String>,
) {
    val moduleAbbreviation = sourceBible?.moduleAbbreviation.orEmpty()
    // A null source Bible becomes an empty abbreviation, so both it and whitespace-only
    // abbreviations skip the loader.
    if (moduleAbbreviation.isBlank()) {
        notesModuleLanguage.value = "en"
        return
    }
    // Passes a null book number, unlike the per-book Bible lookup; a blank result also becomes
    // "en".
    notesModuleLanguage.value = loadBibleModuleLanguage(moduleAbbreviation, null)
            .ifBlank { "en" }
}
