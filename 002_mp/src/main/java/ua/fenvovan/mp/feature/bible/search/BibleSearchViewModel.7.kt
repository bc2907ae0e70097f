/*
 * Keeps the Bible search screen state in a state flow and rebuilds the displayed verse list from
 * the found verses whenever display options are set. It also picks which modules to search for the
 * current selection mode and turns selected result rows into reference text or shareable verse
 * text. `reformatResults` fills `displayedVerses`, and the selection helpers later read that list
 * by index. `strongPrefixInfoByModule` is a per-module cache that supplies Strong-number prefixes
 * and quote-direction flags.
 */
package ua.fenvovan.mp.feature.bible.search

import kotlinx.coroutines.flow.MutableStateFlow
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfoFormatter
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode

class BibleSearchViewModel {
    private val stateFlow = MutableStateFlow(BibleSearchState())
    /**
     * While this is null, `reformatResults` only clears the displayed list and skips formatting.
     */
    private var displayOptions: BibleSearchResultDisplayOptions? = null
    /**
     * Keyed by module abbreviation; a missing module falls back to the default Strong prefix and
     * to false quote flags.
     */
    private var strongPrefixInfoByModule: Map<String, BibleModuleInfo> = emptyMap()
    /**
     * Used in CURRENT mode only when the state's own current module abbreviation is blank.
     */
    private var windowCurrentModuleAbbreviation: String = ""

    private fun reformatResults() {
        val current = stateFlow.value
        val options = displayOptions
        if (current.foundVerses.isEmpty() || options == null) {
            // Emits only when something is shown, so a repeated empty reformat does not push an
            // identical state.
            if (current.displayedVerses.isNotEmpty()) updateState { it.copy(displayedVerses = emptyList()) }
            return
        }
        // Flags typed inline in the query take precedence over the stored search settings.
        val (querySettings, cleanedQuery) = current.searchSettings.withConsumedInlineFlags(current.queryText.trim())
        // A query made only of inline flags becomes blank here, so the formatter then gets the
        // full trimmed query instead.
        val queryCore = cleanedQuery.trim()
        // The stored display options are overridden by the highlight and markup choices from the
        // flag-adjusted settings.
        val inlineFlagsOptions = options.copy(
            wordHighlights = querySettings.wordHighlights,
            highlightInWordsOfJesus = querySettings.inWordsOfJesus,
            highlightInInsertedWords = querySettings.inInsertedWords,
            forSearchOnly = querySettings.showResultsWithJesusAndInsertedMarkup,
            replaceWordsOfJesusMarkupTags = querySettings.showResultsWithStrongNumbers,
            strongNumberShowingSettings = querySettings.toStrongShowingSettings(current.profilePrefs.bible.strongShowing),
        )
        // The formatter is built with the flag-adjusted settings, so matching and highlighting
        // follow the same rules as the query the user typed.
        val displayedVerses = BibleSearchResultFormatter(
            queryText = queryCore.ifBlank { current.queryText.trim() },
            caseSensitiveSearch = querySettings.caseSensitiveSearch,
            wholeWordsSearch = querySettings.wholeWordsSearch,
            matchAccents = querySettings.matchAccents,
            distinguishQuotesAndDashes = querySettings.distinguishingQuoteAndDashTypes,
            wordsInArbitraryOrder = querySettings.wordsInArbitraryOrder,
            maxNumVersesBetweenSoughtWords = querySettings.maxNumVersesBetweenSoughtWords,
            transformVerseText = ::displayedVersesTransform,
            filterLine = ::displayedVersesFilter,
        ).format(current.foundVerses, inlineFlagsOptions)
        updateState { it.copy(displayedVerses = displayedVerses) }
    }

    /**
     * Example: a verse from a module absent from the cache, or whose book has no prefix, gets
     * `defaultStrongNumbersPrefix` for its book number.
     */
    internal fun strongNumbersPrefixForCachedVerse(verse: BibleSearchFoundVerse): String {
        val moduleInfo = strongPrefixInfoByModule[verse.moduleAbbreviation]
        return moduleInfo?.strongNumbersPrefixForBook(verse.bookNumber) ?: BibleModuleInfo.defaultStrongNumbersPrefix(verse.bookNumber)
    }

    /**
     * Returns a closure bound to one module's info, for formatting verses known to come from that
     * module without a map lookup.
     */
    private fun strongNumbersPrefixForVerse(moduleInfo: BibleModuleInfo): (BibleSearchFoundVerse) -> String = { verse ->
        moduleInfo.strongNumbersPrefixForBook(verse.bookNumber) ?: BibleModuleInfo.defaultStrongNumbersPrefix(verse.bookNumber)
    }

    private fun moduleAbbreviationsForSearch(
        state: BibleSearchState,
        installedAbbreviations: List<String>? = null,
    ): List<String> {
        // Callers may pass a fresh installed list; otherwise the abbreviations of the state's
        // available modules are used.
        val installed = installedAbbreviations ?: state.availableModules.map { it.abbreviation }
        // Composite module abbreviations are lowercased so the filters below exclude them
        // regardless of letter case.
        val syntheticFilenames = state.profilePrefs.modules.compositeBibleModules
            .map { it.abbreviation.lowercase() }
            .toSet()
        return when (state.moduleSelectionMode) {
            ModuleSelectionForSearchMode.CURRENT -> {
                val currentModule = state.currentModuleAbbreviation.trim()
                    .ifBlank { windowCurrentModuleAbbreviation.trim() }
                when {
                    currentModule.isEmpty() -> emptyList()
                    // An empty installed list disables the installed check, so the current module
                    // is still searched.
                    installed.isNotEmpty() && currentModule !in installed -> emptyList()
                    else -> listOf(currentModule)
                }
            }

            // Searches every installed module except the excluded ones and the composite ones.
            ModuleSelectionForSearchMode.SELECTED -> {
                val excluded = state.excludedAbbreviations.toSet()
                installed.filter { abbreviation ->
                    abbreviation !in excluded && abbreviation.lowercase() !in syntheticFilenames
                }
            }

            // Uses the Bible set with the selected name, otherwise the first Bible set. Example:
            // set [A, B] with installed [B, C] gives [B]. If installed is only [C], the empty
            // result falls back to [C], unless C is composite.
            ModuleSelectionForSearchMode.SET -> {
                val selectedSet = state.profilePrefs.modules.moduleSets.firstOrNull { set ->
                    set.kind == ModuleKind.BIBLE && set.name == state.selectedModuleSetName
                } ?: state.profilePrefs.modules.moduleSets.firstOrNull { set -> set.kind == ModuleKind.BIBLE }
                val setAbbreviations = selectedSet?.moduleAbbreviations.orEmpty()
                    .filter { it.isNotBlank() }
                val requested = if (installed.isEmpty()) {
                    setAbbreviations
                } else {
                    setAbbreviations.filter { abbreviation -> abbreviation in installed }
                }
                requested.ifEmpty {
                    installed.filter { abbreviation -> abbreviation.lowercase() !in syntheticFilenames }
                }
            }
        }
    }

    /**
     * Adds the module suffix only when several modules were searched and duplicate hits are not
     * merged. Otherwise identical references from different modules would look the same.
     */
    private fun verseReferenceText(verse: BibleSearchDisplayedVerse, state: BibleSearchState): String {
        val reference = "${verse.bookShortName} ${verse.chapter}:${verse.verse}"
        return if (state.modulesBeingSearched.size > 1 && !state.searchSettings.singleOccurrenceOfEveryHitVerse && verse.moduleAbbreviation.isNotBlank()) {
            "$reference (${verse.moduleAbbreviation})"
        } else {
            reference
        }
    }

    private fun selectedItemIndexes(
        state: BibleSearchState,
        preservingListItemsSelectionOrder: Boolean = true,
    ): List<Int> {
        // An empty selection means the whole displayed list, in list order.
        val indexes = if (state.selectedIndexes.isEmpty()) {
            state.displayedVerses.indices.toList()
        } else {
            state.selectedIndexes.toList()
        }
        // With ordering preserved, indexes keep the order the selection set iterates in; otherwise
        // they are sorted ascending.
        return if (preservingListItemsSelectionOrder) indexes else indexes.sorted()
    }

    private fun selectedItemsText(
        settings: VersesSharingSettings,
        state: BibleSearchState = stateFlow.value,
    ): String = VersesSharingCopyTextProcessor.joinPlainText(selectedItemsVersesInfos(settings, state))

    private fun selectedItemsVersesInfos(
        settings: VersesSharingSettings,
        state: BibleSearchState,
    ): List<BibleVersesInfo> {
        // Same condition as `verseReferenceText`, so shared text tags the module in exactly the
        // cases where the list shows it.
        val forceModuleAbbreviationInTheLastComponent = state.modulesBeingSearched.size > 1 &&
            !state.searchSettings.singleOccurrenceOfEveryHitVerse
        // `getOrNull` drops selected indexes that no longer exist after the displayed list was
        // rebuilt.
        return selectedItemIndexes(state, settings.preservingListItemsSelectionOrder)
            .mapNotNull { index -> state.displayedVerses.getOrNull(index) }
            .map { verse ->
                val verseText = verse.copyHtmlText.trim()
                // A missing cache entry leaves both quote-direction flags false.
                val moduleInfo = strongPrefixInfoByModule[verse.moduleAbbreviation]
                BibleVersesInfoFormatter(
                    bookShortName = verse.bookShortName,
                    bookTitle = bookTitleFor(verse.bookNumber, state).ifBlank { verse.bookShortName },
                    moduleAbbreviation = verse.moduleAbbreviation,
                    containsHebrew = VersesSharingCopyTextProcessor.containsHebrew(verseText),
                    leftDoubleQuoteIsClosing = moduleInfo?.leftDoubleQuoteIsClosingForBook(verse.bookNumber) ?: false,
                    leftGuillemetOnTheRight = moduleInfo?.leftGuillemetOnTheRightForBook(verse.bookNumber) ?: false,
                ).makeSingleVerseInfo(
                    bookNumber = verse.bookNumber,
                    chapterNumber = verse.chapter,
                    verseNumber = verse.verse,
                    verseText = verseText,
                    settings = settings,
                    forceModuleAbbreviationInTheLastComponent = forceModuleAbbreviationInTheLastComponent,
                )
            }
    }
}
