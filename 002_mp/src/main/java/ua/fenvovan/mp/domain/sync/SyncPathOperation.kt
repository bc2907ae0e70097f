/*
 * Names the five actions a sync can take on a single path.
 */
package ua.fenvovan.mp.domain.sync

enum class SyncPathOperation {
    UPLOAD,
    DOWNLOAD,
    DELETE_REMOTE,
    DELETE_LOCAL,
    MERGE,
}
