/*
 * Tracks a Bible position picker's state in a shared state flow and fills in per-chapter verse
 * counts and verse lists from coroutines launched in the given scope. Each loader cancels its
 * previous job, reads a snapshot of the current state, and fetches its data. The data comes either
 * from the module's cached reference bounds or from the current versification structure. Results
 * are written back with updateState, followed by recomputeDerivedState. Reference bounds are
 * cached per trimmed module abbreviation for the life of this object.
 */
package ua.fenvovan.mp.feature.bible.position

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.module.BibleModuleReferenceBounds
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.reference.BibleBookChapter
import ua.fenvovan.mp.domain.bible.versification.CurrentVersificationStructure
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class BiblePositionSelectionViewModel(
    private val moduleDataSource: BibleModuleRepository,
    private val scope: CoroutineScope,
    private val stateFlow: MutableStateFlow<BiblePositionSelectionState>,
    private val currentStructure: CurrentVersificationStructure,
    internal val profilePrefs: ProfilePrefs,
) {
    /**
     * Read-only view of the injected flow; every write here goes through stateFlow.
     */
    val state: StateFlow<BiblePositionSelectionState> = stateFlow.asStateFlow()
    /**
     * Once an entry exists it is reused and never reloaded here, including the empty fallback
     * stored after a failed load.
     */
    private val referenceBoundsByModule = mutableMapOf<String, BibleModuleReferenceBounds>()
    /**
     * Kept so a new load cancels the old one, and a stale result for an earlier book cannot
     * overwrite a newer one.
     */
    private var verseMaximumsJob: Job? = null
    private var versesJob: Job? = null

    private fun loadVerseMaximumsByChapter() {
        verseMaximumsJob?.cancel()
        verseMaximumsJob = scope.launch {
            val current = stateFlow.value
            // Skips when the preference is off, no book is selected (numbers ≤ 0), or there are no
            // chapters; earlier maximums stay as they are.
            if (!profilePrefs.bible.position.showVerseCountsWhenSelectingChapter ||
                current.selectedBookNumber <= 0 ||
                current.chapterNumbers.isEmpty()
            ) {
                return@launch
            }
            val moduleAbbreviation = current.moduleAbbreviation
            val bookNumber = current.selectedBookNumber
            val loadedMaximums =
                if (currentStructure.usesNativeNumbering(moduleAbbreviation)) {
                    // Modules in their own numbering take the counts from the module's cached bounds.
                    val bounds = referenceBounds(moduleAbbreviation)
                    // Chapters without a positive count are dropped: for chapters [1, 2, 3] with
                    // bounds 31, missing and 0, the result is {1=31}.
                    current.chapterNumbers.mapNotNull { chapterNumber ->
                        bounds.maxVerseNumberByBookAndChapter[
                            BibleBookChapter(
                                bookNumber,
                                chapterNumber,
                            ),
                        ]?.takeIf { it > 0 }?.let { chapterNumber to it }
                    }.toMap()
                } else {
                    runCatching {
                        currentStructure.verseMaximumsByChapter(
                            moduleAbbreviation,
                            bookNumber,
                            current.chapterNumbers,
                        )
                    }.getOrDefault(emptyMap())
                }
            // An empty result leaves the previous maximums in place rather than clearing them.
            if (loadedMaximums.isNotEmpty()) {
                updateState {
                    it.copy(verseMaximumsByChapter = loadedMaximums)
                }
                recomputeDerivedState()
            }
        }
    }

    private fun loadVerses() {
        versesJob?.cancel()
        versesJob = scope.launch {
            val current = stateFlow.value
            // With no chapter selected, the first listed chapter is used, so chapters [1..50] give
            // chapter 1.
            val referenceChapterNumber = current.selectedChapterNumber ?: current.chapterNumbers.firstOrNull()
            updateState {
                // The pending flag is set before the suspending lookup, so the state reports a
                // pending verse load meanwhile.
                it.copy(isVerseSelectionPending = current.selectedBookNumber > 0 && referenceChapterNumber != null)
            }
            recomputeDerivedState()
            val verseNumbers =
                if (current.selectedBookNumber > 0 && referenceChapterNumber != null) {
                    // Cancellation is rethrown so a cancelled job stops instead of writing an
                    // empty list; other failures yield no verses.
                    runCatching {
                        currentStructure.listVerseNumbers(
                            current.moduleAbbreviation,
                            current.selectedBookNumber,
                            referenceChapterNumber,
                        )
                    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
                } else {
                    emptyList()
                }
            updateState { state ->
                state.copy(
                    verseNumbers = verseNumbers,
                    selectedVerseNumber = state.selectedVerseNumber?.takeIf { it in verseNumbers },
                    isVerseSelectionPending = false,
                )
            }
            recomputeDerivedState()
            updateKeypadReference()
        }
    }

    private suspend fun referenceBounds(moduleAbbreviation: String): BibleModuleReferenceBounds {
        // Trimming makes padded and unpadded abbreviations share one cache entry.
        val module = moduleAbbreviation.trim()
        return referenceBoundsByModule[module]
            ?: runCatching { moduleDataSource.loadReferenceBounds(module) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(
                    BibleModuleReferenceBounds(
                        emptyMap(),
                        emptyMap(),
                    ),
                ).also { referenceBoundsByModule[module] = it }
    }
}
