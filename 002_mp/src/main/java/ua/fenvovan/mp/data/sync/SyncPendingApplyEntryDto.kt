/*
 * One serializable entry: a path, its byte size, remote modification time in milliseconds and a
 * user-confirmation flag defaulting to false.
 */
package ua.fenvovan.mp.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPendingApplyEntryDto(
    val path: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("remote_modified_at_millis") val remoteModifiedAtMillis: Long,
    @SerialName("awaits_user_confirmation") val awaitsUserConfirmation: Boolean = false,
)
