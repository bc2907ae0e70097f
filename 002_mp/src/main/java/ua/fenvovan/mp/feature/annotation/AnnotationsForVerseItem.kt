package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.bible.BibleReference

/** A single annotation entry shown for a verse. */
data class AnnotationsForVerseItem(
    val annotation: Annotation,
    val category: AnnotationCategory?,
    val currentStart: BibleReference,
    /** Formatted reference text for the annotation. */
    val referenceLabel: String,
)
