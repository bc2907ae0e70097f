/*
 * Holds a suspending provider that always returns null, so no ActiveProfileCloudUpdate is ever
 * pending.
 */
package ua.fenvovan.mp.workspace

import ua.fenvovan.mp.domain.sync.ActiveProfileCloudUpdate

private val pendingActiveProfileCloudUpdateProvider: suspend () -> ActiveProfileCloudUpdate? = { null }
