package ua.fenvovan.mp.feature.readingplan

class ScheduleIndexedContentTypeLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the item is still read so an invalid index fails here.
        items[index]
        return null
    }
}
