/*
 * Maps a list index to the key of the item at that index.
 */
package ua.fenvovan.mp.feature.module

internal class ModuleManagementKeyLookup(
    private val key: (ModuleManagementItem) -> Any,
    private val items: List<ModuleManagementItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
