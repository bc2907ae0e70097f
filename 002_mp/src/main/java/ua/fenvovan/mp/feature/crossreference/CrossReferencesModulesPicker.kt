package ua.fenvovan.mp.feature.crossreference

/** Which cross references modules picker is shown, if any. */
enum class CrossReferencesModulesPicker {
    /**
     * No picker is shown; one value allows at most one picker at once.
     */
    NONE,
    FOR_WINDOW,
    IN_BIBLE_TEXT,
}
