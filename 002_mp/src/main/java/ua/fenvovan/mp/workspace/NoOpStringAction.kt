/*
 * A suspend action that ignores its string and does nothing.
 */
package ua.fenvovan.mp.workspace

internal val noOpStringAction: suspend (String) -> Unit = {}
