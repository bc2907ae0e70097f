/*
 * Holds search screen state in a flow and prepares found verses for display. The optional resolver
 * swaps book short names per module, using the active abbreviation sets from current state.
 * Displayed verses can be reordered to follow the order of found hits, matched by a module, book,
 * chapter and verse key. Refreshing modules runs on the given scope, replacing any earlier run.
 */
package ua.fenvovan.mp.feature.bible.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver

class BibleSearchViewModel(
    private val scope: CoroutineScope,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {

    private val stateFlow: MutableStateFlow<BibleSearchState> = MutableStateFlow(BibleSearchState())
    /**
     * Tracks the latest module refresh so a new call can cancel it.
     */
    private var availableModulesJob: Job? = null

    /**
     * Returns the input unchanged when there is no resolver or no verses.
     */
    private suspend fun overlayFoundVerses(verses: List<BibleSearchFoundVerse>): List<BibleSearchFoundVerse> {
        val resolver = bookAbbreviationResolver ?: return verses
        if (verses.isEmpty()) return verses
        val activeSets = stateFlow.value.profilePrefs.bookAbbreviation.activeSetNames

        // The resolver is called once per module with book number to current short name; repeated
        // book numbers collapse to one entry.
        val perModule = verses.groupBy { it.moduleAbbreviation }
        val overlays = perModule.mapValues { (module, list) ->
            resolver.overlayForModule(
                module,
                list.associate { it.bookNumber to it.bookShortName },
                activeSets,
            )
        }
        return verses.map { verse ->
            val resolved = overlays[verse.moduleAbbreviation]?.get(verse.bookNumber) ?: verse.bookShortName
            // Copies a verse only when its name changes.
            if (resolved == verse.bookShortName) verse else verse.copy(bookShortName = resolved)
        }
    }

    /**
     * Found [B, A] with displayed [A, B] gives [B, A]; hits with no displayed match are dropped,
     * and if none match the original list is kept.
     */
    private fun reorderDisplayedVerses(
        displayed: List<BibleSearchDisplayedVerse>,
        foundOrder: List<BibleSearchFoundVerse>,
    ): List<BibleSearchDisplayedVerse> {
        if (displayed.isEmpty() || foundOrder.isEmpty()) return displayed
        // On duplicate keys the last displayed verse wins.
        val byKey = displayed.associateBy {
            verseKey(it.moduleAbbreviation, it.bookNumber, it.chapter, it.verse)
        }
        val ordered = foundOrder.mapNotNull { hit ->
            byKey[verseKey(hit.moduleAbbreviation, hit.bookNumber, hit.chapter, hit.verse)]
        }
        return ordered.ifEmpty { displayed }
    }

    private fun verseKey(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapter: Int,
        verse: Int,
    ): String = "$moduleAbbreviation|$bookNumber|$chapter|$verse"

    private fun refreshAvailableModules() {
        // Cancels the previous run before launching its replacement.
        availableModulesJob?.cancel()
        availableModulesJob = scope.launch {
            val options = loadInstalledModuleOptions()
            updateState { current ->
                val currentStillInstalled = options.any { it.abbreviation == current.currentModuleAbbreviation }
                // Fall back to the first available module; keep the old selection if nothing is available.
                val chosen = (if (currentStillInstalled) current.currentModuleAbbreviation else null)
                    ?: options.firstOrNull()?.abbreviation
                    ?: ""
                current.copy(
                    currentModuleAbbreviation = chosen.ifBlank { current.currentModuleAbbreviation },
                    availableModules = options,
                )
            }
            refreshModulesBeingSearched()
        }
    }

}
