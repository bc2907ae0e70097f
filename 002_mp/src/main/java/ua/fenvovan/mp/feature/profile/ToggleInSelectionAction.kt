/*
 * When invoked, sends a toggle-in-selection event with the captured catalog entry's path to the
 * event handler.
 */
package ua.fenvovan.mp.feature.profile

import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry

internal class ToggleInSelectionAction(
    private val onEvent: (ProfilesUiEvent) -> Unit,
    private val item: ProfileCatalogEntry,
) : () -> Unit {
    override fun invoke() = onEvent(ProfilesUiEvent.ToggleInSelection(item.path))
}
