/*
 * Maps a list index to the content type of the item at that index.
 */
package ua.fenvovan.mp.feature.module

internal class ModuleManagementContentTypeLookup(
    private val contentType: (ModuleManagementItem) -> Any?,
    private val items: List<ModuleManagementItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
