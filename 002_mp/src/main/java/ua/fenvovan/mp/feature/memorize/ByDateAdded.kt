/*
 * Orders memorize list items by passage date added, oldest first, treating missing dates as empty.
 */
package ua.fenvovan.mp.feature.memorize

class ByDateAdded : Comparator<MemorizeListItem> {
    override fun compare(a: MemorizeListItem, b: MemorizeListItem): Int =
        compareValues(a.passage.dateAdded.orEmpty(), b.passage.dateAdded.orEmpty())
}
