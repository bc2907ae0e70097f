/*
 * Warms the annotation source for chapters around the native reference, using the module from the
 * load event and the native book number.
 */
package ua.fenvovan.mp.feature.bible.window.loading

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Prefetches annotations for the selected chapter and the chapter right after it.
 */
internal suspend fun prefetchChapterAnnotations(
    loader: BibleWindowContentLoader,
    loadEvent: BibleWindowUiEvent.Load,
    nativeReference: BibleReferenceNative,
) {
    val annotations = loader.annotations
    annotations.prefetchChapterAnnotations(
        moduleAbbreviation = loadEvent.moduleAbbreviation,
        nativeBookNumber = nativeReference.bookNumber,
        nativeChapterNumbers = buildSet {
            add(nativeReference.chapterNumber)
            // The next number is not checked against the book's chapter count; e.g. chapter 5
            // gives the set {5, 6}.
            add(nativeReference.chapterNumber + 1)
        },
    )
}
