/*
 * Pairs a path with a numeric id; only code in this Kotlin module can create one.
 */
package ua.fenvovan.mp.domain.sync

class SyncApplyHoldHandle internal constructor(
    internal val path: String,
    internal val id: Long,
)
