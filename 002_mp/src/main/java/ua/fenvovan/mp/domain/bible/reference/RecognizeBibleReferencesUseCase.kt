/*
 * Runs one recognition over text: it loads the reference data snapshot, returning an empty list
 * when there is none, merges in the book abbreviation sets returned by the optional resolver,
 * reorders modules for the preferred one and passes the result to a new BibleReferencesRecognizer.
 * Because a new recognizer is built for each call, its book lookup cache lasts for that call only.
 * The merged snapshot is kept in a @Volatile field and reused while the same snapshot object and
 * equal sets come back.
 */
package ua.fenvovan.mp.domain.bible.reference

import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSet

class RecognizeBibleReferencesUseCase(
    private val referenceDataRepository: BibleReferenceDataRepository,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null
) {

    @Volatile
    private var lastSnapshotWithUserAbbreviations: SnapshotWithUserAbbreviations? = null

    suspend operator fun invoke(
        text: String,
        defaultLanguage: String,
        recognizeModuleAbbreviations: Boolean = false,
        preferredModuleAbbreviation: String? = null
    ): List<RecognizedReference> {
        // Without reference data nothing can be recognized.
        val referenceData = (referenceDataRepository.loadReferenceData() ?: return emptyList())
            .withUserBookAbbreviations()
            .withPreferredModuleFirst(preferredModuleAbbreviation)
        return BibleReferencesRecognizer(
            referenceData = referenceData,
            defaultLanguage = defaultLanguage,
            recognizeModuleAbbreviations = recognizeModuleAbbreviations
        ).recognize(text)
    }

    private suspend fun BibleReferenceDataSnapshot.withUserBookAbbreviations(): BibleReferenceDataSnapshot {
        val activeSets = bookAbbreviationResolver?.loadActiveSets().orEmpty()
        if (activeSets.isEmpty()) return this
        // Reuse the last merged snapshot when the same base snapshot and the same sets are requested again
        val cached = lastSnapshotWithUserAbbreviations
        // The base is compared by identity and the sets by equality, so a different snapshot
        // object always leads to a new merge.
        if (cached != null && cached.base === this && cached.activeSets == activeSets) return cached.result
        return withUserBookAbbreviations(activeSets).also {
            lastSnapshotWithUserAbbreviations = SnapshotWithUserAbbreviations(this, activeSets, it)
        }
    }

    private class SnapshotWithUserAbbreviations(
        val base: BibleReferenceDataSnapshot,
        val activeSets: List<BookAbbreviationSet>,
        val result: BibleReferenceDataSnapshot
    )
}
