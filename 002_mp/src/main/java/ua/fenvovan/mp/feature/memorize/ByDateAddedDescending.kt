/*
 * Orders memorize list items by passage date added, newest first, treating missing dates as empty.
 */
package ua.fenvovan.mp.feature.memorize

class ByDateAddedDescending : Comparator<MemorizeListItem> {
    override fun compare(a: MemorizeListItem, b: MemorizeListItem): Int =
        compareValues(b.passage.dateAdded.orEmpty(), a.passage.dateAdded.orEmpty())
}
