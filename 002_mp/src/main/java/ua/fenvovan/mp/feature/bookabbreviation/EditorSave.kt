/*
 * Saves the editor draft as a trimmed abbreviation set in place of its original name, then updates
 * the active profile list, closes the editor and reloads items.
 */
package ua.fenvovan.mp.feature.bookabbreviation

import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSet
import ua.fenvovan.mp.domain.profile.bookabbreviation.BookAbbreviationProfileContent

/** Saves the editor set, renames it in the active list if it was renamed and applies the editor's active flag. */
internal suspend fun BookAbbreviationsViewModel.editorSave(stem: String, editor: BookAbbreviationsEditorDraft) {
    // Abbreviations that trim to empty are dropped, so clearing a field removes that book's entry.
    val set = BookAbbreviationSet(
        name = stem,
        description = editor.description.trim(),
        language = editor.language.trim(),
        abbreviationByBookNumber = editor.abbreviationByBookNumber
            .mapValues { it.value.trim() }
            .filterValues { it.isNotEmpty() },
    )
    repository.saveSetReplacing(editor.originalName, set)
    val next = BookAbbreviationProfileContent.normalized(activeSetNames).let { current ->
        val renamed = if (editor.originalName != null && editor.originalName != stem) current.renaming(editor.originalName, stem) else current
        renamed.withActive(stem, editor.active)
    }
    publishActiveSetNames(next.activeSetNames)
    closeEditor()
    reloadItems()
}
