/*
 * Names the two dictionary windows and converts to and from a strong-lexicon mode flag.
 */
package ua.fenvovan.mp.domain.dictionary

enum class DictionaryWindowKind {
    DICTIONARY,
    LEXICON;

    val strongLexiconMode: Boolean
        get() = this == LEXICON

    /**
     * True for DICTIONARY with EXPLANATORY, TRANSLATOR or CONCORDANCE, and for LEXICON with either
     * lexicon type.
     */
    fun accepts(type: DictionaryType): Boolean = type.targetWindowKind() == this

    fun opposite(): DictionaryWindowKind =
        if (this == DICTIONARY) LEXICON else DICTIONARY

    companion object {
        fun forStrongLexiconMode(strongLexiconMode: Boolean): DictionaryWindowKind =
            if (strongLexiconMode) LEXICON else DICTIONARY
    }
}
