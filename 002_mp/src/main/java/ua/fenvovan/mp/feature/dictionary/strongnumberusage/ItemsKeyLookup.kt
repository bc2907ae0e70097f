package ua.fenvovan.mp.feature.dictionary.strongnumberusage

/**
 * Maps an item index to the key computed by [key] for the item at that index.
 */
public class ItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (@ParameterName(name = "index") Int) -> Any? {
    /**
     * The index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: @ParameterName(name = "index") Int): Any? = key(items[index])
}
