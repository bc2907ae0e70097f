/*
 * When invoked, passes the captured snapshot's path straight to the selection callback instead of
 * an event.
 */
package ua.fenvovan.mp.feature.profile

import ua.fenvovan.mp.domain.profile.persistence.ProfileSnapshotEntry

internal class SnapshotSelectAction(
    private val onSelect: (String) -> Unit,
    private val snapshot: ProfileSnapshotEntry,
) : () -> Unit {
    override fun invoke() = onSelect(snapshot.path)
}
