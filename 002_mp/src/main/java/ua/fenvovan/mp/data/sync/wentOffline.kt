/*
 * Returns true when the given online flag is false.
 */
package ua.fenvovan.mp.data.sync

internal fun SyncRepositoryImpl.wentOffline(isOnline: Boolean): Boolean = !isOnline
