package ua.fenvovan.mp.feature.memorize

/**
 * Secondary comparator for the `thenBy { it.passage.id }` sort: when the preceding comparator ties,
 * items are ordered by their passage ids compared as Comparable values.
 */
class ThenByPassageIdAfterDateMemorizedDescending<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        // Both items must be MemorizeListItem; any other T throws ClassCastException, reached only
        // when the wrapped comparator returns 0.
        val aId = (a as MemorizeListItem).passage.id
        val bId = (b as MemorizeListItem).passage.id
        @Suppress("UNCHECKED_CAST")
        return compareValues(aId as Comparable<Any?>, bId)
    }
}
