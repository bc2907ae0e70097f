package ua.fenvovan.mp.feature.module.selection

/** Ключ елемента списку модулів набору за його індексом. */
private class ModuleSetItemKey(
    private val key: ((Int, ModuleSetRowModule) -> Any),
    private val items: List<ModuleSetRowModule>,
) : (Int) -> Any {
    /**
     * The key comes from both the index and the row item, so the index must be within the bounds
     * of items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
