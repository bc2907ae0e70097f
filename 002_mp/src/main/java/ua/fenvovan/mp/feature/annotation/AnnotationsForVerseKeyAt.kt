/*
 * Turns a per-item key lambda into an index lookup over a captured item list.
 */
package ua.fenvovan.mp.feature.annotation

private class AnnotationsForVerseKeyAt(
    private val key: (AnnotationsForVerseItem) -> Any?,
    private val items: List<AnnotationsForVerseItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
