/*
 * Maps a list index to a content type by applying the per-item lambda to items[index].
 */
package ua.fenvovan.mp.feature.annotation

private class AnnotationsForVerseContentTypeAt(
    private val contentType: (AnnotationsForVerseItem) -> Any?,
    private val items: List<AnnotationsForVerseItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
