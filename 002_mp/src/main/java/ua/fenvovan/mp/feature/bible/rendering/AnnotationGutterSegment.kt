/*
 * Ties an annotation item to a vertical pixel span running from topPx to bottomPx.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.feature.annotation.AnnotationInBibleTextItem

data class AnnotationGutterSegment(
    val item: AnnotationInBibleTextItem,
    val topPx: Float,
    val bottomPx: Float,
)
