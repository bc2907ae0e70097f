/*
 * Immutable value pairing an item id with a BookSetSelectionFlowStart; data-class equality
 * compares both fields.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

data class CommentariesInBibleTextBookSetFlow(
    val itemId: String,
    val start: BookSetSelectionFlowStart,
)
