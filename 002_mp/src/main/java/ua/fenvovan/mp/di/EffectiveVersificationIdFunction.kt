package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator

/** Resolves the effective versification id for a header versification id. */
public class EffectiveVersificationIdFunction(
    private val coordinator: VersificationCoordinator,
) : (String) -> String? {
    /**
     * Each call asks the coordinator again; this function caches no mapping itself.
     */
    override fun invoke(headerVersificationId: String): String? =
        coordinator.effectiveVersificationId(headerVersificationId)
}
