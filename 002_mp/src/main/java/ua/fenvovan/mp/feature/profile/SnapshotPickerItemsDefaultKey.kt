package ua.fenvovan.mp.feature.profile

// Default content type for snapshot items: none.
object SnapshotPickerItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every snapshot item, whatever its value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
