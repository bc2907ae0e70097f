/*
 * Turns a row index into that row's key via the supplied function.
 */
package ua.fenvovan.mp.feature.bible.tts

private class WordPronunciationKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<WordPronunciationListRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
