package ua.fenvovan.mp.domain.bible.wordusage

/**
 * Word and Strong's number usage counts, with optional word forms normalized
 * through a word-forms dictionary.
 */
data class WordUsageStatistics(
    /** Strong's number counts. */
    val strongNumbers: WordUsageTally,
    /** Translation-word counts as found in the text. */
    val words: WordUsageTally,
    /** Translation-word counts with word forms normalized, or `null` when not computed. */
    val normalizedWords: WordUsageTally?,
    /** The word-forms dictionary found for the language, if any. */
    val wordFormsDictionaryAbbreviation: String?,
    /** The language of the translation words, if known. */
    val wordsLanguage: String?,
) {
    /**
     * True when a word-forms dictionary is available and there are words,
     * but they have not been normalized yet.
     */
    val needsNormalizing: Boolean
        get() = wordFormsDictionaryAbbreviation != null &&
            normalizedWords == null &&
            !words.isEmpty

    /**
     * Strong's numbers ignore normalizeWordForms. For translation words, a null normalizedWords
     * falls back to the raw word counts, so a tally is always returned even before normalizing has
     * run.
     */
    fun tally(source: WordUsageSource, normalizeWordForms: Boolean): WordUsageTally =
        when (source) {
            WordUsageSource.STRONG_NUMBERS -> strongNumbers
            WordUsageSource.TRANSLATION_WORDS ->
                if (normalizeWordForms) normalizedWords ?: words else words
        }
}
