/*
 * When invoked, sends an enter-selection event carrying the captured catalog entry's path to the
 * event handler.
 */
package ua.fenvovan.mp.feature.profile

import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry

internal class EnterSelectionAction(
    private val onEvent: (ProfilesUiEvent) -> Unit,
    private val item: ProfileCatalogEntry,
) : () -> Unit {
    override fun invoke() = onEvent(ProfilesUiEvent.EnterSelection(item.path))
}
