/*
 * Orders memorize list items by passage date memorized, earliest first, treating missing dates as
 * empty.
 */
package ua.fenvovan.mp.feature.memorize

class ByDateMemorized : Comparator<MemorizeListItem> {
    override fun compare(a: MemorizeListItem, b: MemorizeListItem): Int =
        compareValues(a.passage.dateMemorized.orEmpty(), b.passage.dateMemorized.orEmpty())
}
