/*
 * Pairs a glob pattern with the strategy for paths that match it.
 */
package ua.fenvovan.mp.domain.sync

data class SyncPathRule(
    val pattern: String,
    val strategy: SyncStrategy,
)
