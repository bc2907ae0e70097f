package ua.fenvovan.mp.feature.crossreference

internal class UserDefinedCrossReferenceItemContentTypeProvider(
    private val items: List<UserDefinedCrossReferenceListItem>,
) : (Int) -> Any? {
    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items, matching the key provider.
        items[index]
        return null
    }
}
