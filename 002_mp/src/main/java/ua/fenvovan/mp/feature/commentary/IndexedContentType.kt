/*
 * Gives each row index a content type for a lazy list.
 */
package ua.fenvovan.mp.feature.commentary

internal class IndexedContentType(
    private val items: List<CommentariesInBibleTextRow>,
) : (Int) -> Any? {
    // Rows share no content type.
    override fun invoke(index: Int): Any? {
        // An index outside the list still throws here.
        items[index]
        return null
    }
}
