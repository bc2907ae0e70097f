/*
 * Maps a list position to its content type by applying contentType to items[index].
 */
package ua.fenvovan.mp.feature.bookabbreviation

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
