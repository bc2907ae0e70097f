/*
 * Returns a null content type for a row index; an out-of-range index throws.
 */
package ua.fenvovan.mp.feature.module.composite

internal class ComponentContentType(
    private val items: List<CompositeBibleComponentRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
