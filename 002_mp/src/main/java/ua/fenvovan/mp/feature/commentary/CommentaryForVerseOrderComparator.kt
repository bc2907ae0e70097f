/*
 * Sorts items by a position taken from their module abbreviation. compareValues is used because
 * Int.MAX_VALUE stands for a missing position.
 */
package ua.fenvovan.mp.feature.commentary

internal class CommentaryForVerseOrderComparator(
    private val orderByAbbreviation: Map<String, Int>,
) : Comparator<CommentaryForVerseItem> {
    override fun compare(a: CommentaryForVerseItem, b: CommentaryForVerseItem): Int {
        // Modules missing from the order map sort last.
        val ia = orderByAbbreviation[a.moduleAbbreviation] ?: Int.MAX_VALUE
        val ib = orderByAbbreviation[b.moduleAbbreviation] ?: Int.MAX_VALUE
        return compareValues(ia, ib)
    }
}
