/*
 * Sorts list items most recently modified first, comparing modifiedAt as strings; a missing value
 * becomes empty and so ends up last.
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.comparisons.compareValues

class AnnotationsModifiedAtDescendingComparator<T> : Comparator<AnnotationsListItem> {
    // Arguments swapped for descending order
    override fun compare(a: AnnotationsListItem, b: AnnotationsListItem): Int = compareValues(b.annotation.modifiedAt ?: "", a.annotation.modifiedAt ?: ""
    )
}
