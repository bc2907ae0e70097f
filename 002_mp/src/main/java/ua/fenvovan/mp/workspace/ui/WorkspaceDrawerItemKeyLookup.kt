/*
 * Maps an index to a key by calling key with that index and the item stored there.
 */
package ua.fenvovan.mp.workspace.ui

class WorkspaceDrawerItemKeyLookup(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
