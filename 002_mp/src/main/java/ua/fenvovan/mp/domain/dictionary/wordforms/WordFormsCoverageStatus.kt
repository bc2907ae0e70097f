package ua.fenvovan.mp.domain.dictionary.wordforms

/**
 * How a dictionary's lookup of inflected query forms is covered. Only [MISSING] and [UNAVAILABLE] are unsatisfied.
 */
enum class WordFormsCoverageStatus {
    /** Lexicon modules need no word-form mapping at all. */
    NOT_REQUIRED,

    /** The dictionary ships its own word-form mapping. */
    SELF_PROVIDED,

    /** A full-coverage word-forms dictionary for the same language is installed. */
    COVERED,

    /** No word-forms dictionary is installed, but the catalogue offers a provider the user could add. */
    MISSING,

    /** No word-forms dictionary is installed and no provider is offered. */
    UNAVAILABLE,
}
