package ua.fenvovan.mp.domain.sync

/**
 * One active-profile file materialized from a cloud change. [path] is the cloud-relative path;
 * [remoteModifiedAtMillis] is the cloud modification time of that file.
 */
data class ActiveProfileCloudUpdate(
    val path: String,
    val remoteModifiedAtMillis: Long,
)
