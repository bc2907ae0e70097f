/*
 * Breaks ties in the wrapped comparator by passage id, which gives a fixed order when dates are
 * equal or missing.
 */
package ua.fenvovan.mp.feature.memorize

class ThenByPassageId(
    private val previous: Comparator<MemorizeListItem>,
) : Comparator<MemorizeListItem> {
    override fun compare(a: MemorizeListItem, b: MemorizeListItem): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.passage.id, b.passage.id)
    }
}
