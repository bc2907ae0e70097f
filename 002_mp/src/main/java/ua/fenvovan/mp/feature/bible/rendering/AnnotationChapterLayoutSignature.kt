/*
 * Holds a marker string and an info string, which are compared by value as one pair.
 */
package ua.fenvovan.mp.feature.bible.rendering

data class AnnotationChapterLayoutSignature(
    val marker: String,
    val info: String,
) {
    companion object {
        val EMPTY = AnnotationChapterLayoutSignature("", "")
    }
}
