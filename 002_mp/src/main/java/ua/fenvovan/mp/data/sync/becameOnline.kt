/*
 * Returns the given online flag unchanged, true while connected.
 */
package ua.fenvovan.mp.data.sync

internal fun SyncRepositoryImpl.becameOnline(isOnline: Boolean): Boolean = isOnline
