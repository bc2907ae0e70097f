/*
 * Maps a list index to its entry, then applies the content-type function.
 */
package ua.fenvovan.mp.feature.style

class AddEntryPickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<AppearanceStyleAutoSelectEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
