/*
 * Turns a row index into that row's content type via the supplied function.
 */
package ua.fenvovan.mp.feature.bible.tts

private class WordPronunciationContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<WordPronunciationListRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
