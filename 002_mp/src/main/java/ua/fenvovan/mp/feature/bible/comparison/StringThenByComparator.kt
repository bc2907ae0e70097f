/*
 * Breaks ties left by the wrapped comparator with natural string order, so distinct strings never
 * compare as equal.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlin.comparisons.compareValues

private class StringThenByComparator(
    private val thenByComparator: Comparator<String>
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val previousCompare = thenByComparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // For example, if the wrapped comparator ties "b" and "a", this puts "a" first,
            // comparing case-sensitively by char code.
            compareValues(a, b)
        }
    }
}
