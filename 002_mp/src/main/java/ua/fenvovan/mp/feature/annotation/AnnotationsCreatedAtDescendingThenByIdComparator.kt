/*
 * Uses the base comparator's result and falls back to ascending annotation id on a tie, so two
 * items with equal base keys never swap places between sorts.
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.comparisons.compareValues

class AnnotationsCreatedAtDescendingThenByIdComparator<T>(private val base: Comparator<AnnotationsListItem>) : Comparator<AnnotationsListItem> {
    override fun compare(a: AnnotationsListItem, b: AnnotationsListItem): Int {
        val baseCompare = base.compare(a, b)
        return if (baseCompare != 0) {
            baseCompare
        } else {
            compareValues(a.annotation.id, b.annotation.id)
        }
    }
}
