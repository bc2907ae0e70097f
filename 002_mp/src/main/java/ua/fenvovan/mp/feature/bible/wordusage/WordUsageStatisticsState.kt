package ua.fenvovan.mp.feature.bible.wordusage

import ua.fenvovan.mp.domain.bible.wordusage.WordUsageFunctionWords
import ua.fenvovan.mp.domain.bible.wordusage.WordUsagePercentageBase
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageProgress
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRanking
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageSource
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageStatistics
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.bible.WordUsageModuleExclusions
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * UI state for the Word Usage Statistics screen: the processing parameters, plus either the in-flight
 * [progress] or the computed [statistics].
 */
data class WordUsageStatisticsState(
    val moduleAbbreviation: String = "",
    /** Modules offered by the module picker. */
    val availableModules: List<InstalledModule> = emptyList(),
    val currentBookNumber: Int? = null,
    /** Book descriptors for the book set picker. */
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val bookSet: BookSetSelection = BookSetSelection.entireBible,
    /** The book set selection flow in progress, if any. */
    val bookSetFlowStart: BookSetSelectionFlowStart? = null,
    /** Whether the current module declares Strong's-number support. */
    val moduleHasStrongNumbers: Boolean = false,
    /** The source as chosen by the user. */
    val source: WordUsageSource = WordUsageSource.STRONG_NUMBERS,
    /** What the percentages are based on. */
    val percentageBase: WordUsagePercentageBase = WordUsagePercentageBase.ALL_OCCURRENCES,
    val top: Int = 5,
    /** Whether word forms are normalized before tallying. */
    val normalizeWordForms: Boolean = true,
    /** Whether function words are excluded from the ranking. */
    val ignoreFunctionWords: Boolean = true,
    /** Per-module overrides of which entries are excluded. */
    val exclusions: WordUsageModuleExclusions = WordUsageModuleExclusions.NONE,
    /** Whether the excluded entries are listed along with the ranking. */
    val showExcluded: Boolean = false,
    /** Non-null while the module's text is being processed. */
    val progress: WordUsageProgress? = null,
    /** The computed statistics, if any. */
    val statistics: WordUsageStatistics? = null,
    /** Whether the Strong's number display settings are open. */
    val strongNumberShowingSettingsOpen: Boolean = false,
    /** The topic word candidates, if any. */
    val topicCandidates: WordUsageTopicCandidates? = null,
) {
    /** Whether the module's text is being processed. */
    val processing: Boolean get() = progress != null

    /** Whether the Strong's source can be offered: the module declares Strong's numbers and the
     *  statistics, if any, contain some. */
    val strongNumbersAvailable: Boolean
        get() = moduleHasStrongNumbers && statistics?.strongNumbers?.isEmpty != true

    /** The source actually used, falling back to translation words when Strong's numbers cannot be
     *  offered. */
    val effectiveSource: WordUsageSource
        get() = if (strongNumbersAvailable) source else WordUsageSource.TRANSLATION_WORDS

    /** Whether word forms apply: the effective source is translation words and the statistics, if any,
     *  were built with a word-forms dictionary. */
    val wordFormsKnown: Boolean
        get() = effectiveSource == WordUsageSource.TRANSLATION_WORDS &&
            (statistics == null || statistics.wordFormsDictionaryAbbreviation != null)

    /** Whether normalization is on and the statistics hold normalized words. */
    val wordsNormalized: Boolean
        get() = normalizeWordForms && statistics?.normalizedWords != null

    /** Whether function words can be identified for the effective source. */
    val functionWordsKnown: Boolean
        get() = effectiveSource == WordUsageSource.STRONG_NUMBERS ||
            statistics == null || WordUsageFunctionWords.hasWordList(statistics.wordsLanguage)

    /** The ranking for the current settings, or null without statistics. */
    val ranking: WordUsageRanking?
        get() {
            // Nothing to rank until statistics exist. This getter has no backing field, so every
            // read re-tallies and re-ranks; callers should read it once per state.
            val stats = statistics ?: return null
            // Tallies by effectiveSource, not source, so a Strong's choice silently yields
            // translation words when the module or statistics have no Strong's numbers. The raw
            // normalizeWordForms flag is passed, not wordsNormalized.
            val tally = stats.tally(effectiveSource, normalizeWordForms)
            // The predicate runs per key and reads the current exclusions, ignoreFunctionWords and
            // effectiveSource. A non-null per-module override decides on its own, so an override
            // of false keeps a function word in the ranking even while function words are ignored.
            return tally.ranked(top, percentageBase, { key -> isExcluded(key, stats) }, showExcluded)
        }

    /**
     * Whether [key] counts as excluded: a per-module override wins; otherwise function words are
     * excluded when they are being ignored.
     */
    private fun isExcluded(key: String, stats: WordUsageStatistics): Boolean =
        exclusions.override(key) ?: (ignoreFunctionWords && isFunctionWord(key, stats))

    /** Whether [key] is a function word for the effective source. */
    private fun isFunctionWord(key: String, stats: WordUsageStatistics): Boolean = when (effectiveSource) {
        // Strong's function words are checked without a language, so the statistics' wordsLanguage
        // plays no part here.
        WordUsageSource.STRONG_NUMBERS -> WordUsageFunctionWords.isStrongNumberIgnored(key)
        // Translation-word function words depend on the language recorded in the statistics.
        WordUsageSource.TRANSLATION_WORDS -> WordUsageFunctionWords.isWordIgnored(key, stats.wordsLanguage)
    }
}
