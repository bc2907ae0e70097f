/*
 * Sorts list items oldest first by modifiedAt compared as plain strings; a missing value counts as
 * empty and sorts first.
 */
package ua.fenvovan.mp.feature.annotation

import kotlin.comparisons.compareValues

class AnnotationsModifiedAtComparator<T> : Comparator<AnnotationsListItem> {
    override fun compare(a: AnnotationsListItem, b: AnnotationsListItem): Int = compareValues(a.annotation.modifiedAt ?: "", b.annotation.modifiedAt ?: ""
    )
}
