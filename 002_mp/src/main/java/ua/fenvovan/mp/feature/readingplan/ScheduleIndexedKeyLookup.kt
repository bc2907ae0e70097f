/*
 * Maps a list index to a key by passing both the index and its item to the key function.
 */
package ua.fenvovan.mp.feature.readingplan

class ScheduleIndexedKeyLookup(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
