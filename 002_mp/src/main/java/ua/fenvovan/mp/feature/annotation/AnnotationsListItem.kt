package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * Formatted row model for the annotations list: the [annotation] with its optional [category],
 * the verse reference it starts at, the reference label and the verse text (empty by default).
 */
data class AnnotationsListItem(
    val annotation: Annotation,
    val category: AnnotationCategory?,
    val currentStart: BibleReference,
    val referenceLabel: String,
    val verseText: String = "",
)
