package ua.fenvovan.mp.common.ui.control

internal class WindowControlButtonContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item keeps the same out-of-range failure as the key lookup.
        items[index]
        // All items share the default content type.
        return null
    }
}
