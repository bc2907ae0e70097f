package ua.fenvovan.mp.common.ui.control

/** Key for a LazyColumn `itemsIndexed` row, computed from its index and item. */
private class ItemsIndexedKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
