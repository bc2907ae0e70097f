/*
 * Loads annotations only for chapters that lack them and merges them into the book annotations
 * held in the loader's state. It also records which chapters are prepared for the current
 * generation. Null means nothing was missing and no merge happened.
 */
package ua.fenvovan.mp.feature.bible.window.loading

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

internal suspend fun loadMissingChapterAnnotations(
    loader: BibleWindowContentLoader,
    loadEvent: BibleWindowUiEvent.Load,
    nativeReference: BibleReferenceNative,
    missingAnnotationChapters: Set<Int>,
    alreadyPreparedChapters: Set<Int>,
    generation: Int,
): AnnotationsInBibleTextBook? {
    val result: AnnotationsInBibleTextBook? = if (missingAnnotationChapters.isEmpty()) {
        null
    } else {
        val loaded = loader.annotations.loadChapterAnnotations(
            moduleAbbreviation = loadEvent.moduleAbbreviation,
            nativeBookNumber = nativeReference.bookNumber,
            nativeChapterNumbers = missingAnnotationChapters,
        )
        // The merge starts from the state as it is after the suspending load returns, not as it
        // was when the call began.
        val merged = loader.stateFlow.value.bookAnnotations.mergingPreparedChapters(
            incoming = loaded,
            incomingChapters = missingAnnotationChapters,
            alreadyPreparedChapters = alreadyPreparedChapters,
        )
        // The bookkeeping changes only if no newer load started meanwhile; e.g. prepared {3} plus
        // missing {4} records {3, 4}.
        if (generation == loader.loadGeneration) {
            loader.annotationsPreparedForGeneration = generation
            loader.annotationsPreparedChapters = alreadyPreparedChapters + missingAnnotationChapters
        }
        merged
    }
    return result
}
