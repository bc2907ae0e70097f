/*
 * Holds a suspending check on a string that always answers false.
 */
package ua.fenvovan.mp.workspace

private val addonAssetInspector: suspend (String) -> Boolean = { false }
