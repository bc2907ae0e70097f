package ua.fenvovan.mp.domain.bible.wordusage

import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo

/**
 * Calculates word-usage statistics over a module: Strong numbers and whole words with their
 * frequencies, optionally with the words merged by their normal forms.
 *
 * It reads verses and word forms through [WordUsageStatisticsRepository].
 */
class WordUsageStatisticsCalculator(private val repository: WordUsageStatisticsRepository) {

    /**
     * Counts words and Strong numbers in one pass over the module's verses.
     *
     * Whole-words use [spaceSeparated] tokenization. The words' language is the language of the first
     * scanned book ([BibleModuleInfo.languageForBook]), else the module language; a non-blank language
     * selects the word-forms dictionary, which may be null when none is found. The returned statistics
     * carry the raw [WordUsageTally] data, and the normalized words only when [normalizeWordForms] is
     * true. Returns `null` if the scan did not complete or [isCancelled] flipped.
     */
    suspend fun calculate(
        moduleAbbreviation: String,
        moduleInfo: BibleModuleInfo?,
        spaceSeparated: Boolean,
        bookNumbers: Set<Int>?,
        normalizeWordForms: Boolean,
        isCancelled: () -> Boolean,
        onProgress: (WordUsageProgress) -> Unit,
    ): WordUsageStatistics? {
        val totalVerses = repository.countVerses(moduleAbbreviation, bookNumbers)
        onProgress(WordUsageProgress.Verses(0, totalVerses))

        val strongCounts = HashMap<String, Int>()
        val wordCounts = HashMap<String, Int>()
        // Resolve each book's Strongs prefix once; verses of the same book reuse it.
        val strongsPrefixes = HashMap<Int, String>()
        var firstBookNumber: Int? = null
        var processed = 0
        val completed = repository.forEachVerse(moduleAbbreviation, bookNumbers, isCancelled) { bookNumber, text ->
            if (firstBookNumber == null) firstBookNumber = bookNumber
            val strongPrefix = strongsPrefixes.getOrPut(bookNumber) {
                moduleInfo?.strongNumbersPrefixForBook(bookNumber)
                    ?: BibleModuleInfo.defaultStrongNumbersPrefix(bookNumber)
            }
            for (strongNumber in WordUsageVerseTokens.strongNumbers(text, strongPrefix)) {
                strongCounts[strongNumber] = (strongCounts[strongNumber] ?: 0) + 1
            }
            for (word in WordUsageVerseTokens.words(text, spaceSeparated)) {
                wordCounts[word] = (wordCounts[word] ?: 0) + 1
            }
            processed++
            if (processed % PROGRESS_STEP == 0) onProgress(WordUsageProgress.Verses(processed, totalVerses))
        }
        // A scan cut short yields no partial statistics; cancellation is checked again because it
        // may flip after the last verse.
        if (!completed || isCancelled()) return null
        // Progress is otherwise reported only every PROGRESS_STEP verses, so the final total is
        // sent here; with 1,234 verses the reports are 0, 500, 1000, then 1234.
        onProgress(WordUsageProgress.Verses(totalVerses, totalVerses))

        // Without any scanned verse, or without a per-book language, the module language is used.
        val wordsLanguage = firstBookNumber?.let { moduleInfo?.languageForBook(it) ?: moduleInfo?.language }
            ?: moduleInfo?.language
        // A blank language counts as none, so no dictionary is looked up.
        val dictionary = wordsLanguage?.takeIf { it.isNotBlank() }?.let { repository.findWordFormsDictionary(it) }
        val statistics = WordUsageStatistics(
            strongNumbers = WordUsageTally(strongCounts),
            words = WordUsageTally(wordCounts),
            normalizedWords = null,
            wordFormsDictionaryAbbreviation = dictionary,
            wordsLanguage = wordsLanguage,
        )
        // The raw tallies are returned with normalizedWords left null.
        if (!normalizeWordForms) return statistics
        return normalized(statistics, isCancelled, onProgress)
    }

    /**
     * Merges the words of [statistics] by their normal forms via [WordUsageNormalForms], reading the
     * word forms through [repository], and returns a copy with the normalized words set. No Bible book
     * is re-read.
     *
     * [statistics]'s own `wordFormsDictionaryAbbreviation` selects the dictionary. Returns [statistics]
     * unchanged when it needs no normalizing or has no dictionary, `null` if the word forms scan did
     * not complete or [isCancelled] flipped.
     */
    suspend fun normalized(
        statistics: WordUsageStatistics,
        isCancelled: () -> Boolean,
        onProgress: (WordUsageProgress) -> Unit,
    ): WordUsageStatistics? {
        val dictionary = statistics.wordFormsDictionaryAbbreviation
        // Missing normalization or dictionary is not a failure: the input comes back as is, while
        // null means only an incomplete scan or cancellation.
        if (!statistics.needsNormalizing || dictionary == null) return statistics
        val merged = mergeByNormalForms(
            dictionary = dictionary,
            language = statistics.wordsLanguage,
            wordCounts = statistics.words.counts,
            isCancelled = isCancelled,
            onProgress = onProgress,
        ) ?: return null
        return statistics.copy(normalizedWords = WordUsageTally(merged))
    }

    private suspend fun mergeByNormalForms(
        dictionary: String,
        language: String?,
        wordCounts: Map<String, Int>,
        isCancelled: () -> Boolean,
        onProgress: (WordUsageProgress) -> Unit,
    ): Map<String, Int>? {
        val totalWordForms = repository.countWordForms(dictionary)
        onProgress(WordUsageProgress.WordForms(0, totalWordForms, dictionary))
        // Only words already counted are candidates, so the dictionary never adds words absent
        // from the tally.
        val normalForms = WordUsageNormalForms(wordCounts.keys, language)
        var processedWordForms = 0
        val completed = repository.forEachWordForm(dictionary, isCancelled) { variations, standardForm, placeless ->
            normalForms.accept(variations, standardForm, placeless)
            // Pre-increment makes the first report come at exactly 500 forms, not at 0.
            if (++processedWordForms % PROGRESS_STEP == 0) {
                onProgress(WordUsageProgress.WordForms(processedWordForms, totalWordForms, dictionary))
            }
        }
        // Merging uses the raw counts, so merged totals equal the sum of their forms' counts.
        return if (!completed || isCancelled()) null else normalForms.merge(wordCounts)
    }

    private companion object {
        const val PROGRESS_STEP = 500
    }
}
