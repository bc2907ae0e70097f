package ua.fenvovan.mp.domain.dictionary.wordforms

/**
 * Word-forms coverage of one installed module-dictionary: how (or whether) its inflected query forms resolve to
 * lexemes.
 *
 * @property dictionaryAbbreviation the dictionary this coverage describes.
 * @property language the dictionary's own language.
 * @property status how that dictionary's lookup of inflected forms is covered.
 * @property providerAbbreviation the installed provider dictionary when [WordFormsCoverageStatus.COVERED], the
 * dictionary's language when [WordFormsCoverageStatus.MISSING], or null otherwise.
 */
data class WordFormsCoverage(
    val dictionaryAbbreviation: String,
    val language: String,
    val status: WordFormsCoverageStatus,
    val providerAbbreviation: String? = null,
) {
    /** True when the dictionary needs no further action — its own forms, an inherited provider, or no forms at all. */
    val satisfied: Boolean
        get() = when (status) {
            // Exhaustive when with no else: a new status will not compile until it is classified
            // here.
            WordFormsCoverageStatus.NOT_REQUIRED,
            WordFormsCoverageStatus.SELF_PROVIDED,
            WordFormsCoverageStatus.COVERED,
            -> true
            // MISSING can be fixed by installing the offered provider and UNAVAILABLE cannot, yet
            // both count as unsatisfied.
            WordFormsCoverageStatus.MISSING,
            WordFormsCoverageStatus.UNAVAILABLE,
            -> false
        }
}
