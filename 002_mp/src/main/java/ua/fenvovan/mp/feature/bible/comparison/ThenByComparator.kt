/*
 * Generic tie-breaker: the wrapped comparator decides, and only when it returns 0 are the
 * selector's keys compared.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlin.comparisons.compareValues

private class ThenByComparator<T>(
    private val thenByComparator: Comparator<T>,
    private val selector: (T) -> Comparable<*>?
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thenByComparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // A null key sorts before any non-null key. Keys of unrelated types throw
            // ClassCastException.
            compareValues(selector(a), selector(b))
        }
    }
}
