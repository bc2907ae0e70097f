package ua.fenvovan.mp.feature.bible.comparison

class IndexedItemNoKey(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(p1: Int): Any? {
        // Items have no content type; the lookup only checks the index.
        items[p1]
        // Always null; an out-of-range p1 throws from the lookup first.
        return null
    }
}
