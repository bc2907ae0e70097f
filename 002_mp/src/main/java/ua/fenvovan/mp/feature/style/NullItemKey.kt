package ua.fenvovan.mp.feature.style

// Default per-item content type: every item gets null.
object NullItemKey : (Any?) -> Any? {
    /**
     * A constant null puts every item under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
