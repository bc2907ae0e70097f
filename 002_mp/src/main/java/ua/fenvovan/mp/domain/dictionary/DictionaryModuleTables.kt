package ua.fenvovan.mp.domain.dictionary

/**
 * usableWordForms defaults to words, so callers that skip the row-count check treat any present
 * words table as usable.
 */
data class DictionaryModuleTables(
    val dictionary: Boolean,
    val words: Boolean,
    val usableWordForms: Boolean = words
) {
    companion object {
        val NONE = DictionaryModuleTables(
            dictionary = false,
            words = false,
            usableWordForms = false
        )

        // Word-form lookup counts as usable only when the words table has at least
        // this many rows per row of the dictionary table.
        const val MIN_WORD_FORMS_PER_DICTIONARY_ROW = 2

        fun isUsableWordForms(
            hasDictionary: Boolean,
            dictionaryRowCount: Long,
            hasWords: Boolean,
            wordsRowCount: Long
        ): Boolean {
            if (!hasWords || wordsRowCount <= 0) return false
            // With no dictionary rows to compare against, any non-empty words table counts.
            if (!hasDictionary || dictionaryRowCount <= 0) return true
            // 1000 dictionary rows need at least 2000 words rows; 1999 gives false.
            return wordsRowCount >= dictionaryRowCount.times(MIN_WORD_FORMS_PER_DICTIONARY_ROW)
        }
    }
}
