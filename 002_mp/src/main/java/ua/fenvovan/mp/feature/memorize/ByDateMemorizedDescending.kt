/*
 * Orders memorize list items by passage date memorized, latest first, treating missing dates as
 * empty.
 */
package ua.fenvovan.mp.feature.memorize

class ByDateMemorizedDescending : Comparator<MemorizeListItem> {
    override fun compare(a: MemorizeListItem, b: MemorizeListItem): Int =
        compareValues(b.passage.dateMemorized.orEmpty(), a.passage.dateMemorized.orEmpty())
}
