package ua.fenvovan.mp.feature.bible.tts

/**
 * Content-type lambda that puts every row in one type, null.
 */
private object WordPronunciationNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
