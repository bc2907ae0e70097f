/*
 * Orders list items by their createdAt strings compared as text; a missing createdAt counts as
 * empty, sorting before any present value.
 */
package ua.fenvovan.mp.feature.annotation

private class AnnotationsCreatedAtComparator<T> : Comparator<AnnotationsListItem> {
    override fun compare(a: AnnotationsListItem, b: AnnotationsListItem): Int =
        (a.annotation.createdAt ?: "").compareTo(b.annotation.createdAt ?: "")
}
