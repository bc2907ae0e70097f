package ua.fenvovan.mp.feature.style

/**
 * The nullable result fits AddEntryPickerContentType; AddEntryPickerKey needs non-null keys.
 */
object AddEntryPickerDefaultKey : (Any?) -> Any? {
    // Yields null for every item.
    override fun invoke(value: Any?): Any? = null
}
