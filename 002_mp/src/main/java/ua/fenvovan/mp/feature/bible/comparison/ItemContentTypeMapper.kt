/*
 * Maps a list index to the content type its item produces; the index must lie within items.
 */
package ua.fenvovan.mp.feature.bible.comparison

internal class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
