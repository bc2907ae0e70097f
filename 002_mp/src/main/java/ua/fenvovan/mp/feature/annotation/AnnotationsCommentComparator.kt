/*
 * Orders annotation list items only by their comment text, leaving all ordering rules, including
 * nulls, to the injected comparator.
 */
package ua.fenvovan.mp.feature.annotation

private class AnnotationsCommentComparator<T>(
    private val comparator: Comparator<String?>,
) : Comparator<AnnotationsListItem> {
    override fun compare(a: AnnotationsListItem, b: AnnotationsListItem): Int =
        comparator.compare(a.annotation.comment, b.annotation.comment)
}
