package ua.fenvovan.mp.domain.dictionary.lookup

/** Coarse classification of indexing failures for UI messaging. */
enum class DictionaryLookupIndexingFailureKind {
    /** Device storage / SQLite full style failures (e.g. ENOSPC). */
    INSUFFICIENT_LOCAL_STORAGE,
    /**
     * Fallback for every unmatched message, including null or empty ones.
     */
    OTHER,
}
