/*
 * Sorts note paths by their normalized relative path, ignoring case, in ascending order.
 */
package ua.fenvovan.mp.data.note

import ua.fenvovan.mp.domain.note.NotePath

private class ListNotePathsComparator : Comparator<NotePath> {

    override fun compare(a: NotePath, b: NotePath) =
        compareValuesBy(a, b) { it.normalizedRelativePath.lowercase() }
}
