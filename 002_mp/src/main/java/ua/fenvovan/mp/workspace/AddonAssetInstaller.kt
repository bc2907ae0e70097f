/*
 * Holds a suspending action on a string that does nothing at all.
 */
package ua.fenvovan.mp.workspace

private val addonAssetInstaller: suspend (String) -> Unit = {}
