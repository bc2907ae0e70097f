package ua.fenvovan.mp.domain.sync

/**
 * The direction in which changes are allowed to flow.
 */
enum class SyncDirection {
    TWO_WAY,
    UPLOAD_ONLY,
    DOWNLOAD_ONLY,
}
