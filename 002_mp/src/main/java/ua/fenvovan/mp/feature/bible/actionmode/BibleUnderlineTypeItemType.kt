/*
 * Gives a null content type for every list position.
 */
package ua.fenvovan.mp.feature.bible.actionmode

private class BibleUnderlineTypeItemType(
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
