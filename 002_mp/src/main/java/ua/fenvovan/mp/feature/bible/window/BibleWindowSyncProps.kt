/*
 * Immutable bundle of sync and navigation inputs for a Bible window. Because data-class equality
 * covers every property, changing only syncFollowTick or navigationRequestId still yields an
 * unequal instance.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.BibleReference

data class BibleWindowSyncProps(
    val syncFollowReference: BibleReference? = null,
    val syncFollowTick: Long = 0L,
    val syncFollowControlPanelHiddenFraction: Float? = null,
    val navigationRequestId: Long = 0L,
    val navigationReference: BibleReference? = null,
    val navigationSmoothScroll: Boolean = false,
    val windowSyncDriver: Boolean = false,
    val windowSyncFollower: Boolean = false,
    val useSyncedControlPanel: Boolean = false,
)
