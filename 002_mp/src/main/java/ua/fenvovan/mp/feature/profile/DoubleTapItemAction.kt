/*
 * Wraps a catalog entry so that calling it reports a double-tap event carrying that entry's path.
 */
package ua.fenvovan.mp.feature.profile

import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry

internal class DoubleTapItemAction(
    private val onEvent: (ProfilesUiEvent) -> Unit,
    private val item: ProfileCatalogEntry,
) : () -> Unit {
    override fun invoke() = onEvent(ProfilesUiEvent.DoubleTapItem(item.path))
}
