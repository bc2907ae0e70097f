/*
 * Maps a list index to the content type of the item at that index; an out-of-range index throws.
 */
package ua.fenvovan.mp.feature.module

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
