/*
 * Turns a per-item content-type function into a lookup by list index; the index must be in range.
 */
package ua.fenvovan.mp.feature.readingplan

private class ReadingPlanContentTypes(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
