/*
 * Immutable record describing one compiled versification: profile, pivot, schema version and
 * compile time.
 */
package ua.fenvovan.mp.domain.bible.versification

data class CompiledVersificationMeta(
    val profile: String,
    val pivotId: String,
    val schemaVersion: Int,
    val compiledAtEpochMs: Long,
    val sourceFingerprint: String = "",
)
