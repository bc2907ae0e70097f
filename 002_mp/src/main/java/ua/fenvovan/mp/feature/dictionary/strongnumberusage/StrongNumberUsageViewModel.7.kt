/*
 * Runs a Strong number usage search in two stages that callers invoke in order with the same
 * topics and module. The first stage, fetchHitsForSearch, collects raw verse rows through the
 * repository, using the book set held in the state flow, the profile preferences and the current
 * reference. The second stage, processFetchedRows, turns those rows into display items while
 * filling one shared summary. Both stages poll the cancellation callback and return null as soon
 * as it reports true.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageRepository
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageVerseRow
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class StrongNumberUsageViewModel(
    private val moduleDataSource: BibleModuleRepository,
    private val repository: StrongNumberUsageRepository,
    private val scope: CoroutineScope,
    private var profilePrefs: ProfilePrefs,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * Shared view state; fetchHitsForSearch reads its bookSet when choosing which books to search.
     */
    private val stateFlow = MutableStateFlow(StrongNumberUsageState())

    /**
     * The book number of this reference is passed to the book set resolver; it is null while no
     * reference is held.
     */
    private var currentBibleReference: BibleReference? = null

    /**
     * Refreshes the visible summary document in the background.
     */
    private fun refreshSummaryPresentation() {
        scope.launch {
            refreshSummaryDocument()
        }
    }

    /**
     * Fetches raw verse rows for one search without processing them.
     * A failure to load the module info is ignored and the fetch runs without it.
     * Returns null when cancelled.
     */
    suspend fun fetchHitsForSearch(
        topics: List<String>,
        module: String,
        isCancelled: () -> Boolean,
    ): List<StrongNumberUsageVerseRow>? {
        if (isCancelled()) return null
        val bookSet = stateFlow.value.bookSet
        // Book numbers come from the state's book set, the user's custom book sets and the current
        // book number.
        val bookNumbers = BookSetResolver.resolveBookNumbersOrUnfiltered(
            bookSet,
            profilePrefs.bookSets.customBookSets,
            currentBibleReference?.bookNumber,
        )
        val moduleInfo = runCatching { moduleDataSource.loadInfo(module) }.getOrNull()
        // Only the byAnd preference is passed to the repository as the fetch options.
        val options = profilePrefs.dictionary.strongUsage.byAnd
        return repository.fetchHits(
            module = module,
            topics = topics,
            bookNumbers = bookNumbers,
            moduleInfo = moduleInfo,
            options = options,
            isCancelled = isCancelled,
        )
    }

    /**
     * Processes the raw rows fetchHitsForSearch collected into result items plus the summary.
     * Modules without cached content features are treated as space separated.
     * Returns null when cancelled.
     */
    suspend fun processFetchedRows(
        fetchedRows: List<StrongNumberUsageVerseRow>,
        topics: List<String>,
        module: String,
        isCancelled: () -> Boolean,
    ): StrongNumberUsageSearchResult? {
        if (isCancelled()) return null
        val spaceSeparated = moduleDataSource.peekCachedContentFeatures(module)
            ?.spaceSeparated
            ?: true

        // Every processed row adds to this one summary object, which is returned alongside the
        // items.
        val topicsSummary = StrongNumberUsageSummary.emptySummary()
        val options = StrongNumberUsageHighlight.Options(
            topics = topics,
            prefixLetter = StrongNumberUsageQuery.prefixLetterFromTopic(topics.first()) ?: 'H',
            spaceSeparated = spaceSeparated,
            showingSingleWords = profilePrefs.dictionary.strongUsage.showingSingleWords,
            usingMorphology = profilePrefs.dictionary.strongUsage.usingMorphology,
            sortingSummaryItemsByValue = profilePrefs.dictionary.strongUsage.let {
                // This is true only when both sorting preferences are set.
                it.sortingSummaryAlphabetically && it.sortingSummaryByMorphologyFirst
            },
            lastSummaryItem = profilePrefs.dictionary.strongUsage.lastSummaryItem,
            showingExplanations = profilePrefs.dictionary.strongUsage.showingExplanations,
        )
        // One scratch buffer is reused across every row instead of being allocated per verse.
        val scratch = StrongNumberUsageHighlight.Scratch(approximateByteSize = 2048)
        // Book short names from the module, replaced by the active abbreviation sets where available.
        val translationBookAbbreviationOverlay = bookAbbreviationResolver?.overlayForModule(
            module,
            fetchedRows.associate { row ->
                row.bookNumber to row.bookShortName.ifBlank { row.bookNumber.toString() }
            },
            profilePrefs.bookAbbreviation.activeSetNames,
        ) ?: emptyMap()

        // The capacity matches the row count, but rows for which process returns null are skipped,
        // so the list can end up shorter.
        val items = ArrayList<StrongNumberUsageItem>(fetchedRows.size)
        fetchedRows.forEach { row ->
            if (isCancelled()) return null
            val highlighted = StrongNumberUsageHighlight.process(
                verseText = row.verseText,
                options = options,
                summary = topicsSummary,
                atLimit = false,
                scratch = scratch,
            ) ?: return@forEach
            // The short name prefers the abbreviation overlay, then the module's name, then the
            // book number as text, so a blank name for book 10 becomes "10".
            items += StrongNumberUsageItem(
                bookNumber = row.bookNumber,
                chapterNumber = row.chapterNumber,
                verseNumber = row.verseNumber,
                bookShortName = translationBookAbbreviationOverlay[row.bookNumber]
                    ?: (row.bookShortName.ifBlank { row.bookNumber.toString() }),
                text = "",
                displayText = highlighted.displayText,
            )
        }
        // A cancellation arriving after the last row still discards the whole result.
        if (isCancelled()) return null

        return StrongNumberUsageSearchResult(items = items, summary = topicsSummary)
    }

}

/**
 * Pairs the highlighted verse items with the summary built while processing them.
 */
data class StrongNumberUsageSearchResult(
    val items: List<StrongNumberUsageItem>,
    val summary: TopicsSummary,
)
