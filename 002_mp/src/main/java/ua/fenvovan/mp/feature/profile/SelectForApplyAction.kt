/*
 * When invoked, sends a select-for-apply event with the captured catalog entry's path to the
 * handler.
 */
package ua.fenvovan.mp.feature.profile

import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry

internal class SelectForApplyAction(
    private val onEvent: (ProfilesUiEvent) -> Unit,
    private val item: ProfileCatalogEntry,
) : () -> Unit {
    override fun invoke() = onEvent(ProfilesUiEvent.SelectForApply(item.path))
}
