/*
 * Desktop always returns false, so screen orientation locking is reported as unsupported.
 */
package ua.fenvovan.mp.workspace.ui

internal fun supportsScreenOrientationLock(): Boolean = false
