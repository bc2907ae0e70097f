/*
 * Content-type function that returns null for every item, whatever its value.
 */
package ua.fenvovan.mp.feature.bible.tts

private object WordPronunciationNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
