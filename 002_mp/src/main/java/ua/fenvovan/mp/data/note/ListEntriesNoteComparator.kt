/*
 * Sorts note entries alphabetically by name, without regard to letter case.
 */
package ua.fenvovan.mp.data.note

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry

private class ListEntriesNoteComparator : Comparator<FolderOrNoteEntry.NoteEntry> {

    override fun compare(a: FolderOrNoteEntry.NoteEntry, b: FolderOrNoteEntry.NoteEntry) =
        compareValuesBy(a, b) { it.name.lowercase() }
}
