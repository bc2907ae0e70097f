/*
 * Carries the window, module, book and collection identifiers with a verse reference as one
 * immutable value.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * endReference and both annotation ids default to null, so callers may omit them; generated
 * equality compares all nine fields.
 */
data class AnnotationsForVerseRequest(
    val windowId: String,
    val bibleModuleAbbreviation: String,
    val bookAbbreviation: String,
    val bookTitle: String,
    val collectionId: String,
    val reference: BibleReference,
    val endReference: BibleReference? = null,
    val activatedAnnotationId: String? = null,
    val longTouchedAnnotationId: String? = null)
