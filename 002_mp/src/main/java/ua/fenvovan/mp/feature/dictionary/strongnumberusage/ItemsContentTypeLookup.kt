package ua.fenvovan.mp.feature.dictionary.strongnumberusage

/**
 * Maps an item index to the content type computed by [contentType] for the item at that index.
 */
public class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (@ParameterName(name = "index") Int) -> Any? {
    /**
     * As with ItemsKeyLookup, an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: @ParameterName(name = "index") Int): Any? = contentType(items[index])
}
