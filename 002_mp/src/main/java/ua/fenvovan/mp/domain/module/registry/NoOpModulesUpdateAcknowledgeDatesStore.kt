/*
 * Acknowledgement store that keeps no state: every lookup returns null and both acknowledge calls
 * return without storing anything.
 */
package ua.fenvovan.mp.domain.module.registry

object NoOpModulesUpdateAcknowledgeDatesStore : ModulesUpdateAcknowledgeDatesStore {
    override suspend fun acknowledgedDateIso(abbreviation: String): String? = null

    override suspend fun acknowledge(
        abbreviation: String,
        updateDateIso: String,
    ) = Unit

    override suspend fun acknowledgeAll(abbreviationToUpdateDateIso: Map<String, String>) = Unit
}
