/*
 * Maps a list index to the content type computed for the item at that index.
 */
package ua.fenvovan.mp.feature.profile

class ProfilesScreenItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
