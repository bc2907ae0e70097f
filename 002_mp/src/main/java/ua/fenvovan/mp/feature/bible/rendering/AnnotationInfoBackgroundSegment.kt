/*
 * Pairs an annotation item with the top and bottom pixel bounds of its background.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.feature.annotation.AnnotationInBibleTextItem

data class AnnotationInfoBackgroundSegment(
    val item: AnnotationInBibleTextItem,
    val topPx: Float,
    val bottomPx: Float,
)
