package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.domain.sync.SyncStrategy

/**
 * Local file information.
 *
 * @property path File path
 * @property sizeBytes File size in bytes
 * @property modifiedAtMillis Last modified timestamp in milliseconds
 * @property strategy Sync strategy for this file
 */
data class LocalFileInfo(
    val path: String,
    val sizeBytes: Long,
    val modifiedAtMillis: Long,
    val strategy: SyncStrategy,
)
