/*
 * Turns a per-row content-type function into a lookup by index over a fixed row list.
 */
package ua.fenvovan.mp.feature.bible.window

internal class ItemContentTypeLookup(
    private val contentType: (BibleWindowMenuRow) -> Any?,
    private val items: List<BibleWindowMenuRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
