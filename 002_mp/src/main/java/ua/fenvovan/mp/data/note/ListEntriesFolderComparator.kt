/*
 * Sorts folder entries alphabetically by name, without regard to letter case.
 */
package ua.fenvovan.mp.data.note

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry

private class ListEntriesFolderComparator : Comparator<FolderOrNoteEntry.Folder> {

    /**
     * Names that differ only in case, such as "Docs" and "docs", compare equal.
     */
    override fun compare(a: FolderOrNoteEntry.Folder, b: FolderOrNoteEntry.Folder) =
        compareValuesBy(a, b) { it.name.lowercase() }
}
