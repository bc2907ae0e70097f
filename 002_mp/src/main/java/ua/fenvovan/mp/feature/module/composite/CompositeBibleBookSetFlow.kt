/*
 * Pairs an item id with a book set selection flow start.
 */
package ua.fenvovan.mp.feature.module.composite

import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

data class CompositeBibleBookSetFlow(
    val itemId: String,
    val start: BookSetSelectionFlowStart,
)
