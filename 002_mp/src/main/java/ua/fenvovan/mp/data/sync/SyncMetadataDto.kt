/*
 * Holds sync metadata as a serializable record whose absent fields fall back to defaults, and
 * derives whether a two-way sync has finished.
 */
package ua.fenvovan.mp.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncMetadataDto(
    val kind: String = KIND,
    @SerialName("schema_version")
    val schemaVersion: Int = SCHEMA_VERSION,
    @SerialName("needs_sync")
    val needsSync: Boolean = false,
    @SerialName("cloud_root_name")
    val cloudRootName: String? = null,
    @SerialName("two_way_completed")
    val twoWayCompleted: Boolean? = null,
    val files: Map<String, SyncFileRecordDto> = emptyMap(),
) {
    fun hasCompletedTwoWaySync(): Boolean = when (twoWayCompleted) {
        true -> true
        false -> false
        // With no explicit flag, a known cloud root or any file record counts as completed: for
        // example, no root and one file gives true.
        null -> cloudRootName != null || files.isNotEmpty()
    }

    companion object {
        const val KIND = "fenvovan.sync.metadata"
        const val SCHEMA_VERSION = 4
    }
}
