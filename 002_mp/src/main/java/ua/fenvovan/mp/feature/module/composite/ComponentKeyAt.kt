/*
 * Maps a row index to a key by calling key with that index and its row.
 */
package ua.fenvovan.mp.feature.module.composite

internal class ComponentKeyAt(
    private val key: (Int, CompositeBibleComponentRow) -> Any,
    private val items: List<CompositeBibleComponentRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
