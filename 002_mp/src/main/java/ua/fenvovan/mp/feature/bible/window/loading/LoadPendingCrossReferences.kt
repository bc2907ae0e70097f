/*
 * Fetches cross-references for chapters whose content is loaded but whose cross-references are
 * still pending, using the module from the load event and the native book number. It returns the
 * map from the loader's cross-reference source as it comes.
 */
package ua.fenvovan.mp.feature.bible.window.loading

import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextChapter

internal suspend fun loadPendingCrossReferences(
    loader: BibleWindowContentLoader,
    loadEvent: BibleWindowUiEvent.Load,
    nativeReference: BibleReferenceNative,
    pendingCrossReferenceChapters: List<BibleChapterContent>,
): Map<Int, CrossReferencesInBibleTextChapter> {
    // An empty list returns an empty map without calling the cross-reference source.
    val result: Map<Int, CrossReferencesInBibleTextChapter> = if (pendingCrossReferenceChapters.isEmpty()) {
        emptyMap()
    } else {
        loader.crossReferences.loadCrossReferencesForChapters(
            moduleAbbreviation = loadEvent.moduleAbbreviation,
            bookNumber = nativeReference.bookNumber,
            chapterContents = pendingCrossReferenceChapters,
        )
    }
    return result
}
