package ua.fenvovan.mp.domain.sync

/**
 * Per-document remote sync behavior.
 */
enum class SyncStrategy {
    /** Never synced. */
    NEVER,

    /** Synced as a whole file; on a conflict the latest copy wins. */
    WHOLE_FILE_LATEST_WINS,

    /** On a conflict the two copies are merged paragraph by paragraph. */
    PARAGRAPH_MERGE
}
