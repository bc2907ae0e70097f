/*
 * Returns its Boolean argument unchanged, as a private identity function.
 */
package ua.fenvovan.mp.feature.bible.rendering

private fun identityBoolean(value: Boolean): Boolean = value
