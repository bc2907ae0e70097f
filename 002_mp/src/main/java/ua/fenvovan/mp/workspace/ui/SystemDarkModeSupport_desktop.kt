/*
 * Reports that system dark mode is supported by always returning true.
 */
package ua.fenvovan.mp.workspace.ui

fun supportsSystemDarkMode(): Boolean = true
