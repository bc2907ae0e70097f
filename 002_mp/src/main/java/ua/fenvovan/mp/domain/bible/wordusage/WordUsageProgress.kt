/*
 * Reports scan progress as processed out of total: Verses for the verse pass, and WordForms for a
 * word-form pass tagged with its dictionary abbreviation.
 */
package ua.fenvovan.mp.domain.bible.wordusage

/** Progress of a word-usage scan. */
sealed interface WordUsageProgress {
    val processed: Int
    val total: Int

    data class Verses(override val processed: Int, override val total: Int) : WordUsageProgress

    data class WordForms(
        override val processed: Int,
        override val total: Int,
        val dictionaryAbbreviation: String,
    ) : WordUsageProgress
}
