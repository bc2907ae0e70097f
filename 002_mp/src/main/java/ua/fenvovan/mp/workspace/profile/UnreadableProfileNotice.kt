/*
 * Immutable value pairing a profile path with a defaultOpened flag, compared by both fields.
 */
package ua.fenvovan.mp.workspace.profile

data class UnreadableProfileNotice(val profilePath: String, val defaultOpened: Boolean)
