package ua.fenvovan.mp.feature.memorize

/**
 * Secondary comparator for the `thenBy { it.passage.id }` sort: when the preceding comparator ties,
 * items are ordered by their passage ids compared as Comparable values.
 */
class ThenByPassageIdAfterDateMemorized<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        // Casting to MemorizeListItem throws for any other T; it happens only on ties, so the
        // wrapped comparator decides first.
        val aId = (a as MemorizeListItem).passage.id
        val bId = (b as MemorizeListItem).passage.id
        @Suppress("UNCHECKED_CAST")
        return compareValues(aId as Comparable<Any?>, bId)
    }
}
