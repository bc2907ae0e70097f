/*
 * Turns a list index into that item's content type by applying contentType to items[index].
 */
package ua.fenvovan.mp.feature.style

class AppearanceStyleItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
