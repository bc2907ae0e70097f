/*
 * Loads the cross-reference and annotation overlays for a window's chapters at the same time in
 * the given scope, then returns both results with their elapsed wall-clock times as one
 * ApplyOverlays value. Cross-references are started first. Annotations are requested only for
 * chapters that are not already prepared for the current generation. Both jobs are awaited before
 * the result is built.
 */
package ua.fenvovan.mp.feature.bible.window.loading

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

internal suspend fun BibleWindowContentLoader.applyOverlays(
    scope: CoroutineScope,
    generation: Int,
    chapterNumbers: List<Int>,
    pendingCrossReferenceChapters: List<BibleChapterContent>,
    loadEvent: BibleWindowUiEvent.Load,
    nativeReference: BibleReferenceNative,
): BibleWindowStateStore.ApplyOverlays {
    val crsStartedAt = Clock.System.now().toEpochMilliseconds()
    val crossReferenceByChapter = scope.async {
        loadPendingCrossReferences(
            loader = this@applyOverlays,
            loadEvent = loadEvent,
            nativeReference = nativeReference,
            pendingCrossReferenceChapters = pendingCrossReferenceChapters,
        )
    }
    // Chapters already prepared are only reused when they belong to the same load generation.
    val preparedForGeneration = annotationsPreparedForGeneration
    val preparedChapters =
        if (preparedForGeneration == generation) {
            annotationsPreparedChapters
        } else {
            // If the generation does not match, every requested chapter is treated as missing.
            emptySet()
        }
    // Example: chapters [3, 4, 4, 5] with {4} prepared gives {3, 5}; toSet drops the duplicates.
    val unprepared = chapterNumbers
        .filter { it !in preparedChapters }
        .toSet()
    val annotationsStartedAt = Clock.System.now().toEpochMilliseconds()
    val applyDeferred = scope.async {
        loadMissingChapterAnnotations(
            loader = this@applyOverlays,
            loadEvent = loadEvent,
            nativeReference = nativeReference,
            missingAnnotationChapters = unprepared,
            alreadyPreparedChapters = preparedChapters,
            generation = generation,
        )
    }
    val crossReferenceOverlay = crossReferenceByChapter.await()
    val crossReferenceFetchMillis =
        Clock.System.now().toEpochMilliseconds() - crsStartedAt
    // The cross-references are awaited first, so annotationsMs can include that wait: if
    // annotations finish after 40 ms and cross-references after 90 ms, annotationsMs is about 90.
    val applyResult = applyDeferred.await()
    val annotationApplyMillis = Clock.System.now().toEpochMilliseconds() - annotationsStartedAt

    return BibleWindowStateStore.ApplyOverlays(
        crossReferences = crossReferenceOverlay,
        crsMs = crossReferenceFetchMillis,
        annotations = applyResult,
        annotationsMs = annotationApplyMillis,
    )
}
