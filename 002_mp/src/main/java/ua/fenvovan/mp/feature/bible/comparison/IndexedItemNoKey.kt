package ua.fenvovan.mp.feature.bible.comparison

class IndexedItemNoKey(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // Items have no content type; the lookup only checks the index.
        items[index]
        // Always null; an out-of-range index throws from the lookup first.
        return null
    }
}
