package ua.fenvovan.mp.domain.sync

/**
 * OTHER covers every message that matches neither storage check.
 */
enum class SyncFailureKind {
    INSUFFICIENT_LOCAL_STORAGE,
    INSUFFICIENT_CLOUD_STORAGE,
    OTHER,
}
