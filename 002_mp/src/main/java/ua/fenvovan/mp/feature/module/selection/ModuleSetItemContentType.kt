package ua.fenvovan.mp.feature.module.selection

/** Тип вмісту елемента списку модулів набору; окремий тип не задається. */
private class ModuleSetItemContentType(
    private val items: List<ModuleSetRowModule>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item still throws for an index out of range; returning null gives every row
        // the same default content type.
        items[index]
        return null
    }
}
