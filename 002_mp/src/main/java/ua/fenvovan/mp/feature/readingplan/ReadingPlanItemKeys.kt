/*
 * Turns a per-item key function into a lookup by list index; the index must be in range.
 */
package ua.fenvovan.mp.feature.readingplan

private class ReadingPlanItemKeys(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
