package ua.fenvovan.mp.feature.profile

// Default content type for list items: none.
object ProfilesScreenItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
