/*
 * Bundles selection list items with two note counts, matching and total.
 */
package ua.fenvovan.mp.feature.note.selection

data class NotesSelectEnumerationResult(
    val items: List<NotesSelectListItem>,
    val matchingNotesCount: Int,
    val totalNotesCount: Int,
)
