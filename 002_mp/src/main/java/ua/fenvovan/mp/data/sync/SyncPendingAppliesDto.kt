/*
 * Serializable root of the pending-applies document: a kind tag, a schema version and its entries,
 * empty by default.
 */
package ua.fenvovan.mp.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Корінь документа відкладених застосувань синхронізації.
 */
@Serializable
data class SyncPendingAppliesDto(
    val kind: String = KIND,
    @SerialName("schema_version") val schemaVersion: Int = SCHEMA_VERSION,
    val entries: List<SyncPendingApplyEntryDto> = emptyList(),
) {
    /**
     * Supply the defaults for kind and schema_version.
     */
    companion object {
        const val KIND: String = "fenvovan.sync.pending_applies"
        const val SCHEMA_VERSION: Int = 3
    }
}
