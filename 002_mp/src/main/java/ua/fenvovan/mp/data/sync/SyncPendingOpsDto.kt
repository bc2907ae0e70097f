package ua.fenvovan.mp.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized pending sync operations: modified sync-file [paths] and deleted entities ([deletes]).
 *
 * Every field has a default, so files without [deletes] decode with [deletes] = emptyList.
 */
@Serializable
data class SyncPendingOpsDto(
    val kind: String = KIND,
    @SerialName("schema_version") val schemaVersion: Int = SCHEMA_VERSION,
    @SerialName("paths") val paths: List<String> = emptyList(),
    @SerialName("deletes") val deletes: List<String> = emptyList(),
) {
    companion object {
        /**
         * A file with no kind field decodes with this value, so a missing kind cannot be detected.
         */
        const val KIND = "fenvovan.sync.pending"
        /**
         * A file with no schema_version decodes as this version, however old it is.
         */
        const val SCHEMA_VERSION = 2
    }
}
