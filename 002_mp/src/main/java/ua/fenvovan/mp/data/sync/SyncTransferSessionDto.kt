/*
 * A serializable record of one file transfer's progress, tagged with a fixed kind string and
 * schema version so readers can recognize it. SerialName maps the fields to snake_case JSON keys.
 */
package ua.fenvovan.mp.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncTransferSessionDto(
    val kind: String = KIND,
    @SerialName("schema_version") val schemaVersion: Int = SCHEMA_VERSION,
    val path: String,
    /** Transfer direction: `upload` or `download`. */
    val direction: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("total_bytes") val totalBytes: Long,
    @SerialName("bytes_transferred") val bytesTransferred: Long = 0,
    @SerialName("session_id") val sessionId: String? = null,
) {
    /**
     * These hold the defaults for kind and schema_version, plus the two direction values.
     */
    companion object {
        const val KIND = "fenvovan.sync.transfer"
        const val SCHEMA_VERSION = 2
        const val DIRECTION_UPLOAD = "upload"
        const val DIRECTION_DOWNLOAD = "download"
    }
}
