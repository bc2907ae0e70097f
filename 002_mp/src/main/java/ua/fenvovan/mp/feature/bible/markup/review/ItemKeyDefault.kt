package ua.fenvovan.mp.feature.bible.markup.review

// Default per-item value for lazy list items: always null.
object ItemKeyDefault : (Any?) -> Any? {
    /**
     * Ignores the item, so every item maps to the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
