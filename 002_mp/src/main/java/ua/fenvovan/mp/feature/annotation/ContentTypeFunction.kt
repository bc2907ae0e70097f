/*
 * Wraps a per-item content-type lambda as a lookup by list index.
 */
package ua.fenvovan.mp.feature.annotation

class ContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
