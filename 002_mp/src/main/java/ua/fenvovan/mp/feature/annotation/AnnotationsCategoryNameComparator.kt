/*
 * Orders list items by category name with the supplied comparator; a missing category counts as an
 * empty name.
 */
package ua.fenvovan.mp.feature.annotation

class AnnotationsCategoryNameComparator<T>(private val comparator: Comparator<String?>
) : Comparator<AnnotationsListItem> {
    override fun compare(a: AnnotationsListItem, b: AnnotationsListItem): Int = comparator.compare(a.category?.name ?: "", b.category?.name ?: ""
    )
}
