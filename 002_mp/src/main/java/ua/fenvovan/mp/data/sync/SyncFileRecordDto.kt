/*
 * Holds one synced file's local and remote modification times, size and a discarded remote time as
 * optional serializable values.
 */
package ua.fenvovan.mp.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a key missing from the input decodes as null instead of
 * failing.
 */
@Serializable
data class SyncFileRecordDto(
    @SerialName("local_modified_at_millis") val localModifiedAtMillis: Long? = null,
    @SerialName("remote_modified_at_millis") val remoteModifiedAtMillis: Long? = null,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
    @SerialName("discarded_remote_modified_at_millis") val discardedRemoteModifiedAtMillis: Long? = null
)
