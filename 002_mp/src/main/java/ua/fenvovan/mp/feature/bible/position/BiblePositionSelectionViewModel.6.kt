/*
 * Turns the keypad's typed chapter and verse digits into a Bible reference in the shared selection
 * state. Each update runs as a coroutine on the given scope and cancels the previous one, so only
 * the latest input writes. Verse lists and maximums come from per-chapter caches in the state
 * first, and are loaded through the current versification structure only as a last resort. Every
 * path ends by recomputing derived state.
 */
package ua.fenvovan.mp.feature.bible.position

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.CurrentVersificationStructure
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

class BiblePositionSelectionViewModel(
    private val scope: CoroutineScope,
    private val stateFlow: MutableStateFlow<BiblePositionSelectionState>,
    private val state: StateFlow<BiblePositionSelectionState>,
    private val currentStructure: CurrentVersificationStructure,
) {
    /**
     * Holds the in-flight resolution so a new call can cancel it; otherwise a slower older run
     * could overwrite a newer reference.
     */
    private var keypadReferenceJob: Job? = null

    /**
     * When false, the verse is pinned to 1 and its digits are reset to "1".
     */
    private var requireVerseSelection: Boolean = false

    private fun updateKeypadReference() {
        keypadReferenceJob?.cancel()
        keypadReferenceJob = scope.launch {
            // This snapshot is read once, so updates made later in this coroutine are not seen
            // through `current`.
            val current = stateFlow.value
            if (activeSelectionMode() != BiblePositionSelectionMode.KEYPAD || current.selectedBookNumber <= 0) {
                updateState {
                    it.copy(
                        keypadReference = null,
                    )
                }
                recomputeDerivedState()
                return@launch
            }

            // Empty digits fall back to the first listed chapter; a typed chapter outside
            // chapterNumbers, such as 12 when the list ends at 10, clears the reference.
            val chapterNumber = current.keypadChapterDigits.toIntOrNull()
                ?: current.chapterNumbers.firstOrNull()
            if (chapterNumber == null || !current.chapterNumbers.contains(chapterNumber)) {
                updateState {
                    it.copy(
                        keypadReference = null,
                    )
                }
                recomputeDerivedState()
                return@launch
            }

            val maxVerseNumber = maxVerseNumberForKeypadChapter(chapterNumber)
            // Without required verse selection the keypad always points at verse 1.
            val verseNumber = if (!requireVerseSelection) {
                if (current.keypadVerseDigits != "1") {
                    updateState { it.copy(selectedVerseNumber = 1, keypadVerseDigits = "1") }
                }
                1
            } else {
                // A typed verse is kept only if a maximum is known and the entry is valid against
                // it; otherwise the default is taken from the chapter's verse list.
                current.keypadVerseDigits.toIntOrNull()
                    ?.takeIf { maxVerseNumber != null && isValidKeypadNumberEntry(it.toString(), maxVerseNumber) }
                    ?: defaultVerseNumber(keypadVerseNumbersForChapter(chapterNumber))
            }
            updateState {
                // If no verse number could be resolved, the reference stays null.
                it.copy(
                    keypadReference = verseNumber?.let { resolvedVerseNumber ->
                        BibleReference(current.selectedBookNumber, chapterNumber, resolvedVerseNumber)
                    },
                )
            }
            recomputeDerivedState()
        }
    }

    private suspend fun keypadVerseNumbersForChapter(chapterNumber: Int): List<Int> {
        val current = stateFlow.value
        current.keypadVerseNumbersByChapter[chapterNumber]
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }

        // Load failures become an empty list, but CancellationException is rethrown so cancelling
        // keypadReferenceJob still stops the coroutine.
        val loadedVerseNumbers = runCatching {
            currentStructure.listVerseNumbers(
                bibleModuleAbbreviation = current.moduleAbbreviation,
                bookNumber = current.selectedBookNumber,
                chapterNumber = chapterNumber,
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
        // Empty results are not cached, so a later call tries the load again.
        if (loadedVerseNumbers.isEmpty()) {
            return emptyList()
        }

        updateState {
            it.copy(
                keypadVerseNumbersByChapter = it.keypadVerseNumbersByChapter + (chapterNumber to loadedVerseNumbers),
            )
        }
        return loadedVerseNumbers
    }

    private suspend fun maxVerseNumberForKeypadChapter(chapterNumber: Int): Int? {
        val current = stateFlow.value
        // Cached keypad verses first, then known maximums, then the selected chapter's verses,
        // then the native bounds, and finally a fresh load of the chapter's verse numbers.
        return (
            current.keypadVerseNumbersByChapter[chapterNumber]?.maxContentNumber()
                ?: current.verseMaximumsByChapter[chapterNumber]?.takeIf { it > 0 }
                ?: current.verseNumbers.takeIf { current.selectedChapterNumber == chapterNumber }?.maxContentNumber()
                ?: nativeBoundsMaxVerseNumber(chapterNumber)
                ?: keypadVerseNumbersForChapter(chapterNumber).maxContentNumber()
        )?.also { maxVerseNumber ->
            rememberKeypadVerseMaximum(chapterNumber, maxVerseNumber)
        }
    }
}
