package ua.fenvovan.mp.feature.bible.comparison

/** Why the module set selection was opened. */
enum class BibleModuleSetSelectionPurpose {
    /**
     * Default in BibleModuleSetForComparisonState when no purpose is passed.
     */
    COMPARISON,

    SEARCH,

    COMMENTARIES_FOR_VERSE,

    COMMENTARIES_SEARCH,

    DICTIONARIES_SEARCH,
}
