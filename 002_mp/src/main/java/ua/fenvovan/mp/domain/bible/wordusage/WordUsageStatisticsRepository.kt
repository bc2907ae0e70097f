package ua.fenvovan.mp.domain.bible.wordusage

/**
 * Read access to module verses and word-forms dictionaries. Both streaming calls report
 * cancellation through a false result, so callers must check it before treating the counts they
 * gathered as complete.
 */
interface WordUsageStatisticsRepository {
    /** Number of verses in the given books, or in the whole module when [bookNumbers] is null. */
    suspend fun countVerses(moduleAbbreviation: String, bookNumbers: Set<Int>?): Int

    /** Streams verse texts; [onVerse] per verse. Returns false when cancelled. */
    suspend fun forEachVerse(
        moduleAbbreviation: String,
        bookNumbers: Set<Int>?,
        isCancelled: () -> Boolean,
        onVerse: (bookNumber: Int, text: String) -> Unit,
    ): Boolean

    /** Word-forms dictionary abbreviation matching [language], or null. */
    suspend fun findWordFormsDictionary(language: String): String?

    suspend fun countWordForms(dictionaryAbbreviation: String): Int

    /** Streams dictionary topics; [onWordForm] per topic. Returns false when cancelled. */
    suspend fun forEachWordForm(
        dictionaryAbbreviation: String,
        isCancelled: () -> Boolean,
        onWordForm: (topic: String, wordForm: String, regularExpression: Boolean) -> Unit,
    ): Boolean
}
