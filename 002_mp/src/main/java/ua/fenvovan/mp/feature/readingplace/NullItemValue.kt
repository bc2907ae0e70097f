package ua.fenvovan.mp.feature.readingplace

// Default per-item value for the lazy list: always null.
object NullItemValue : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
