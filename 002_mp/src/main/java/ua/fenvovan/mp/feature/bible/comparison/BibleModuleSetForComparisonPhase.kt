package ua.fenvovan.mp.feature.bible.comparison

/** Which page of the module sets for comparison is shown. */
enum class BibleModuleSetForComparisonPhase {
    /** The list of sets. */
    LIST,

    /** One set being created or edited. */
    EDIT_SET,

    /** Modules being picked for the edited set. */
    ADD_MODULES,
}
