/*
 * Pairs a snapshot's path with its file name, as listSnapshots returns.
 */
package ua.fenvovan.mp.domain.profile.persistence

data class ProfileSnapshotEntry(
    val path: String,
    val fileName: String,
)
