/*
 * Turns an index into its entry's key through the supplied key function.
 */
package ua.fenvovan.mp.feature.style

class AddEntryPickerKey(
    private val key: (Any?) -> Any,
    private val items: List<AppearanceStyleAutoSelectEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
