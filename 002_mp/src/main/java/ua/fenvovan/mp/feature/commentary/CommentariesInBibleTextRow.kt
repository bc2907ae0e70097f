/*
 * Immutable value pairing a string id with a commentary entry; data-class equality compares both
 * fields.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.profile.commentary.CommentaryInBibleTextEntry

data class CommentariesInBibleTextRow(
    val id: String,
    val entry: CommentaryInBibleTextEntry,
)
