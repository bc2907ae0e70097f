/*
 * Provides a suspend lambda that always yields an empty list of versification IDs.
 */
package ua.fenvovan.mp.workspace.settings

internal val emptyVersificationIds: suspend () -> List<String> = { emptyList() }
