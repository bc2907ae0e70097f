/*
 * Builds each lazy-list key by passing the index and its item to the given key function.
 */
package ua.fenvovan.mp.workspace.ui

internal class WorkspaceDrawerItemKey(
    private val key: (index: Int, item: WorkspaceMenuItemDefinition) -> Any,
    private val items: List<WorkspaceMenuItemDefinition>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
