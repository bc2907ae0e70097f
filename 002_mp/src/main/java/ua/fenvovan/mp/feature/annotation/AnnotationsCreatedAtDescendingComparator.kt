/*
 * Sorts list items newest first by comparing createdAt as plain strings; a missing createdAt
 * counts as an empty string and therefore lands last.
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.comparisons.compareValues

class AnnotationsCreatedAtDescendingComparator<T> : Comparator<AnnotationsListItem> {
    // Arguments swapped for descending order
    override fun compare(a: AnnotationsListItem, b: AnnotationsListItem): Int = compareValues(b.annotation.createdAt ?: "", a.annotation.createdAt ?: ""
    )
}
