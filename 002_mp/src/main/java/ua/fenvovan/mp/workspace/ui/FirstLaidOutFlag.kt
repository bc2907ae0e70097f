/*
 * Identity predicate for Flow.first, so the wait ends at the first true value.
 */
package ua.fenvovan.mp.workspace.ui

internal suspend fun firstLaidOutFlag(value: Boolean): Boolean = value
