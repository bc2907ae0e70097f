/*
 * Turns an (index, item) key function into an index-only one by fetching items[index] first.
 */
package ua.fenvovan.mp.feature.crossreference

internal class UserDefinedCrossReferenceItemKeyProvider(
    private val key: (Int, Any) -> Any,
    private val items: List<UserDefinedCrossReferenceListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
