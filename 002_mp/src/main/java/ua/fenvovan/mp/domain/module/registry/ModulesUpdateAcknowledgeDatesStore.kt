/*
 * Declares suspend storage for the update date string last acknowledged per module abbreviation,
 * one at a time or in bulk.
 */
package ua.fenvovan.mp.domain.module.registry

interface ModulesUpdateAcknowledgeDatesStore {
    suspend fun acknowledgedDateIso(abbreviation: String): String?

    suspend fun acknowledge(
        abbreviation: String,
        updateDateIso: String,
    )

    suspend fun acknowledgeAll(abbreviationToUpdateDateIso: Map<String, String>)
}
